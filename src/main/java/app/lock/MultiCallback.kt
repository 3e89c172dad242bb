/*
 * Serves as one callback object for many unrelated roles: MQTT publish results, lock API and
 * provisioning replies, a LiveData observer, topic listeners, permission sync, remote unlock, a
 * two-argument completion hook, a debounce table and a thread pool holder. The role is fixed at
 * construction by kind together with target, and each method casts target to the type it expects,
 * so calling a method on an instance built for another role throws a ClassCastException. Most
 * handlers do little work themselves: they log, then pass the message to target or post a task
 * built with this onto the UI thread or a Handler. Kind 9 instances share success and failure
 * counters through target and finish a batch when the two together reach its total. getInstance
 * lazily builds one shared kind 0 instance whose target is the debounce map.
 */
package app.lock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Observer
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.LockAssociationActivity
import com.telrirel.bledemo.ui.LockPermissionShareActivity
import com.telrirel.bledemo.ui.LoginActivity
import com.telrirel.bledemo.ui.RemoteProvisioningActivity
import com.telrirel.bledemo.ui.TestRemoteUnlockActivity
import app.api.LockApiCallback
import app.dispatch.ActionDispatcher
import app.dispatch.TopicListener
import app.diagnostics.DiagnosticManager
import app.memory.AppPrefs
import app.ble.tasks.TaskRunnable
import ble.provisioning.ProvisionListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.json.JSONArray
import org.json.JSONObject

