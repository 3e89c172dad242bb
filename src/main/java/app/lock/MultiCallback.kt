package app.lock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import com.google.android.material.behavior.SwipeDismissBehavior
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.LockAssociationActivity
import com.telrirel.bledemo.ui.LockPermissionShareActivity
import com.telrirel.bledemo.ui.LoginActivity
import com.telrirel.bledemo.ui.RemoteProvisioningActivity
import com.telrirel.bledemo.ui.TestRemoteUnlockActivity
import app.api.RequestCallback
import app.api.LockApiCallback
import action.ActionCallback
import app.dispatch.TopicListener
import app.activity.MainActivityTask
import app.memory.AppPrefs
import battery.BatteryManagerIntegration
import executor.ExecutorHelper
import logging.Logs
import progress.ProgressUpdateTask
import app.ble.tasks.TaskRunnable
import work.PendingWork
import ble.provisioning.ProvisionListener
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.json.JSONArray

class MultiCallback : IMqttActionListener,
    N.y_2,
    LockApiCallback,
    ProvisionListener,
    RequestCallback,
    androidx.lifecycle.A_2,
    ActionCallback,
    TopicListener,
    FeatureFlagsListener,
    androidx.lifecycle.V_2,
    e0.k0_2,
    i.x_2,
    r1.o_2 {

    /**
     * Picks which branch each callback takes. target is cast to a different type per kind, so a
     * mismatched pair throws ClassCastException on first use.
     */
    @JvmField
    val kind: Int

    @JvmField
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 5 wraps itself through N.o_2. Every other kind gets a ConcurrentHashMap from element id
     * to last trigger time, which tryAcquireDebounce reads. The Handler built here is not kept.
     */
    constructor(kind: Int) {
        this.kind = kind;
        when (kind) {
            5 -> {
                target = N.o_2(this);
            }
            else -> {
                target = ConcurrentHashMap<String, Long>();
                Handler(Looper.getMainLooper());
            }
        }
    }

    constructor(initializers: Array<Z.d_2>) {
        this.kind = 15;
        this.target = initializers;
    }

    /**
     * Core size 0 with an unbounded maximum and a SynchronousQueue means each task that finds no
     * idle thread gets a new one. Idle threads end after 60 s, so an idle pool holds no threads.
     */
    constructor(executorHelper: ExecutorHelper) {
        this.kind = 3;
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
        when (kind) {
            6 -> {
                val prefs = target as AppPrefs;
                prefs.onCommand(errorMsg)
            }
            7 -> {
                val device = target as BluetoothDevice;
                // These substrings mark the rejection as a permission problem. Only the log text
                // differs, since both branches just log.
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
                Logs.log("权限同步失败: ", errorMsg, "AuthSyncManager");
                val activity = target as ScanState;
                activity.handler.post(IdleTask(0));
            }
            9 -> {
                val taskState = target as ActivityHolder;
                val secondValues = taskState.failCount as IntArray;
                // The failure count is changed under the failure array's lock, but onSuccess2
                // locks the success array instead. These two locks do not exclude each other.
                synchronized(secondValues) {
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
                activity.runOnUiThread(TaskRunnable(this, 23, errorMsg));
            }
            12 -> {
                val activity = target as RemoteProvisioningActivity;
                activity.runOnUiThread(ProvisionFailureRunnable(this, errorMsg, 1));
            }
            else -> {
                val activity = target as TestRemoteUnlockActivity;
                activity.runOnUiThread(UnlockResultTask(this, errorMsg, 0));
            }
        }
    }

    override fun onStatus(message: String?) {
        val statusMsg = message;
        val activity = target as TestRemoteUnlockActivity;
        activity.runOnUiThread(UnlockResultTask(this, statusMsg, 1));
    }

    override fun onComplete() {
        val activity = target as RemoteProvisioningActivity;
        activity.runOnUiThread(MainActivityTask(25, this));
    }

    override fun onSuccess2(data: Any?) {
        val result = data;
        when (kind) {
            6 -> {
                // Only a JSONArray counts as a successful force sync. Any other payload is
                // reported through onCommand as a format error.
                if (result is JSONArray) {
                    val prefs = target as AppPrefs;

                    // 广播通知远程数据已变更（强制同步完成）
                    val intent = Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
                    // prefs.context is cast to Activity. Any other Context type throws here.
                    val activityRef = prefs.context as Activity;
                    // setPackage limits the broadcast to this app's own package.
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
                // Success path mirrors the failure path. Here the summary task gets 1 instead of
                // 0.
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
                activity.runOnUiThread(MainActivityTask(21, this));
            }
        }
    }

    override fun e(menu: i.l_2, flag: Boolean) {
        var newMenu = menu;
        val isClosing = flag;
        when (kind) {
            20 -> {
                // Menu callbacks may arrive for a submenu. The holder is looked up by the root
                // menu k().
                val rootMenu = menu.k();
                val isNewMenu = rootMenu !== menu;
                if (isNewMenu) {
                    newMenu = rootMenu;
                }
                val holderHost = target as f.t_2;
                var matchedHolder: f.s_2? = null;
                val items = holderHost.L;
                val count = items?.size ?: 0;
                for (index in 0 until count) {
                    val item = items[index];
                    if (item != null && item.h === newMenu) {
                        matchedHolder = item;
                        break;
                    }
                }

                if (matchedHolder != null) {
                    // For a submenu, the root's holder is refreshed with p first, and then r
                    // closes it with true regardless of flag.
                    if (isNewMenu) {
                        holderHost.p(matchedHolder.a, matchedHolder, rootMenu);
                        holderHost.r(matchedHolder, true);
                    } else {
                        holderHost.r(matchedHolder, isClosing);
                    }
                }
            }
            else -> {
                // For an i.E_2, the root menu is told c(false) before the host listener is
                // notified.
                if (menu is i.E_2) {
                    menu.z.k().c(false);
                }

                val menuHost = target as j.i_2;
                val listener = menuHost.e;
                listener?.e(menu, isClosing);
            }
        }
    }

    override fun onUpdate(message: String?) {
        val activity = target as RemoteProvisioningActivity;
        activity.runOnUiThread(ProvisionFailureRunnable(this, message, 0));
    }

    override fun onReady() {
        (target as PendingWork).run();
    }

    override fun i(view: View): Boolean {
        val swipeView = target as SwipeDismissBehavior<*>;
        if (swipeView.canSwipeDismissView(view)) {
            val viewMap: WeakHashMap<*, *> = M.W_2.a;
            val isRtl = M.E_2.d(view) == 1;
            val swipeDir = swipeView.swipeDirection;
            // The view is moved a full width toward the dismiss side. Direction 0 in RTL or 1 in
            // LTR means left (negative), otherwise right. Alpha 0 hides the view.
            val direction =
                if (swipeDir == 0 && isRtl || swipeDir == 1 && !isRtl) -view.width else view.width
            view.offsetLeftAndRight(direction);
            view.alpha = 0f;
            return true;
        }
        return false;
    }

    override fun j(menu: i.l_2): Boolean {
        val selectedMenu = menu;
        return when (kind) {
            20 -> {
                // Only the root menu triggers onMenuOpened. 108 is the feature id passed to the
                // window callback.
                if (selectedMenu === selectedMenu.k()) {
                    val holderHost = target as f.t_2;
                    if (holderHost.F) {
                        val windowCallback: Window.Callback? = holderHost.l.callback;
                        if (windowCallback != null && !holderHost.Q) {
                            windowCallback.onMenuOpened(108, selectedMenu);
                        }
                    }
                }
                true
            }
            else -> {
                val menuHost = target as j.i_2;
                val currentMenu = menuHost.c;
                var callbackResult = false;
                // When the selected menu is the host's own menu, the callback is skipped and false
                // is returned.
                if (selectedMenu !== currentMenu) {
                    val menuOwner = (selectedMenu as i.E_2).A_3;
                    val callback = menuHost.e;
                    if (callback != null) {
                        callbackResult = callback.j(selectedMenu);
                    }
                }
                callbackResult
            }
        }
    }

    override fun k(index: Int): View? {
        val layoutManager = target as e0.J_2;
        return layoutManager.u(index);
    }

    override fun l(): Int {
        val layoutManager = target as e0.J_2;
        // The value is n minus H().
        return layoutManager.n - layoutManager.H();
    }

    override fun m(): Int {
        val layoutManager = target as e0.J_2;
        return layoutManager.G();
    }

    override fun n(view: View): Int {
        val layoutParams = view.layoutParams as e0.K_2;
        // The right edge includes the right margin. p below subtracts the left margin in the same
        // way.
        return e0.J_2.B(view) + layoutParams.rightMargin;
    }

    override fun onDeviceResult(command: Int) {
        val cmd = command;
        // The work of MainActivityTask(10) runs on a new thread, while the progress update goes
        // through the holder's handler.
        Thread(MainActivityTask(10, this)).start();
        val activity = target as ActivityHolder;
        activity.handler.post(ProgressUpdateTask(cmd, 2, this));
    }

    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        val mqttToken = token;
        val error = exception;
        // A publish failure is logged and then passed to the target as a generic user-facing
        // message through onCommand.
        Log.e("MqttClient", "Lock config command publish failed", error);
        val listener = target as TopicListener;
        listener.onCommand("操作失败，请稍后重试");
    }

    override fun onSuccess(token: IMqttToken?) {
        val mqttToken = token;
        val listener = target as TopicListener;
        listener.onStatus("Config command sent");
    }

    override fun p(view: View): Int {
        val layoutParams = view.layoutParams as e0.K_2;
        return e0.J_2.A(view) - layoutParams.leftMargin;
    }

    override fun q(): Any? {
        when (kind) {
            23 -> {
                val instance = target as Class<*>;
                try {
                    return r1.w_2.a.a(instance);
                } catch (exception: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of $instance. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        exception
                    );
                }
            }
            else -> {
                val constructor = target as Constructor<*>;
                try {
                    val instance = constructor.newInstance();
                    return instance;
                } catch (exception: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + u1.c.b(constructor) + "' with no args",
                        exception
                    );
                } catch (exception: InvocationTargetException) {
                    // The exception the constructor threw is unwrapped so that the real cause is
                    // the one reported.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + u1.c.b(constructor) + "' with no args",
                        exception.cause
                    );
                } catch (exception: IllegalAccessException) {
                    val reflectionHelper: I2.d_2 = u1.c.a;
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson " + "2.10.1" + "). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        exception
                    );
                }
            }
        }
    }

    override fun r(data: Any?) {
        val sending = data as Boolean?;
        val activity = target as LoginActivity;
        try {
            // Loading is shown only on an explicit true. Null and false do nothing.
            if (activity.uiManager != null && sending != null && sending) {
                activity.uiManager!!.showLoading("发送中...", false);
                activity.uiManager!!.setText("正在发送验证码...");
            }
        } catch (exception: Exception) {
            Log.e("LoginActivity", "处理发送验证码状态变化失败", exception);
            activity.crashReporter.addEntry("发送验证码状态观察者", exception);
        }
    }

    override fun s(modelClass: Class<*>, extras: Z.c): androidx.lifecycle.S_2 {
        var factory: androidx.lifecycle.S_2? = null;
        val initializers = target as Array<Z.d_2>;
        // The loop does not break, so when initializers repeat a class, the last match wins. With
        // no match, IllegalArgumentException is thrown.
        for (item in initializers) {
            if (item.a == modelClass) {
                factory = androidx.lifecycle.K_2.a.invoke(extras) as androidx.lifecycle.S_2?;
            }
        }
        return factory
            ?: throw IllegalArgumentException("No initializer set for given class ".plus(modelClass.name));
    }

    fun findOptionalEntry(index: Int): N.n_2? {
        return null;
    }

    fun findOptionalItem(index: Int): N.n_2? {
        return null;
    }

    fun refreshFragments() {
        val fragmentHost = target as androidx.fragment.app.r_2;
        fragmentHost.e.H();
    }

    fun onBatteryError(lockId: String?, errorMsg: String?) {
        Log.w(
            "BatteryManagerIntegration",
            "电量信息错误: lockId=$lockId, error=$errorMsg"
        );
        // A null holder means only the first log line is written.
        val mainActivity = (target as BatteryManagerIntegration).activityHolder as MainViewUpdater?;
        if (mainActivity != null) {
            Log.w("MainActivity", "电量信息错误: lockId=$lockId, error=$errorMsg");
        }
    }

    fun onExtraCommand(action: Int, extra: Int, body: Bundle?): Boolean {
        return false;
    }

    fun tryAcquireDebounce(elementId: String?): Boolean {
        val elementId = elementId;
        // A null or empty id is never debounced and always returns true, so such callers get no
        // duplicate protection.
        if (elementId != null && elementId.isNotEmpty()) {
            val currentTime = System.currentTimeMillis();
            // Returns false only when the same non-empty id fired within the last 500 ms, and in
            // that case the stored time is left alone. For example, taps at 0, 400 and 900 ms give
            // true, false, true: the 900 ms tap is measured against 0, not 400.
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
        @Volatile
        @JvmField
        var instance: MultiCallback? = null;

        @JvmStatic
        fun getInstance(): MultiCallback {
            // Double-checked init. The @Volatile field makes a fully built instance visible to
            // other threads, and the second null check inside the lock keeps racing callers from
            // each building their own MultiCallback(0).
            return instance ?: synchronized(MultiCallback::class.java) {
                instance ?: MultiCallback(0).also { instance = it }
            };
        }
    }
}
