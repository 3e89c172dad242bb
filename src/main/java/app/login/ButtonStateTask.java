/*
 * Runnable that applies an enabled flag and a label to one of two LoginUIManager buttons, for
 * posting to the thread that owns the views; type 0 targets sendCodeButton and any other value
 * targets loginButton.
 */
package app.login;

import app.device3.EditTextHelper;

public final class ButtonStateTask implements Runnable {
    public final boolean enabled;
    public final int type;
    public final LoginUIManager owner;
    public final String text;

    /**
     * z is the enabled state and str the button text; i picks which button is changed.
     */
    public ButtonStateTask(LoginUIManager loginActivity, boolean z, String str, int i) {
        this.type = i;
        this.owner = loginActivity;
        this.enabled = z;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    boolean z = enabled;
                    String str2 = text;
                    LoginUIManager loginActivity = owner;
                    // Any exception from the view calls is caught, logged through EditTextHelper
                    // and passed to reportError with its message appended, so run never throws
                    // from this branch.
                    try {
                        loginActivity.sendCodeButton.setEnabled(z);
                        loginActivity.sendCodeButton.setText(str2);
                    } catch (Exception e) {
                        LoginUIManager.reportError(EditTextHelper.logErrorAndCreateBuilder(e, "LoginUIManager", "设置发送验证码按钮状态失败", "设置发送验证码按钮状态失败: ").append(e.getMessage()).toString());
                    }
                    return;
                }
            default:
                boolean z = enabled;
                String str2 = text;
                LoginUIManager loginActivity = owner;
                loginActivity.getClass();
                // Same handling as case 0 but for loginButton, with its own log text.
                try {
                    loginActivity.loginButton.setEnabled(z);
                    loginActivity.loginButton.setText(str2);
                } catch (Exception e) {
                    LoginUIManager.reportError(EditTextHelper.logErrorAndCreateBuilder(e, "LoginUIManager", "设置登录按钮状态失败", "设置登录按钮状态失败: ").append(e.getMessage()).toString());
                }
        }
    }
}
