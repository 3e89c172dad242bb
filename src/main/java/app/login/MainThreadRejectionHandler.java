/*
 * Handles tasks the login pool refuses, either because the queue and all threads are busy or
 * because the pool has shut down. It logs a warning and posts a DispatchRunnable built from this
 * handler to the main thread.
 */
package app.login;

import app.lock.DispatchRunnable;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 任务拒绝处理器
 * 当线程池满时处理被拒绝的任务
 */
public final class MainThreadRejectionHandler implements RejectedExecutionHandler {
    public final LoginViewModel viewModel;

    public MainThreadRejectionHandler(LoginViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Log.w("LoginViewModel", "任务被拒绝执行，线程池已满");
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(5, this));
    }
}
