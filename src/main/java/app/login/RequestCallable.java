/*
 * Runs a login request synchronously. It starts the request on a new thread, then blocks for up to
 * 30 seconds on a latch it also hands to the callback. The latch, the timed-out flag and the
 * result and error references are created fresh on each call and shared only with that callback.
 * Every path returns a non-null LoginResult, and failures come back as messages rather than
 * exceptions.
 */
package app.login;

import app.api.ApiRequester;
import app.api.BackgroundTask2;
import app.crash.CrashHandler;
import app.crash.DiagnosticContext;

import android.util.Log;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * kind 0：发起登录请求并等待结果；其他 kind：按名称查询数据库，把结果加入传入的列表。
 */
public final class RequestCallable implements Callable {
    public final Object source;
    public final String tag;
    public final Serializable sink;
    public final int kind;

    /**
     * This is the only constructor, so kind is always 0; the phone number goes into tag and the
     * code into sink.
     */
    public RequestCallable(LoginService service, String phone, String code) {
        this.kind = 0;
        this.source = service;
        this.tag = phone;
        this.sink = code;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                {
                    String code = (String) sink;
                    LoginService service = (LoginService) source;
                    LoginResult result;
                    try {
                        // No request is started if the thread is already interrupted or the
                        // service's destroyed flag is set; the caller then gets the cancelled
                        // failure.
                        if (!Thread.currentThread().isInterrupted() && !((AtomicBoolean) service.destroyed).get()) {
                            CountDownLatch latch = new CountDownLatch(1);
                            AtomicReference resultRef = new AtomicReference<>();
                            AtomicReference errorRef = new AtomicReference<>();
                            AtomicBoolean timedOut = new AtomicBoolean(false);
                            ApiRequester requester = (ApiRequester) service.authApi;
                            DiagnosticContext callback = new DiagnosticContext(service, timedOut, tag, resultRef, errorRef, latch, 7);
                            BackgroundTask2 task = new BackgroundTask2(requester, tag, tag, code, callback, 0);
                            // The request runs on its own thread, so the await below is the only
                            // place the caller blocks.
                            new Thread(task).start();
                            // 最多等待 30 秒的回调结果
                            if (!latch.await(30L, TimeUnit.SECONDS)) {
                                Log.e("LoginService", "登录请求超时");
                                timedOut.set(true);
                                result = LoginResult.failure("登录请求超时，请稍后重试");
                            } else {
                                // An error stored by the callback is only reported, not returned.
                                // The result is still read from resultRef and falls back to a
                                // generic failure when nothing was stored.
                                Exception error = (Exception) errorRef.get();
                                if (error != null) {
                                    CrashHandler handler = (CrashHandler) service.callback;
                                    if (handler != null) {
                                        handler.reportHandledException("登录结果处理", error);
                                    }
                                }
                                result = (LoginResult) resultRef.get();
                                if (result == null) {
                                    result = LoginResult.failure("登录失败，未知错误");
                                }
                            }
                        } else {
                            result = LoginResult.failure("请求已取消");
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt status that await cleared, so code further up
                        // still sees the cancellation.
                        Thread.currentThread().interrupt();
                        result = LoginResult.failure("请求已取消");
                    } catch (Exception e) {
                        Log.e("LoginService", "登录请求异常", e);
                        CrashHandler handler = (CrashHandler) service.callback;
                        if (handler != null) {
                            handler.reportHandledException("登录请求", e);
                        }
                        service.logError("登录请求异常: " + e.getMessage());
                        result = LoginResult.failure("登录失败，请稍后重试");
                    }
                    return result;
                }
            default:
                // Any kind other than 0 throws IllegalStateException.
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
