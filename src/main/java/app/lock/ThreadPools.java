/*
 * Holds one process-wide single-thread executor, so submitted tasks run one at a time in
 * submission order.
 */
package app.lock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadPools {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(); // 统一的单线程执行器

}
