package app.async;

import app.activity.ActivityHolder;
import app.executor.ExecutionGuard;

/**
 * 将任务交给宿主持有的执行器运行
 */
public interface ExecutorHost {

    /**
     * Assumes the implementing object is an ActivityHolder whose executor is an ExecutionGuard;
     * any other implementer throws ClassCastException.
     */
    default void post(Runnable r) {
        ((ExecutionGuard) ((ActivityHolder) this).executor).execute(r);
    }
}
