/*
 * Runnable that shows a string on the login screen: type 0 as a short toast followed by
 * onMessageShown, and any other value by making statusText visible and setting its text.
 */
package app.login;

import app.device3.EditTextHelper;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public final class UiMessageTask implements Runnable {
    public final LoginUIManager owner;
    public final String message;
    public final int type;

    public UiMessageTask(LoginUIManager loginActivity, String str, int i) {
        this.type = i;
        this.owner = loginActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    LoginUIManager loginActivity = owner;
                    try {
                        Activity activity = loginActivity.activity;
                        // The toast is skipped when the activity is null or finishing, but
                        // onMessageShown is still called with the message; exceptions are only
                        // logged.
                        if (activity != null && !activity.isFinishing()) {
                            Toast.makeText(loginActivity.activity, message, Toast.LENGTH_SHORT).show();
                        }
                        loginActivity.onMessageShown(message);
                    } catch (Exception e) {
                        Log.e("LoginUIManager", "显示成功信息失败", e);
                    }
                    return;
                }
            default:
                LoginUIManager loginActivity = owner;
                String str = message;
                loginActivity.getClass();
                try {
                    // statusText is made visible on every call, so a hidden status line reappears
                    // with the new text. A failure goes to reportError with the exception message
                    // appended, so run does not throw.
                    loginActivity.statusText.setVisibility(View.VISIBLE);
                    loginActivity.statusText.setText(str);
                } catch (Exception e) {
                    LoginUIManager.reportError(EditTextHelper.logErrorAndCreateBuilder(e, "LoginUIManager", "显示状态信息失败", "显示状态信息失败: ").append(e.getMessage()).toString());
                }
        }
    }
}
