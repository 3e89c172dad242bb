/*
 * Makes a tappable, underlined span for agreement text on the login screen: type 0 opens the
 * user-agreement page and any other type opens the privacy-policy page, both through
 * LoginUIManager.openWebView.
 */
package app.login;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AgreementSpan extends ClickableSpan {
    public final int type;
    public final LoginUIManager owner;

    /**
     * i selects the page to open; only 0 is special-cased, so every other value acts as the
     * privacy link.
     */
    public AgreementSpan(LoginUIManager loginActivity, int i) {
        this.type = i;
        this.owner = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                LoginUIManager.openWebView(owner, "用户服务协议", "user_agreement.html");
                return;
            default:
                LoginUIManager.openWebView(owner, "隐私政策", "privacy_policy.html");
        }
    }

    /**
     * Both branches set the same fixed color and underline, so the two links look the same
     * whatever the type.
     */
    @Override
    public final void updateDrawState(TextPaint textPaint) {
        switch (type) {
            case 0:
                textPaint.setColor(-14575885);
                textPaint.setUnderlineText(true);
                return;
            default:
                textPaint.setColor(-14575885);
                textPaint.setUnderlineText(true);
                return;
        }
    }
}
