package app.async;

import app.activity.ActivityHolder;
import java.util.concurrent.Executor;

/**
 * 将任务交给宿主持有的执行器运行
 */
public interface ExecutorHost {

    /**
     * Assumes the implementing object is an ActivityHolder whose executor is an Executor;
     * any other implementer throws ClassCastException.
     */
    default void post(Runnable r) {
        ((Executor) ((ActivityHolder) this).executor).execute(r);
    }
}
