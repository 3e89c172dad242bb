/*
 * Runs one of two memory jobs on a MemoryManager, chosen by mode. Mode 0 samples memory, appends
 * the sample to a bounded history, tracks the pressure level, tells the listener about changes and
 * low memory, and triggers a throttled cleanup. Any other mode computes a leak score and reports
 * scores above 70. The task shares memoryHistory, currentLevel, lastCleanupTime and listener with
 * the manager; the history is guarded by locking the list itself, and the cleanup time by
 * compare-and-set. Exceptions are logged and not rethrown.
 */
package app.activity;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class MemoryCheckTask implements Runnable {
    public final MemoryManager holder;
    public final int mode;

    public MemoryCheckTask(MemoryManager holder, int mode) {
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MemoryManager holder = this.holder;
                try {
                    MemorySnapshot snapshot = holder.sampleMemory();
                    // Keep at most the last 100 snapshots
                    synchronized (holder.memoryHistory) {
                        holder.memoryHistory.add(snapshot);
                        // The size can only reach 101 right after an add, so dropping index 0
                        // removes the oldest sample and brings it back to 100.
                        if (holder.memoryHistory.size() > 100) {
                            holder.memoryHistory.remove(0);
                        }
                    }
                    int level = holder.pressureLevel(snapshot);
                    int oldLevel = holder.currentLevel;
                    // The listener hears about a level only when it changes; a repeated level adds
                    // no notification.
                    if (level != oldLevel) {
                        holder.currentLevel = level;
                        MemoryListener listener = holder.listener;
                        if (listener != null) {
                            listener.onLevelChanged(oldLevel, level);
                        }
                    }
                    // Levels 2 to 4 count as low memory, and onLowMemory fires on every check at
                    // those levels, not just on changes.
                    if (level == 2 || level == 3 || level == 4) {
                        Log.w("MemoryManager", "\u68c0\u6d4b\u5230\u4f4e\u5185\u5b58\u60c5\u51b5: " + snapshot);
                        MemoryListener listener = holder.listener;
                        if (listener != null) {
                            listener.onLowMemory(snapshot);
                        }
                        if (level == 3 || level == 4) {
                            // Clean up at most once per minute
                            long now = System.currentTimeMillis();
                            AtomicLong lastCleanupTime = (AtomicLong) holder.lastCleanupTime;
                            long last = lastCleanupTime.get();
                            // compareAndSet lets only one concurrent task win a cleanup slot. With
                            // the last cleanup at 10 000 ms, a check at 69 999 ms skips and one at
                            // 70 000 ms cleans.
                            if (now - last >= 60000L && lastCleanupTime.compareAndSet(last, now)) {
                                holder.cleanup();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MemoryManager", "\u6267\u884c\u5185\u5b58\u68c0\u67e5\u5931\u8d25", e);
                }
                break;
            }
            default: {
                MemoryManager holder = this.holder;
                try {
                    long leakScore = holder.computeLeakScore();
                    // A score of exactly 70 is not reported.
                    if (leakScore > 70L) {
                        Log.w("MemoryManager",
                                "\u7591\u4f3c\u5185\u5b58\u6cc4\u6f0f\uff0c\u6000\u7591\u5206\u6570: " + leakScore);
                        MemoryListener listener = holder.listener;
                        if (listener != null) {
                            listener.onLeakSuspected(leakScore);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MemoryManager", "\u6267\u884c\u5185\u5b58\u6cc4\u6f0f\u68c0\u67e5\u5931\u8d25", e);
                }
                break;
            }
        }
    }
}
