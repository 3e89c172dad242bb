/*
 * Runnable fired when a BLE connection attempt has waited too long. It claims the shared completed
 * flag, logs a TIMEOUT event with the elapsed time, drops the pending request for the lock and
 * reports failure. Whichever path sets the flag first wins, so a late run does nothing once the
 * attempt has finished.
 */
package app.unlock;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BLE 连接超时任务：超时后记录日志、移除pending请求并通知失败。
 */
public final class BleConnectTimeoutTask implements Runnable {

    public final HybridUnlockManager manager;
    public final AtomicBoolean completed;
    public final long startTime;
    public final String lockMac;
    public final UnlockCallback callback;

    public BleConnectTimeoutTask(HybridUnlockManager manager, AtomicBoolean completed,
                          long startTime, String lockMac, UnlockCallback callback) {
        this.manager = manager;
        this.completed = completed;
        this.startTime = startTime;
        this.lockMac = lockMac;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (completed.compareAndSet(false, true)) {
            // Measured from startTime: a start at 1000 and a run at 11000 gives 10000ms, and that
            // figure appears in both the log and the event.
            long elapsed = System.currentTimeMillis() - startTime;
            Log.w("HybridUnlockManager", "蓝牙连接超时: lockMac=" + lockMac + ", 耗时=" + elapsed + "ms");

            String error = "蓝牙连接超时（" + elapsed + "ms）";
            HybridUnlockManager.logUnlockEvent(manager, lockMac, null, "BLE", "TIMEOUT", error);

            // 移除pending请求
            manager.removePending(lockMac);

            callback.onFailure("蓝牙连接超时，请确保设备在附近");
        }
    }
}
