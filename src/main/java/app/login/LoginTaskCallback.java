/*
 * Completion callback for CompletableFuture tasks, where mode picks the branch: 0 handles the SMS
 * code send result, 1 handles the login result, and any other value removes a finished battery
 * query from its manager's pending map. owner is the object whose state is updated. argument is
 * the future that just finished (modes 0 and 1) or the query key (other modes). p0 is the task's
 * result and a non-null p1 is treated as failure. In both login modes the result, or a fixed
 * failure message, is posted to the view model unless it is destroyed, and the finally block
 * always clears the progress flag, the running flag and the stored future so a new request can
 * start.
 */
package app.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.battery.BatteryInfo;
import app.battery.BatteryInfoManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public final class LoginTaskCallback implements BiConsumer {
    /**
     * Selects the branch in accept: 0 for the SMS code, 1 for login, anything else for battery
     * query cleanup.
     */
    public final int mode;
    public final Object owner;
    public final Object argument;

    public LoginTaskCallback(Object owner, int mode, Object argument) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void accept(Object p0, Object p1) {
        switch (mode) {
            case 0:
                // 验证码发送异步完成回调
                LoginViewModel viewModel = (LoginViewModel) owner;
                CompletableFuture<SmsCodeResult> currentFuture = (CompletableFuture<SmsCodeResult>) argument;
                SmsCodeResult result = (SmsCodeResult) p0;
                Throwable throwable = (Throwable) p1;

                try {
                    // 处理异常情况
                    if (throwable != null) {
                        Log.e("LoginViewModel", "发送验证码任务执行异常", throwable);
                        if (!viewModel.destroyed) {
                            viewModel.postValue(viewModel.smsResult, SmsCodeResult.failure("发送验证码失败，请重试"));
                        }
                        // Returning here still runs the finally block, so the flags and stored
                        // future are reset on failure too.
                        return;
                    }

                    // 处理成功结果
                    if (result != null && !viewModel.destroyed) {
                        viewModel.postValue(viewModel.smsResult, result);
                        // 如果发送成功，启动倒计时
                        if (result.success) {
                            // The timer needs a looper: it starts on the main thread.
                            new Handler(Looper.getMainLooper()).post(viewModel::startCountdown);
                        }
                    }
                } finally {
                    // 无论成功或失败，都重置状态（finally块）
                    viewModel.postValue(viewModel.codeSending, false);
                    viewModel.codeRunning.set(false);

                    // 原子比较并置空；值已被其他线程修改时直接退出
                    AtomicReference ref = viewModel.codeFuture;
                    // compareAndSet fails only when codeFuture no longer holds this task's future,
                    // and then the get check is false too, so the loop ends after one pass: this
                    // task's future is cleared, while a newer request's future is left in place.
                    while (!ref.compareAndSet(currentFuture, null) && ref.get() == currentFuture) {
                    }
                }
                break;

            case 1:
                // 登录验证异步完成回调
                LoginViewModel loginViewModel = (LoginViewModel) owner;
                CompletableFuture<LoginResult> currentLoginFuture = (CompletableFuture<LoginResult>) argument;
                LoginResult loginResult = (LoginResult) p0;
                Throwable loginThrowable = (Throwable) p1;

                try {
                    // 处理异常情况
                    if (loginThrowable != null) {
                        Log.e("LoginViewModel", "登录任务执行异常", loginThrowable);
                        if (!loginViewModel.destroyed) {
                            loginViewModel.postValue(loginViewModel.loginResult, LoginResult.failure("登录失败，请重试"));
                        }
                        return;
                    }

                    // 处理成功结果
                    if (loginResult != null && !loginViewModel.destroyed) {
                        loginViewModel.postValue(loginViewModel.loginResult, loginResult);
                    }
                } finally {
                    // 无论成功或失败，都重置状态（finally块）
                    loginViewModel.postValue(loginViewModel.loginInProgress, false);
                    loginViewModel.loginRunning.set(false);

                    // 原子比较并置空；值已被其他线程修改时直接退出
                    AtomicReference loginRef = loginViewModel.loginFuture;
                    // Same rule as for codeFuture: only this task's own future is cleared from
                    // loginFuture.
                    while (!loginRef.compareAndSet(currentLoginFuture, null) && loginRef.get() == currentLoginFuture) {
                    }
                }
                break;

            default:
                // 电池信息异步查询完成回调
                BatteryInfo info = (BatteryInfo) p0;
                Throwable error = (Throwable) p1;

                // 从pendingQueries中移除已完成的查询
                ((ConcurrentHashMap) ((BatteryInfoManager) owner).pendingQueries)
                        .remove((String) argument);
                break;
        }
    }
}
