/*
 * Sends an SMS verification-code request and waits for it. The request runs on a new thread while
 * this method blocks for up to 30 seconds on a latch shared with an ErrorLogger callback. The
 * outcome always comes back as a non-null SmsCodeResult. Cancellation, timeout, a missing result
 * and unexpected exceptions each become a failure with its own message.
 */
package app.login;

import app.api.DeviceApi;
import app.crash.CrashHandler;
import app.crash.ErrorLogger;
import app.dispatch.PermissionTaskRunnable;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** 发送验证码请求：等待结果并返回 SmsCodeResult。 */
public final class SendCodeCallable implements Callable {
    public final LoginService service;
    public final String phone;

    public SendCodeCallable(LoginService service, String phone) {
        this.service = service;
        this.phone = phone;
    }

    @Override
    public final Object call() {
        SmsCodeResult result;
        try {
            // Nothing is sent if the thread is interrupted or the service is already destroyed.
            if (!Thread.currentThread().isInterrupted() && !((AtomicBoolean) service.destroyed).get()) {
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference resultRef = new AtomicReference<>();
                AtomicReference errorRef = new AtomicReference<>();
                AtomicBoolean timedOut = new AtomicBoolean(false);
                DeviceApi deviceApi = (DeviceApi) service.smsApi;
                ErrorLogger callback = new ErrorLogger(service, timedOut, resultRef, errorRef, latch);
                new Thread(new PermissionTaskRunnable(deviceApi, phone, callback, 3)).start();
                // 最多等待 30 秒的回调结果
                if (!latch.await(30L, TimeUnit.SECONDS)) {
                    Log.e("LoginService", "发送验证码请求超时");
                    timedOut.set(true);
                    result = SmsCodeResult.failure("发送验证码超时，请稍后重试");
                } else {
                    Exception error = (Exception) errorRef.get();
                    if (error != null) {
                        CrashHandler handler = (CrashHandler) service.callback;
                        if (handler != null) {
                            handler.reportHandledException("验证码发送结果处理", error);
                        }
                    }
                    // Even when the callback stored an error, the result is still taken from
                    // resultRef, and a null result becomes the generic failure.
                    result = (SmsCodeResult) resultRef.get();
                    if (result == null) {
                        result = SmsCodeResult.failure("发送验证码失败，未知错误");
                    }
                }
            } else {
                result = SmsCodeResult.failure("请求已取消");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared, so callers can still see the
            // cancellation.
            Thread.currentThread().interrupt();
            result = SmsCodeResult.failure("请求已取消");
        } catch (Exception e) {
            Log.e("LoginService", "发送验证码异常", e);
            CrashHandler handler = (CrashHandler) service.callback;
            if (handler != null) {
                handler.reportHandledException("发送验证码请求", e);
            }
            service.logError("发送验证码异常: " + e.getMessage());
            result = SmsCodeResult.failure("发送验证码失败，请稍后重试");
        }
        return result;
    }
}
