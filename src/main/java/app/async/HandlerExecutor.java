package app.async;

import app.activity.ActivityHolder;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * 通过宿主的 Handler 投递任务的执行器
 */
public final class HandlerExecutor implements Executor {

    public final ActivityHolder host;

    /**
     * @param host 持有 Handler 的宿主
     */
    public HandlerExecutor(ActivityHolder host) {
        // The task runs on whichever thread owns the host's Handler, not on the calling thread.
        this.host = host;
    }

    /**
     * 将 Runnable 投递到宿主的 Handler
     *
     * @param runnable 要执行的任务
     */
    @Override
    public final void execute(Runnable runnable) {
        ((Handler) host.handler).post(runnable);
    }
}
