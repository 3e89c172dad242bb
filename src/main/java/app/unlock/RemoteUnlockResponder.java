/*
 * Handles the gateway's reply to a remote unlock request. Both methods lock on
 * unlockState.activity and then compare-and-set unlockState.initialized, so only the first path to
 * set that flag finishes the request; later replies are only logged. The finishing path cancels
 * the timeout Runnable stored at index 0 of unlockState.destroyed and removes the msgId entry from
 * MqttManager's callback map. It then logs the event, removes the pending request and notifies the
 * callback.
 */
package app.unlock;

import app.dispatch.MqttManager;
import app.login.LoginService;

import android.os.Handler;
import android.util.Log;

/**
 * 远程开锁MQTT响应回调：处理网关返回的开锁成功/失败响应。
 */
public final class RemoteUnlockResponder {

    public final LoginService unlockState;
    /**
     * This key is removed from MqttManager.unlockCallbacks once the request finishes.
     */
    public final String msgId;

    public RemoteUnlockResponder(LoginService unlockState, String msgId) {
        this.unlockState = unlockState;
        this.msgId = msgId;
    }

    public final void onUnlockSuccess() {
        // 使用原子标志位防止重复回调
        synchronized (unlockState.activity) { // 使用activity作为同步锁对象
            if (unlockState.initialized.compareAndSet(false, true)) {
                // 成功，取消超时任务
                Runnable timeoutTask = ((Runnable[]) unlockState.destroyed)[0];
                // The slot may still be null, so the Handler is only asked to remove a Runnable
                // that exists.
                if (timeoutTask != null) {
                    ((Handler) ((HybridUnlockManager) unlockState.activeRequests).mainHandler).removeCallbacks(timeoutTask);
                }
                // 清理MQTT响应回调（通过MqttManager统一管理）
                try {
                    // A failure here is only logged, so the caller is still notified.
                    MqttManager.getInstance().unlockCallbacks.remove(msgId);
                } catch (Exception e) {
                    Log.e("HybridUnlockManager", "清理MQTT响应回调失败", e);
                }
                // 记录日志
                HybridUnlockManager.logUnlockEvent((HybridUnlockManager) unlockState.activeRequests,
                        (String) unlockState.smsApi, (String) unlockState.authApi, "REMOTE", "SUCCESS", null);

                // 移除pending请求
                ((HybridUnlockManager) unlockState.activeRequests).removePending((String) unlockState.smsApi);

                ((UnlockCallback) unlockState.callback).onSuccess("remote"); // 返回"remote"表示远程开锁
            } else {
                // Reached when another path already set the flag; the reply is dropped without
                // touching the callback.
                Log.w("HybridUnlockManager", "收到MQTT响应但已完成标志已设置，可能已超时，忽略响应");
            }
        }
    }

    /**
     * The lockMac argument is only logged; cleanup uses the value held in unlockState.smsApi.
     */
    public final void onUnlockFailed(String lockMac, String error) {
        Log.w("HybridUnlockManager", "收到网关unlock_response: 开锁失败, lockMac=" + lockMac + ", error=" + error);

        // 使用原子标志位防止重复回调
        synchronized (unlockState.activity) {
            if (unlockState.initialized.compareAndSet(false, true)) {
                // 取消超时任务
                Runnable timeoutTask = ((Runnable[]) unlockState.destroyed)[0];
                if (timeoutTask != null) {
                    ((Handler) ((HybridUnlockManager) unlockState.activeRequests).mainHandler).removeCallbacks(timeoutTask);
                }
                // 清理MQTT响应回调（通过MqttManager统一管理）
                try {
                    MqttManager.getInstance().unlockCallbacks.remove(msgId);
                } catch (Exception e) {
                    Log.e("HybridUnlockManager", "清理MQTT响应回调失败", e);
                }

                // 记录日志
                HybridUnlockManager.logUnlockEvent((HybridUnlockManager) unlockState.activeRequests,
                        (String) unlockState.smsApi, (String) unlockState.authApi, "REMOTE", "FAILED", error);

                // 移除pending请求
                ((HybridUnlockManager) unlockState.activeRequests).removePending((String) unlockState.smsApi);

                // 通知客户端
                UnlockCallback callback = (UnlockCallback) unlockState.callback;
                // Unlike onUnlockSuccess, a null callback is tolerated here and only logged.
                if (callback != null) {
                    callback.onFailure("远程开锁失败: " + error);
                } else {
                    Log.e("HybridUnlockManager", "开锁失败回调时callback为null，无法通知失败");
                }
            } else {
                Log.w("HybridUnlockManager", "收到MQTT失败响应但已完成标志已设置，可能已超时，忽略响应");
            }
        }
    }
}
