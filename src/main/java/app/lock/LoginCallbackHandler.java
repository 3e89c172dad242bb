/*
 * Bridges LoginActivity to two sources. As a LiveData observer it hands each non-null login result
 * to LoginActivity.handleLoginResult. As a permission sync callback it posts a LoginSuccessTask to
 * the UI thread. Both sync outcomes lead to the same navigation, so a failed sync does not block
 * login.
 */
package app.lock;

import android.util.Log;

import app.login.LoginResult;
import app.login.LoginUIManager;
import app.permission.share.SyncCallback;

import com.telrirel.bledemo.ui.LoginActivity;

public final class LoginCallbackHandler implements SyncCallback, androidx.lifecycle.Observer<Object> {
    public final LoginActivity loginActivity;

    public LoginCallbackHandler(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        LoginResult loginResult = (LoginResult) obj;
        LoginActivity activity = this.loginActivity;
        if (loginResult != null) {
            try {
                LoginActivity.handleLoginResult(activity, loginResult);
            } catch (Exception e) {
                Log.e("LoginActivity", "处理登录结果失败", e);
                activity.crashReporter.reportHandledException("登录结果观察者", e);
                LoginUIManager loginUIManager = activity.uiManager;
                if (loginUIManager != null) {
                    loginUIManager.showError("处理登录结果时发生错误");
                }
            }
        }
    }

    @Override // app.permission.share.SyncCallback
    public final void onCommand(String str) {
        Log.w("LoginActivity", "权限同步失败: " + str);
        LoginSuccessTask loginSuccessTask = new LoginSuccessTask(this, 0);
        this.loginActivity.runOnUiThread(loginSuccessTask);
    }

    @Override // app.permission.share.SyncCallback
    public final void onStatus(int i) {
        LoginSuccessTask loginSuccessTask = new LoginSuccessTask(this, 1);
        this.loginActivity.runOnUiThread(loginSuccessTask);
    }
}