class MultiCallback : IMqttActionListener,
    LockApiCallback,
    ProvisionListener,
    Observer<Any?>,
    TopicListener,
    app.permission.share.SyncCallback,
    app.unlock.UnlockCallback,
    java.util.function.BiConsumer<Any?, Any?> {

    /**
     * Chooses the branch in onCommand and onSuccess2, and the ThreadFactory constructor sets it to
     * 3; methods without a branch ignore it and only assume the type of target.
     */
    @JvmField
    val kind: Int

    /**
     * Role-specific object, such as a listener, activity, state holder, map or executor; a
     * constructor sets it once and it is never replaced.
     */
    @JvmField
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind;
        this.target = target;
    }

    /** The lock id whose battery request this callback ends (the battery-manager role). */
    @JvmField
    var key: String? = null

    /** Battery manager role: when the request's future completes, its pending entry is removed. */
    constructor(manager: Any?, kind: Int, lockId: String?) : this(kind, manager) {
        key = lockId
    }

    /**
     * Both arguments are ignored, so a failed request clears its pending entry exactly as a
     * successful one does.
     */
    override fun accept(result: Any?, error: Any?) {
        ((target as app.battery.BatteryInfoManager).pendingRequests).remove(key)
    }

    /**
     * Gets a ConcurrentHashMap from element id to last trigger time, which tryAcquireDebounce
     * reads. The Handler built here is not kept.
     */
    constructor(kind: Int) {
        this.kind = kind;
        target = ConcurrentHashMap<String, Long>();
        Handler(Looper.getMainLooper());
    }

    constructor(executorHelper: ThreadFactory) {
        this.kind = 3;
        // Core size 0 with a SynchronousQueue means no task waits in a queue: each submit goes to
        // an idle thread or starts a new one, and a thread left idle for 60 seconds ends, so an
        // unused pool holds no threads.
        this.target = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            executorHelper
        );
    }

    override fun onCommand(message: String?) {
        val errorMsg = message;
        // Failure path for every role: kinds 6, 7, 8, 9, 10 and 12 have their own branches, and
        // any other kind, such as 13, is treated as the remote unlock test screen.
        when (kind) {
            6 -> {
                val prefs = target as AppPrefs;
                prefs.onCommand(errorMsg)
            }
            7 -> {
                val device = target as BluetoothDevice;
                // Any of these five substrings marks the failure as a permission rejection;
                // otherwise, including when the message is null, it is logged as a plain sync
                // failure, and only the log text differs.
                if (errorMsg != null &&
                    (errorMsg.contains("请联系管理员授权该设备") ||
                            errorMsg.contains("OWNER_MISMATCH") ||
                            errorMsg.contains("仅管理员可以创建或更新门锁") ||
                            errorMsg.contains("该设备已由其他用户添加") ||
                            errorMsg.contains("没有owner权限"))) {
                    Log.w("DeviceSyncService", "门锁同步被拒绝（权限问题）: ${device.address}, error: $errorMsg");
                } else {
                    Log.w("DeviceSyncService", "门锁同步失败: ${device.address}, error: $errorMsg");
                }
            }
            8 -> {
                Log.w("AuthSyncManager", "权限同步失败: $errorMsg");
                val activity = target as ScanState;
                // Posts the same IdleTask(0) as onStatus(Int), so the scan state leaves its busy
                // path whether the sync fails or completes.
                activity.handler.post(IdleTask(0));
            }
            9 -> {
                val taskState = target as ActivityHolder;
                val secondValues = taskState.failCount as IntArray;
                // The failure count is changed under the success array's lock, the same lock
                // onSuccess2 takes, so the two paths exclude each other.
                synchronized(taskState.successCount as IntArray) {
                    secondValues[0]++;
                    Log.e("LockAssociation", "关联失败: ${taskState.lockMac as String}, error: $errorMsg");
                    val firstValues = taskState.successCount as IntArray;
                    // 成功数与失败数之和达到总数时回到界面线程汇总结果
                    if ((firstValues[0] + secondValues[0]) >= taskState.value) {
                        val activity = taskState.activity as LockAssociationActivity;
                        activity.runOnUiThread(LockAssociationTask(this, firstValues, secondValues, 0));
                    }
                }
            }
            10 -> {
                val activity = target as LockPermissionShareActivity;
                // Code 23 selects the share screen's failure task; onSuccess2 uses
                // ActionDispatcher code 21 for the same screen.
                activity.runOnUiThread(TaskRunnable(this, 23, errorMsg));
            }
            12 -> {
                val activity = target as RemoteProvisioningActivity;
                // Flag 1 marks a failure; showStatus posts the same runnable with flag 0.
                activity.runOnUiThread(ProvisionFailureRunnable(this, errorMsg, 1));
            }
            else -> {
                val activity = target as TestRemoteUnlockActivity;
                // Flag 0 is the error case; onStatus(String) posts flag 1 for the gateway's
                // answer.
                activity.runOnUiThread(UnlockResultTask(this, errorMsg, 0));
            }
        }
    }

    override fun onStatus(message: String?) {
        val statusMsg = message;
        val activity = target as TestRemoteUnlockActivity;
        activity.runOnUiThread(UnlockResultTask(this, statusMsg, 1));
    }

    /** Kind 8: the permission sync finished; the scan state leaves its busy path as after a failure. */
    override fun onStatus(count: Int) {
        Log.i("AuthSyncManager", "权限同步完成: $count")
        (target as ScanState).handler.post(IdleTask(0))
    }

    override fun onComplete() {
        val activity = target as RemoteProvisioningActivity;
        // Code 25 selects the provisioning screen's completion action, which runs with this on the
        // UI thread.
        activity.runOnUiThread(ActionDispatcher(25, this));
    }

    override fun onSuccess2(data: Any?) {
        val result = data;
        when (kind) {
            6 -> {
                // Only a JSONArray counts as a completed forced sync; any other payload, null
                // included, is reported to prefs.onCommand as a format error.
                if (result is JSONArray) {
                    val prefs = target as AppPrefs;

                    // 广播通知远程数据已变更（强制同步完成）
                    val intent = Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
                    // prefs.target is cast to Activity. Any other type throws here.
                    val activityRef = prefs.target as Activity;
                    // Setting the package limits the broadcast to receivers inside this app.
                    intent.setPackage(activityRef.packageName);
                    intent.putExtra("change_type", "force_sync_completed");
                    activityRef.sendBroadcast(intent);
                } else {
                    val prefs = target as AppPrefs;
                    prefs.onCommand("返回数据格式错误");
                }
            }
            7 -> {
                val address = (target as BluetoothDevice).address;
            }
            9 -> {
                val taskState = target as ActivityHolder;
                val firstValues = taskState.successCount as IntArray;
                // Locks the same array as the failure path in onCommand, so the increment and the
                // total check happen as one step.
                synchronized(firstValues) {
                    firstValues[0] = firstValues[0] + 1;
                    val secondValues = taskState.failCount as IntArray;
                    if ((firstValues[0] + secondValues[0]) >= taskState.value) {
                        val activity = taskState.activity as LockAssociationActivity;
                        activity.runOnUiThread(LockAssociationTask(this, firstValues, secondValues, 1));
                    }
                }
            }
            else -> {
                val activity = target as LockPermissionShareActivity;
                activity.runOnUiThread(ActionDispatcher(21, this));
            }
        }
    }

    /** The failure text, as the share and remote-unlock tasks report it. */
    fun onError(message: String?) = onCommand(message)

    /** The share task's data object. */
    fun onSuccess(data: JSONObject?) = onSuccess2(data)

    /** Kind 13: the gateway's answer to the test screen's remote unlock. */
    override fun onSuccess(method: String?) = onStatus(method)

    /**
     * Lock API failures take the same kind-based path as topic failures.
     */
    override fun onFailure(error: String?) = onCommand(error)

    /**
     * Progress messages are dropped, so only the final result is acted on.
     */
    override fun onProgress(message: String?) {}

    override fun showStatus(message: String?) {
        val activity = target as RemoteProvisioningActivity;
        activity.runOnUiThread(ProvisionFailureRunnable(this, message, 0));
    }

    /**
     * Runs target on the calling thread, with no switch to another thread.
     */
    fun onReady() {
        (target as Runnable).run();
    }

    /**
     * Logs the real cause but gives the listener only a generic retry message; the token is not
     * read.
     */
    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        val mqttToken = token;
        val error = exception;
        Log.e("MqttClient", "Lock config command publish failed", error);
        // The listener receives the outcome as text through onCommand or onStatus, so MQTT results
        // reach the same handlers as other failures and statuses.
        val listener = target as TopicListener;
        listener.onCommand("操作失败，请稍后重试");
    }

    override fun onSuccess(token: IMqttToken?) {
        val mqttToken = token;
        val listener = target as TopicListener;
        listener.onStatus("Config command sent");
    }

    override fun onChanged(data: Any?) {
        val sending = data as Boolean?;
        val activity = target as LoginActivity;
        try {
            // A null or false value leaves the UI unchanged; only true puts the send-code button
            // into its sending state and shows a status line.
            if (activity.uiManager != null && sending != null && sending) {
                activity.uiManager!!.postSendCodeState("发送中...", false);
                activity.uiManager!!.showStatus("正在发送验证码...");
            }
        } catch (exception: Exception) {
            // A failure while updating the UI is logged and reported instead of escaping the
            // observer.
            Log.e("LoginActivity", "处理发送验证码状态变化失败", exception);
            activity.crashReporter.reportHandledException("发送验证码状态观察者", exception);
        }
    }

    fun onBatteryError(lockId: String?, errorMsg: String?) {
        Log.w(
            "BatteryManagerIntegration",
            "电量信息错误: lockId=$lockId, error=$errorMsg"
        );
        // The cast allows null: with no main view, only the first warning is written, and a holder
        // of any other type throws.
        val mainActivity = (target as DiagnosticManager).activityHolder as MainViewUpdater?;
        if (mainActivity != null) {
            Log.w("MainActivity", "电量信息错误: lockId=$lockId, error=$errorMsg");
        }
    }

    /**
     * Returns false for every action, extra and body.
     */
    fun onExtraCommand(action: Int, extra: Int, body: Bundle?): Boolean {
        return false;
    }

    /**
     * Returns true when the element may act now. Example: after a call accepted at 1000 ms, a call
     * at 1400 ms is 400 ms later and returns false without changing the stamp; a call at 1501 ms
     * is 501 ms after the last accepted one, so it returns true and stores 1501.
     */
    fun tryAcquireDebounce(elementId: String?): Boolean {
        val elementId = elementId;
        // A null or empty id cannot be tracked, so such a call is let through every time.
        if (elementId != null && elementId.isNotEmpty()) {
            val currentTime = System.currentTimeMillis();
            val map = target as ConcurrentHashMap<String, Long>;
            val lastTimestamp = map[elementId];
            // 距上次触发不超过 500ms 视为重复触发
            return if (lastTimestamp != null && currentTime - lastTimestamp <= 500L) false else {
                map[elementId] = currentTime;
                true;
            }
        } else {
            Log.w("DebounceManager", "elementId为空，跳过防抖检查");
            return true;
        }
    }

    companion object {
        /**
         * Volatile, so a thread doing the unlocked first read sees a fully built instance.
         */
        @Volatile
        @JvmField
        var instance: MultiCallback? = null;

        @JvmStatic
        fun getInstance(): MultiCallback {
            // Double-checked locking: the second null check under the class lock keeps two racing
            // threads from each building an instance.
            return instance ?: synchronized(MultiCallback::class.java) {
                // Kind 0 goes through the one-argument constructor, so the shared instance holds
                // the debounce map used by tryAcquireDebounce.
                instance ?: MultiCallback(0).also { instance = it }
            };
        }
    }
}
