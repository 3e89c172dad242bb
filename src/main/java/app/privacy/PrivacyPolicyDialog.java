/*
 * Modal dialog that shows a bundled privacy policy page in a WebView and stores the user's choice
 * as a boolean in shared preferences. The button listeners it installs call back into
 * setPrivacyAccepted and read the callback field, which must be assigned before a button is
 * clicked for the main screen to be updated.
 */
package app.privacy;

import app.lock.MainViewUpdater;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.telrirel.bledemo.R;

public final class PrivacyPolicyDialog extends Dialog {

    public static final int DEFAULT_VALUE;

    public WebView webView;

    public Button positiveButton;

    public Button negativeButton;

    public MainViewUpdater callback;

    static {
        DEFAULT_VALUE = 0;
    }

    public PrivacyPolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public final void setPrivacyAccepted(boolean accepted) {
        try {
            // Writes to the app_config file under privacy_policy_accepted. apply updates memory at
            // once and saves to disk in the background, and any exception is only logged.
            SharedPreferences prefs = getContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("privacy_policy_accepted", accepted);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrivacyPolicyDialog", "保存隐私政策同意状态失败", e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_privacy_policy);
        // Neither the back key nor a tap outside closes the dialog, so the user must choose a
        // button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        webView = this.findViewById(R.id.webView);
        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        try {
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        } catch (Exception e) {
            Log.e("PrivacyPolicyDialog", "加载隐私政策失败", e);
            String htmlContent = "<html><body><h2>加载失败</h2><p>无法加载隐私政策内容，请稍后重试。</p></body></html>";
            webView.loadData(htmlContent, "text/html; charset=UTF-8", null);
        }

        positiveButton.setOnClickListener(new PrivacyPolicyClickListener(this, 0));
        negativeButton.setOnClickListener(new PrivacyPolicyClickListener(this, 1));
    }

}
