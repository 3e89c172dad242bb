/*
 * Runnable posted on the manager's main Handler to end a remote unlock that got no gateway reply.
 * Under the shared lock it returns if completed is already set. While msgIds[0] holds a non-empty
 * msgId, it reposts itself every 3000ms, up to five times. After that it claims completed, removes
 * the MQTT callback for that msgId, logs a TIMEOUT event, drops the pending request and reports
 * failure.
 */
package app.unlock;

import app.dispatch.MqttManager;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 远程开锁超时任务：已注册MQTT响应回调时最多再等待5次，之后按超时处理。
 */
public final class RemoteUnlockTimeoutTask implements Runnable {

    public final HybridUnlockManager manager;
    public final Object lock;
    public final AtomicBoolean completed;
    /**
     * These one-element holders are read at index 0 on each run, so values written after
     * construction are seen.
     */
    public final String[] msgIds;
    public final int[] retryCount;
    public final String[] lockMacs;
    public final String[] userIds;
    public final UnlockCallback callback;

    public RemoteUnlockTimeoutTask(HybridUnlockManager manager, Object lock,
                            AtomicBoolean completed, String[] msgIds, int[] retryCount,
                            String[] lockMacs, String[] userIds, UnlockCallback callback) {
        this.manager = manager;
        this.lock = lock;
        this.completed = completed;
        this.msgIds = msgIds;
        this.retryCount = retryCount;
        this.lockMacs = lockMacs;
        this.userIds = userIds;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // 使用同步锁保证线程安全
        synchronized (lock) {
            if (completed.get()) {
                return;
            }

            // 如果已注册MQTT响应回调，则再等3秒（最多重试5次）
            if (msgIds[0] != null && !msgIds[0].isEmpty() && retryCount[0] < 5) {
                // With a msgId set, the count goes from 1 to 5 across reposts, adding up to
                // 15000ms. On the sixth run the check 5 < 5 fails and the timeout proceeds.
                // Without a msgId, the task times out at once with a count of 0.
                retryCount[0]++;
                Log.w("HybridUnlockManager", "超时但已注册MQTT响应回调，再等待3秒 (重试 " + retryCount[0] + "/5): msgId=" + msgIds[0]);
                // 再等待3秒
                ((Handler) manager.mainHandler).postDelayed(this, 3000);
                return;
            }

            // 使用原子操作确保只处理一次
            if (completed.compareAndSet(false, true)) {
                // 清理本任务待处理的Runnable
                ((Handler) manager.mainHandler).removeCallbacks(this);

                // 清理MQTT响应回调（通过MqttManager统一管理）
                if (msgIds[0] != null && !msgIds[0].isEmpty()) {
                    try {
                        MqttManager.getInstance().unlockCallbacks.remove(msgIds[0]);
                        Log.w("HybridUnlockManager", "超时后清理MQTT响应回调: msgId=" + msgIds[0] +
                                ", 重试次数=" + retryCount[0]);
                    } catch (Exception e) {
                        Log.e("HybridUnlockManager", "清理MQTT响应回调失败", e);
                    }
                }

                // The count is 5 after the full wait, or 0 when no msgId was set.
                String error = "远程开锁超时（未收到网关响应，重试" + retryCount[0] + "次）";
                HybridUnlockManager.logUnlockEvent(manager, lockMacs[0], userIds[0], "REMOTE", "TIMEOUT", error);

                // 移除pending请求
                manager.removePending(lockMacs[0]);

                // 检查callback是否为null，避免NullPointerException
                if (callback != null) {
                    callback.onFailure("远程开锁超时：未收到网关响应");
                } else {
                    Log.e("HybridUnlockManager", "超时回调时callback为null，无法通知失败");
                }
            }
        }
    }
}
