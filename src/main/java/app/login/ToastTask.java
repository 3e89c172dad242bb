/*
 * Runnable that shows a LoginUIManager message as a toast and then passes the same text to
 * onMessageShown; type 0 uses a long toast and any other value a short one, each with its own log
 * text on failure.
 */
package app.login;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public final class ToastTask implements Runnable {
    public final int type;
    public final LoginUIManager owner;
    public final BracketedText info;

    /**
     * bracketedText supplies the message, whose text field is read when run executes, not when the
     * task is built.
     */
    public ToastTask(LoginUIManager loginActivity, BracketedText bracketedText, int i) {
        this.type = i;
        this.owner = loginActivity;
        this.info = bracketedText;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    LoginUIManager loginActivity = owner;
                    loginActivity.getClass();
                    Activity activity = loginActivity.activity;
                    String str = info.text;
                    try {
                        // The toast is skipped when the activity is null or finishing, but
                        // onMessageShown still runs, so that hook sees every message even when
                        // nothing is shown. Exceptions are only logged.
                        if (activity != null && !activity.isFinishing()) {
                            Toast.makeText(loginActivity.activity, str, Toast.LENGTH_LONG).show();
                        }
                        loginActivity.onMessageShown(str);
                    } catch (Exception e) {
                        Log.e("LoginUIManager", "显示异常信息失败", e);
                    }
                    return;
                }
            default:
                LoginUIManager loginActivity3 = owner;
                loginActivity3.getClass();
                Activity activity3 = loginActivity3.activity;
                String str2 = info.text;
                try {
                    // Same as case 0 but with LENGTH_SHORT.
                    if (activity3 != null && !activity3.isFinishing()) {
                        Toast.makeText(loginActivity3.activity, str2, Toast.LENGTH_SHORT).show();
                    }
                    loginActivity3.onMessageShown(str2);
                } catch (Exception e2) {
                    Log.e("LoginUIManager", "显示错误信息失败", e2);
                }
        }
    }
}
