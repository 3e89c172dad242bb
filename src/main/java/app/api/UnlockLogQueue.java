package app.api;

import com.telrirel.bledemo.MainActivity;

import app.dispatch.ActionDispatcher;

import coroutines.UnlockQueueListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide queue of pending log entries. getInstance is synchronized so only one instance is
 * created.
 */
public final class UnlockLogQueue {
    public static UnlockLogQueue instance;
    public UnlockQueueListener client;
    public final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue<>();
    public volatile boolean flushing = false;

    public static synchronized UnlockLogQueue getInstance() {
        if (instance == null) {
            instance = new UnlockLogQueue();
        }
        return instance;
    }

    /**
     * Once flushing is set it is never cleared here, so every later call returns at once.
     */
    public final void flush() {
        if (flushing) return;
        flushing = true;

        int total = pending.size();
        ConcurrentLinkedQueue pending = this.pending;

        // The queue is drained until poll returns null. Entries added during the drain join this
        // batch.
        if (!pending.isEmpty()) {
            ArrayList batch = new ArrayList<>();
            while (true) {
                LogEntry entry = (LogEntry) pending.poll();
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
