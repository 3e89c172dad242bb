package app.api;

import com.telrirel.bledemo.MainActivity;

import app.dispatch.ActionDispatcher;

import coroutines.UnlockQueueListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide queue of requests that wait for the connection warm-up (ApiClient.connect). getInstance
 * is synchronized so only one instance is created.
 */
public final class ApiRequestQueue {
    public static ApiRequestQueue instance;
    public UnlockQueueListener client;
    public final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue<>();
    public volatile boolean flushing = false;

    public static synchronized ApiRequestQueue getInstance() {
        if (instance == null) {
            instance = new ApiRequestQueue();
        }
        return instance;
    }

    /**
     * 连接预热完成前请求先排队，完成后直接在新线程执行。同一 key 已在排队或参数无效时返回 false。
     */
    public final synchronized boolean enqueue(String key, LockListFetchTask task) {
        if (key == null || task == null) return false;
        if (flushing) {
            new Thread(task).start();
            return true;
        }
        for (Object item : pending) {
            if (key.equals(((QueuedRequest) item).description)) return false;
        }
        return pending.add(new QueuedRequest(key, task));
    }

    /**
     * Called when the warm-up is done. Once flushing is set it is never cleared here, so every later
     * call returns at once.
     */
    public final synchronized void flush() {
        if (flushing) return;
        flushing = true;

        int total = pending.size();
        ConcurrentLinkedQueue pending = this.pending;

        // The queue is drained until poll returns null. Entries added during the drain join this
        // batch.
        if (!pending.isEmpty()) {
            ArrayList batch = new ArrayList<>();
            while (true) {
                QueuedRequest entry = (QueuedRequest) pending.poll();
                if (entry == null) break;
                batch.add(entry);
            }
            if (!batch.isEmpty()) {
                int count = batch.size();
                // The batch is handed to a new thread, so the send happens off the caller's
                // thread.
                new Thread(new ActionDispatcher(5, batch)).start();
            }
        }

        if (client != null) {
            int mcId = MainActivity.DEFAULT_INT;
        }
    }
}
