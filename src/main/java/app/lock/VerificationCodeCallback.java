/*
 * Serves LoginActivity in two roles. As a ReportCallback it records each CrashInfo in the
 * DiagnosticManager. As a LiveData observer it passes each non-null SMS code result to
 * LoginActivity.handleSmsResult.
 */
package app.lock;

import android.util.Log;

import app.crash.ReportCallback;
import app.crash.CrashInfo;
import app.diagnostics.DiagnosticManager;
import app.login.LoginUIManager;
import app.login.SmsCodeResult;

import com.telrirel.bledemo.ui.LoginActivity;

public final class VerificationCodeCallback implements ReportCallback, androidx.lifecycle.Observer<Object> {
    public final LoginActivity loginActivity;

    public VerificationCodeCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onResult(CrashInfo unlockCallback) {
        DiagnosticManager manager = DiagnosticManager.getInstance(this.loginActivity);
        // If no DiagnosticManager is returned, the crash info is dropped.
        if (manager != null) {
            manager.recordCrash(unlockCallback);
        }
    }

    @Override
    public final void onChanged(Object obj) {
        SmsCodeResult smsCodeResult = (SmsCodeResult) obj;
        LoginActivity activity = this.loginActivity;
        if (smsCodeResult != null) {
            try {
                LoginActivity.handleSmsResult(activity, smsCodeResult);
            } catch (Exception e) {
                Log.e("LoginActivity", "处理发送验证码结果失败", e);
                activity.crashReporter.reportHandledException("发送验证码结果观察者", e);
                LoginUIManager loginUIManager = activity.uiManager;
                if (loginUIManager != null) {
                    loginUIManager.showError("处理验证码发送结果时发生错误");
                }
            }
        }
    }
}
