/*
 * Carries out the login screen's button work, chosen by action code. LoginClickListener runs code
 * 6 (send code) or code 7 (login, the default branch) on a background executor. Those branches
 * only check that viewModel and uiManager are still set, then post code 2 or 0 to the UI thread.
 * Codes 0 and 2 check the agreement box and the inputs, then call the view model. Codes 3 and 1
 * show the matching failure message when that hand-off throws. Code 4 turns off window animations
 * and code 5 finishes the activity.
 */
package app.lock;

import android.util.Log;
import android.widget.CompoundButton;

import app.crash.CrashHandler;
import app.login.LoginUIManager;

import com.telrirel.bledemo.ui.LoginActivity;

/**
 * 登录界面的登录、发送验证码及界面处理任务。
 */
public final class LoginActionRunnable implements Runnable {
    public final int action;
    public final LoginActivity activity;

    public LoginActionRunnable(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // 校验协议勾选和输入后执行登录
                try {
                    // A missing or unchecked agreement box stops the login before any input is
                    // read.
                    CompoundButton agreement = activity.uiManager.agreeCheckBox;
                    if (agreement == null || !agreement.isChecked()) {
                        activity.uiManager.showError("请先阅读并同意用户协议和隐私政策");
                    } else {
                        String phone = activity.uiManager.getPhoneNumber();
                        String verificationCode = activity.uiManager.getVerifyCode();
                        // Both the phone number and the code must be non-empty. Otherwise only a
                        // warning is logged, with presence flags instead of the values, and no
                        // message is shown.
                        if (phone != null && !phone.isEmpty() && verificationCode != null && !verificationCode.isEmpty()) {
                            activity.viewModel.login(phone, verificationCode);
                        } else {
                            Log.w("LoginActivity", "登录参数验证失败: phone=" + (phone != null)
                                    + ", verificationCode=" + (verificationCode != null));
                        }
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "获取登录参数失败", e);
                    // The handled exception is reported only when a crash reporter is set, and the
                    // retry message appears only if uiManager still exists.
                    CrashHandler crashHandler = activity.crashReporter;
                    if (crashHandler != null) {
                        crashHandler.reportHandledException("获取登录参数", e);
                    }
                    LoginUIManager uiManager = activity.uiManager;
                    if (uiManager != null) {
                        uiManager.showError("获取登录信息失败，请重试");
                    }
                }
                break;
            case 1:
                if (activity.uiManager != null) {
                    activity.uiManager.showError("登录时发生错误，请重试");
                }
                break;
            case 2:
                // 校验协议勾选和手机号后发送验证码
                try {
                    CompoundButton agreement = activity.uiManager.agreeCheckBox;
                    if (agreement == null || !agreement.isChecked()) {
                        activity.uiManager.showError("请先阅读并同意用户协议和隐私政策");
                    } else {
                        String phone = activity.uiManager.getPhoneNumber();
                        // An empty phone number skips sending without any message.
                        if (phone != null && !phone.isEmpty()) {
                            activity.viewModel.sendCode(phone);
                        }
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "获取手机号失败", e);
                    CrashHandler crashHandler = activity.crashReporter;
                    if (crashHandler != null) {
                        crashHandler.reportHandledException("获取手机号", e);
                    }
                    LoginUIManager uiManager = activity.uiManager;
                    if (uiManager != null) {
                        uiManager.showError("获取手机号失败，请重试");
                    }
                }
                break;
            case 3:
                if (activity.uiManager != null) {
                    activity.uiManager.showError("发送验证码时发生错误，请重试");
                }
                break;
            case 4:
                // 关闭窗口动画
                try {
                    // Resource 0 means the window uses no animation style.
                    activity.getWindow().setWindowAnimations(0);
                } catch (Exception e) {
                    try {
                        Log.e("LoginActivity", "禁用动画失败", e);
                    } catch (Exception e1) {
                        Log.e("LoginActivity", "低内存布局优化失败", e1);
                    }
                }
                break;
            case 5:
                try {
                    activity.finish();
                } catch (Exception e) {
                    Log.e("LoginActivity", "finish失败", e);
                }
                break;
            case 6:
                // 发送验证码点击：切回主线程处理
                try {
                    // Runs on the executor thread, so only the presence of the components is
                    // checked here. All view access waits for code 2 on the UI thread.
                    if (activity.viewModel != null && activity.uiManager != null) {
                        activity.runOnUiThread(new LoginActionRunnable(activity, 2));
                    } else {
                        Log.w("LoginActivity", "组件已被清理，无法处理发送验证码请求");
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "处理发送验证码点击事件失败", e);
                    CrashHandler crashHandler = activity.crashReporter;
                    if (crashHandler != null) {
                        crashHandler.reportHandledException("发送验证码点击事件", e);
                    }
                    // A failure in the hand-off posts code 3, so the error text is shown from the
                    // UI thread.
                    activity.runOnUiThread(new LoginActionRunnable(activity, 3));
                }
                break;
            default:
                // 登录点击：切回主线程处理
                try {
                    // Same hand-off as code 6, but it posts the login check, code 0, to the UI
                    // thread.
                    if (activity.viewModel != null && activity.uiManager != null) {
                        activity.runOnUiThread(new LoginActionRunnable(activity, 0));
                    } else {
                        Log.w("LoginActivity", "组件已被清理，无法处理登录请求");
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "处理登录点击事件失败", e);
                    CrashHandler crashHandler = activity.crashReporter;
                    if (crashHandler != null) {
                        crashHandler.reportHandledException("登录点击事件", e);
                    }
                    // A failure here posts code 1 so the login error is shown on the UI thread.
                    activity.runOnUiThread(new LoginActionRunnable(activity, 1));
                }
                break;
        }
    }
}
