/*
 * A clickable span for login-screen text that opens WebViewActivity with a page title and a page
 * name as extras: kind 0 opens the service agreement page, any other kind the privacy policy page.
 */
package app.lock;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telrirel.bledemo.ui.LoginActivity;
import com.telrirel.bledemo.ui.WebViewActivity;

public final class AgreementLinkSpan extends ClickableSpan {
    public final int kind;
    public final LoginActivity activity;

    public AgreementLinkSpan(LoginActivity loginActivity, int i) {
        this.kind = i;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 0 selects the service agreement; every non-zero kind falls into this
        // privacy-policy branch.
        if (this.kind != 0) {
            Context context = this.activity;
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("title", "隐私政策");
            intent.putExtra("url", "privacy_policy.html");
            context.startActivity(intent);
            return;
        }
        Context context = this.activity;
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", "服务协议");
        intent.putExtra("url", "user_agreement.html");
        context.startActivity(intent);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // Not calling super replaces ClickableSpan's default link styling, so the link keeps this
        // fixed color and is never underlined, the same for both kinds.
        if (this.kind != 0) {
            textPaint.setColor(-16776961);
            textPaint.setUnderlineText(false);
            return;
        }
        textPaint.setColor(-16776961);
        textPaint.setUnderlineText(false);
    }
}
