/*
 * A UI-thread step run after permission sync. It shows a success status, opens the main screen,
 * using the NFC variant when the login came from NFC, and finishes the login activity. Both kinds
 * take identical steps; kind 0 is posted from the sync failure path and kind 1 from the status
 * path.
 */
package app.lock;

import com.telrirel.bledemo.ui.LoginActivity;

public final class LoginSuccessTask implements Runnable {
    public final int kind;
    public final LoginCallbackHandler handler;

    public LoginSuccessTask(LoginCallbackHandler loginCallbackHandler, int i) {
        this.kind = i;
        this.handler = loginCallbackHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.kind != 0) {
            LoginActivity loginActivity = this.handler.loginActivity;
            if (loginActivity.fromNfc) {
                loginActivity.uiManager.postStatus("登录成功，正在为您打开设备");
                loginActivity.goToMainFromNfc();
            } else {
                loginActivity.uiManager.postStatus("登录成功");
                loginActivity.goToMain();
            }
            // finish() follows navigation, so the login screen leaves the back stack once the next
            // screen has been started.
            loginActivity.finish();
            return;
        }
        LoginActivity loginActivity = this.handler.loginActivity;
        if (loginActivity.fromNfc) {
            loginActivity.uiManager.postStatus("登录成功，正在为您打开设备");
            loginActivity.goToMainFromNfc();
        } else {
            loginActivity.uiManager.postStatus("登录成功");
            loginActivity.goToMain();
        }
        loginActivity.finish();
    }
}
