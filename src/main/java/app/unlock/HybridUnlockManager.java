/*
 * Runs the app's lock-opening flow: it confirms the lock is stored locally, asks the server for
 * the user's permission on that lock, then opens it over Bluetooth, through a remote gateway using
 * an API call with an MQTT reply, or both in turn. unlockDevice puts the MAC in the shared
 * in-progress set, checkPermissionAndUnlock sends the lock-detail request, and the static
 * continueUnlock picks a path from the returned UnlockPermission. Failure paths call removePending
 * before reporting, so the same lock can be tried again. The context field must be assigned before
 * these methods run, because a null context makes them fail or skip steps. The same class is also
 * built with a nonzero variant as a server response callback, and then its fields hold unrelated
 * objects.
 */
package app.unlock;

import app.dispatch.MqttManager;

import app.model.UnlockPermission;

import app.api.UnlockLogTask;
import app.api.BackgroundTask;
import app.api.ApiRequester;
import app.api.ResultCallback;
import app.api.LockApiCallback;
import app.api.ApiClient;
import app.api.LockApi;
import app.api.BackgroundTask2;

import app.sync.GatewayWifiConfigHelper;
import app.sync.UnlockSecretCallback;

import app.crash.BleUnlockCallback;
import app.crash.DiagnosticContext;

import app.ble.BleLogger;

import app.permission.share.RemotePermission;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.lock.DeviceStore;
import app.lock.MainUiManager;
import app.lock.GatewayDeleteTask;

import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.lock.callback.OperationListener;

import app.bluetooth.BleConnectionState;

import app.battery.BatteryInfo;

import app.memory.ApiResult;

import app.lock.sync.DeviceSyncManager;
import app.lock.sync.ResponseHandler;

import app.login.LoginService;

import app.storage.DeviceListManager;

import session.SessionManager;

import app.util.LogUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.model.DeviceState;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 混合开锁管理器
 *
 * 根据开锁权限选择蓝牙开锁或远程（MQTT）开锁，并记录开锁日志。
 *
 * 同一个类还承担几种其他用途（由 variant 区分）：
 * 0：开锁管理器；其余值：服务器请求回调。
 * 共享字段在不同用途下存放不同的对象。
 */
public final class HybridUnlockManager implements LockApiCallback, ResultCallback {
    
    private static final String TAG = "HybridUnlockManager";
    
    // 单例实例
    public static HybridUnlockManager instance;

    // 实例用途
    public final int variant;
    
    // 开锁日志去重：MAC地址+unlockType作为key，记录最后记录时间
    public final Object unlockLogRecords;
    
    // 并发控制：用于跟踪正在开锁的门锁（防止重复点击）
    public final Object unlockingDevices;

    // 主线程 Handler（用于超时回调等）
    public final Object mainHandler;
    
    // 上下文
    public Object context;

    /**
     * 服务器请求回调
     */
    public HybridUnlockManager(int variant, Serializable value, Object owner, Object listener, String id) {
        // The fields keep their variant-0 names, but onCommand and onSuccess2 read them
        // differently. For variant 1, context is a lock id, unlockLogRecords a CountDownLatch,
        // mainHandler an AtomicReference and unlockingDevices a DeviceStore. For variant 2,
        // unlockingDevices is a LockGatewayAssociationActivity and the other three are strings.
        // For any other value, context is a lock id, unlockLogRecords an OperationListener and
        // unlockingDevices a DeviceManager.
        this.variant = variant;
        unlockingDevices = owner;
        context = id;
        mainHandler = value;
        unlockLogRecords = listener;
    }

    /**
     * 开锁管理器
     */
    public HybridUnlockManager() {
        // Leaves context null; until another part of the app assigns it, isNetworkAvailable
        // returns false and unlockDevice ends with a failure callback.
        variant = 0;
        // Maps "MAC_unlockType" keys to the Long time of the last recorded log; logUnlockEvent
        // reads and writes it to drop repeats.
        unlockLogRecords = new ConcurrentHashMap<>();
        // Concurrent set of MACs whose unlock is in progress; unlockDevice adds to it and
        // removePending removes from it.
        unlockingDevices = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Bound to the main looper, so the timeout tasks posted with postDelayed run on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 从数据库刷新设备信息后继续开锁流程
     */
    public static void resumeUnlock(HybridUnlockManager manager, BluetoothDevice device, String userId,
            UnlockCallback callback) {
        // The MAC is read from the caller's device before it may be replaced, so the catch block
        // below clears the same key that unlockDevice marked.
        String lockMac = device.getAddress();
        try {
            Context context = (Context) manager.context;
            // Uses the stored record for this MAC when one exists, so the permission check works
            // with current parameters. With no context, no DeviceManager or no stored record, the
            // passed device is used unchanged.
            if (context != null && lockMac != null) {
                DeviceManager deviceManager = DeviceManager.getInstance(context);
                if (deviceManager != null) {
                    BluetoothDevice freshDevice = deviceManager.getDevice(lockMac);
                    if (freshDevice != null) {
                        device = freshDevice;
                    }
                }
            }
            // Goes back into the normal permission step, so the rest of the flow matches a first
            // attempt.
            manager.checkPermissionAndUnlock(device, userId, callback);
        } catch (Exception e) {
            Log.e(TAG, "\u3010\u5f00\u9501\u4fee\u590d\u3011\u7ee7\u7eed\u5f00\u9501\u6d41\u7a0b\u5f02\u5e38", e);
            // Any exception while refreshing or starting the check clears the in-progress mark
            // before the failure is reported, so the lock stays available for a retry.
            manager.removePending(lockMac);
            callback.onFailure("\u5f00\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    /**
     * 记录开锁日志（2秒内相同MAC地址+unlockType的记录会被忽略）
     */
    public static void logUnlockEvent(HybridUnlockManager manager, String mac, String lockName, String unlockType,
            String unlockResult, String detail) {
        // These values are computed inside their own try, so a null MAC makes toUpperCase throw;
        // that call is logged and nothing is recorded.
        String key;
        long now;
        String userId;
        try {
            userId = "guest";
            // The key joins the upper-cased MAC and the unlock type, e.g. "aa:bb:cc:dd:ee:ff" with
            // type "BLE" gives "AA:BB:CC:DD:EE:FF_BLE", so MAC case does not defeat deduplication.
            key = mac.toUpperCase() + "_" + unlockType;
            now = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "\u8bb0\u5f55\u5f00\u9501\u65e5\u5fd7\u5f02\u5e38", e);
            return;
        }
        // Assumes this is a variant-0 manager, whose unlockLogRecords holds the ConcurrentHashMap.
        ConcurrentHashMap records = (ConcurrentHashMap) manager.unlockLogRecords;
        try {
            Long lastTime = (Long) records.get(key);
            // Frame 3 is read only to name the caller in the duplicate warning; with a shorter
            // stack "unknown" is used.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String caller = stackTrace.length > 3
                    ? stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + ":"
                    + stackTrace[3].getLineNumber() : "unknown";
            // Two-second window: a previous record at 10,000 ms and now at 11,500 ms gives 1,500 <
            // 2000, so the call is ignored. At 12,100 ms the gap is 2,100, so the event is
            // recorded.
            if (lastTime != null && now - lastTime < 2000L) {
                Log.w(TAG,
                        "\u68c0\u6d4b\u5230\u91cd\u590d\u7684\u5f00\u9501\u65e5\u5fd7\u8bb0\u5f55\uff0c\u5df2\u5ffd\u7565: "
                        + key + " (\u8ddd\u79bb\u4e0a\u6b21\u8bb0\u5f55: " + (now - lastTime.longValue())
                        + "ms, unlockResult=" + unlockResult + ", \u8c03\u7528\u8005: " + caller + ")");
                return;
            }
            // The timestamp is stored before the API client check, so even an upload skipped for a
            // missing client suppresses repeats for the next two seconds.
            records.put(key, now);
            Thread.currentThread().getName();
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                Log.w(TAG,
                        "API\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u8bb0\u5f55\u5f00\u9501\u65e5\u5fd7");
                return;
            }
            // The user id falls back in order: session user id, then the device's ANDROID_ID, then
            // "guest" if that lookup returns null or throws.
            String sessionUserId = (String) SessionManager.getInstance().userId;
            if (TextUtils.isEmpty(sessionUserId)) {
                try {
                    String androidId = Settings.Secure.getString(((Context) manager.context).getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (androidId != null) {
                        userId = androidId;
                    }
                } catch (Exception e) {
                    // 获取失败时使用 guest
                }
            } else {
                userId = sessionUserId;
            }
            // The upload runs on a new thread so the caller is not blocked by the network; errors
            // raised while building the task are caught by the outer handler.
            ResponseHandler handler = new ResponseHandler(4, apiClient);
            ApiResult result = new ApiResult(15);
            new Thread(new UnlockLogTask(handler, mac, lockName, userId, unlockType, unlockResult, detail, result))
                    .start();
        } catch (Exception e) {
            Log.e(TAG, "\u8bb0\u5f55\u5f00\u9501\u65e5\u5fd7\u5f02\u5e38", e);
        }
    }

    /**
     * 无开锁权限：清除pending标记并回调失败
     */
    public static void rejectUnlock(HybridUnlockManager manager, String lockMac, String message,
            UnlockCallback callback) {
        // The mark is cleared before the callback so that a retry started from onFailure is not
        // rejected as a duplicate.
        manager.removePending(lockMac);
        callback.onFailure(message);
    }

    /**
     * 权限过期：删除本地门锁并通知设备列表更新
     */
    public static void handlePermissionExpired(HybridUnlockManager manager, String lockMac, String message,
            UnlockCallback callback) {
        // Clears the mark first. onFailure at the end is reached even if removing the lock or
        // broadcasting throws, because both are wrapped in try blocks.
        manager.removePending(lockMac);
        try {
            DeviceManager deviceManager = DeviceManager.getInstance((Context) manager.context);
            if (deviceManager != null) {
                // Deletes the lock record by MAC and passes a reason tag; after that the lock no
                // longer appears among stored devices.
                deviceManager.removeDevice(lockMac, null, false, "permission_expired");
                try {
                    // setPackage limits the broadcast to this app's own receivers, which reload
                    // the device list.
                    Intent intent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                    intent.setPackage(((Context) manager.context).getPackageName());
                    Context context = (Context) manager.context;
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u53d1\u9001\u8bbe\u5907\u66f4\u65b0\u5e7f\u64ad\u5931\u8d25: " + lockMac, e);
                }
            }
        } catch (Exception e) {
            LogUtil.logError(e, "\u5220\u9664\u95e8\u9501\u5931\u8d25: ", lockMac, TAG);
        }
        callback.onFailure(message);
    }
    
    /**
     * 权限校验通过后执行开锁
     * 根据远程/蓝牙权限、门锁远程在线状态和蓝牙可用性选择开锁方式
     */
    public static void continueUnlock(HybridUnlockManager manager, BluetoothDevice device,
            UnlockPermission operation, UnlockCallback callback) {
        // A null device leaves lockMac null; isRemoteOnline then returns false and removePending
        // ignores it.
        String lockMac;
        if (device != null) {
            lockMac = device.getAddress();
        } else {
            lockMac = null;
        }
        if (device != null) {
            device.getName();
        }
        RemoteController gateway = (RemoteController) operation.gateway;
        (gateway != null ? Boolean.valueOf(gateway.isOnline) : "null").toString();
        isRemoteOnline(lockMac);
        // The two permission flags pick one of the four branches below; the gateway and the
        // remote-online state then pick a path inside a branch.
        boolean remote = operation.remoteAllowed;
        // Exactly one of four cases applies: remote only, BLE only, both, or neither. The
        // "neither" case clears the pending mark before reporting the failure.
        if (remote && !operation.bleAllowed) {
            // 仅有远程权限
            boolean remoteOnline = isRemoteOnline(lockMac);
            // Remote-only needs both a gateway and a remote-online lock. The online state comes
            // from DeviceListManager, not from the gateway object.
            RemoteController controller = (RemoteController) operation.gateway;
            if (controller == null) {
                manager.removePending(lockMac);
                callback.onFailure("\u672a\u627e\u5230\u5173\u8054\u7f51\u5173\uff0c\u65e0\u6cd5\u8fdc\u7a0b\u5f00\u9501");
            } else if (!remoteOnline) {
                manager.removePending(lockMac);
                callback.onFailure("\u95e8\u9501\u672a\u8fdc\u7a0b\u5728\u7ebf\uff0c\u65e0\u6cd5\u8fdc\u7a0b\u5f00\u9501");
                Log.w(TAG,
                        "\u95e8\u9501\u672a\u8fdc\u7a0b\u5728\u7ebf\uff0c\u62d2\u7edd\u8fdc\u7a0b\u5f00\u9501: "
                        + lockMac);
            } else {
                // The caller's callback is passed straight through, so the remote result goes to
                // it with no Bluetooth fallback.
                manager.unlockRemote(device, controller, callback, operation);
            }
        } else if (!remote && operation.bleAllowed) {
            // 仅有蓝牙权限
            Context context = (Context) manager.context;
            // A null context skips the availability check and goes to unlockViaBleWithAuth, which
            // runs its own Bluetooth and network checks.
            if (context != null && !BleLogger.isBleAvailable(context)) {
                String bleStatus = BleLogger.getBleStatus((Context) manager.context);
                manager.removePending(lockMac);
                callback.onFailure("BLE\u4e0d\u53ef\u7528: ".concat(bleStatus));
            } else {
                manager.unlockViaBleWithAuth(device, callback, operation);
            }
        } else if (remote && operation.bleAllowed) {
            // 同时有远程和蓝牙权限：门锁远程在线时优先远程开锁
            boolean remoteOnline = isRemoteOnline(lockMac);
            if ((RemoteController) operation.gateway == null) {
                Log.w(TAG,
                        "\u3010\u5f00\u9501\u7b56\u7565\u3011\u540c\u65f6\u6709\u8fdc\u7a0b\u548c\u84dd\u7259\u6743\u9650\uff0c\u4f46\u672a\u627e\u5230\u5173\u8054\u7f51\u5173");
            }
            if (remoteOnline && (RemoteController) operation.gateway != null) {
                callback.onProgress("\u6b63\u5728\u5c1d\u8bd5\u8fdc\u7a0b\u5f00\u9501...");
                // The remote attempt gets a GatewayWifiConfigHelper built from this manager, the
                // original callback, the device and the permission, instead of the bare callback,
                // so its result passes through that helper before reaching the caller.
                manager.unlockRemote(device, (RemoteController) operation.gateway,
                        new GatewayWifiConfigHelper(manager, callback, device, operation, 3), operation);
            } else {
                Context context = (Context) manager.context;
                if (context != null && BleLogger.isBleAvailable(context)) {
                    callback.onProgress(
                            "\u95e8\u9501\u672a\u8fdc\u7a0b\u5728\u7ebf\uff0c\u6b63\u5728\u5c1d\u8bd5\u84dd\u7259\u5f00\u9501...");
                    // When a gateway exists, Bluetooth is used only because the lock is not remote
                    // online.
                    if ((RemoteController) operation.gateway != null) {
                        manager.unlockViaBleWithAuth(device, callback, operation);
                    } else {
                        Log.w(TAG,
                                "\u3010\u5f00\u9501\u7b56\u7565\u3011\u672a\u627e\u5230\u5173\u8054\u7f51\u5173\uff0c\u76f4\u63a5\u4f7f\u7528\u84dd\u7259\u5f00\u9501");
                        // In the no-gateway case the in-progress mark is cleared before the
                        // Bluetooth attempt starts, so during that attempt unlockDevice does not
                        // reject a new request for this MAC.
                        manager.removePending(lockMac);
                        callback.onProgress(
                                "\u672a\u627e\u5230\u5173\u8054\u7f51\u5173\uff0c\u4f7f\u7528\u84dd\u7259\u5f00\u9501...");
                        manager.unlockViaBleWithAuth(device, callback, operation);
                    }
                } else {
                    // Bluetooth is unavailable or the context is null, so the gateway is tried
                    // even though the lock was not reported remote online; with no gateway, the
                    // failure message includes the Bluetooth status.
                    String bleStatus = BleLogger.getBleStatus((Context) manager.context);
                    Log.w(TAG,
                            "\u3010\u5f00\u9501\u7b56\u7565\u3011BLE\u4e0d\u53ef\u7528\uff0c\u5c1d\u8bd5\u8fdc\u7a0b\u5f00\u9501: "
                            .concat(bleStatus));
                    callback.onProgress("BLE\u4e0d\u53ef\u7528\uff0c\u5c1d\u8bd5\u8fdc\u7a0b\u5f00\u9501...");
                    RemoteController controller = (RemoteController) operation.gateway;
                    if (controller != null) {
                        manager.unlockRemote(device, controller, callback, operation);
                    } else {
                        manager.removePending(lockMac);
                        callback.onFailure(
                                "BLE\u4e0d\u53ef\u7528\uff0c\u4e14\u672a\u627e\u5230\u5173\u8054\u7f51\u5173: "
                                .concat(bleStatus));
                    }
                }
            }
        } else {
            // Neither permission flag is set, so no path can run.
            manager.removePending(lockMac);
            callback.onFailure("\u60a8\u6ca1\u6709\u5f00\u9501\u6743\u9650");
        }
    }

    /**
     * 获取单例实例
     * @return 混合开锁管理器实例
     */
    public static synchronized HybridUnlockManager getInstance() {
        // The method is synchronized, so concurrent first calls share one instance and one
        // in-progress set instead of each creating its own.
        if (instance == null) {
            instance = new HybridUnlockManager();
        }
        return instance;
    }

    /**
     * 门锁是否远程在线
     */
    public static boolean isRemoteOnline(String lockMac) {
        // A null MAC or a lock unknown to DeviceListManager counts as offline.
        if (lockMac == null) {
            return false;
        }
        // The lookup uses the upper-cased MAC, so callers may pass either case.
        String upperMac = lockMac.toUpperCase();
        DeviceState state = DeviceListManager.getInstance().findDevice(upperMac);
        if (state == null) {
            return false;
        }
        return state.isRemoteOnline();
    }

    @Override
    public void onCommand(String error) {
        // Failure callback for server requests; the variant chosen at construction decides how the
        // error is handled.
        switch (variant) {
            // Variant 1 counts down the latch even on failure, so the thread waiting for the
            // battery lookup is released with no result set.
            case 1:
                {
                    // 从服务器获取门锁详情（电量）失败
                    Log.w("BatteryManagerIntegration",
                            "\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u95e8\u9501\u8be6\u60c5\u5931\u8d25: lockId="
                            + (String) this.context + ", error=" + error);
                    ((CountDownLatch) this.unlockLogRecords).countDown();
                    return;
                }
            case 2:
                {
                    // 删除网关失败
                    Log.e("LockGatewayAssoc", "\u5220\u9664\u7f51\u5173\u5931\u8d25: " + error);
                    // The activity is cast before the error check because both branches need it to
                    // reach the UI thread.
                    Activity activity = (LockGatewayAssociationActivity) this.unlockingDevices;
                    // An error that contains the not-found phrase, "not found" or "404" is taken
                    // to mean the gateway is already gone on the server. Mode 0 of the task then
                    // deletes it locally by gateway id; any other error goes to mode 1 with the
                    // error text.
                    if (error != null && (error.contains("\u4e0d\u5b58\u5728") || error.contains("not found")
                            || error.contains("404") || error.toLowerCase().contains("\u4e0d\u5b58\u5728"))) {
                        String gatewayId = (String) this.context;
                        Log.w("LockGatewayAssoc",
                                "\u670d\u52a1\u5668\u8fd4\u56de\u7f51\u5173\u4e0d\u5b58\u5728\uff0c\u4ece\u672c\u5730\u6570\u636e\u5e93\u5220\u9664: "
                                + gatewayId);
                        // GatewayDeleteTask touches the activity, so it is posted with
                        // runOnUiThread instead of running on the callback's thread.
                        activity.runOnUiThread(new GatewayDeleteTask(this, gatewayId, 0));
                    } else {
                        activity.runOnUiThread(new GatewayDeleteTask(this, error, 1));
                    }
                    return;
                }
            default:
                {
                    // 服务器删除门锁失败
                    Log.w("DeviceManager",
                            "\u670d\u52a1\u5668\u5220\u9664\u95e8\u9501\u5931\u8d25: " + (String) this.context
                            + ", error: " + error);
                    // Default variant: the listener is optional, so a missing one means the
                    // failure is only logged.
                    OperationListener listener = (OperationListener) this.unlockLogRecords;
                    if (listener != null) {
                        listener.onCommand("\u5220\u9664\u95e8\u9501\u5931\u8d25: " + error);
                    }
                    return;
                }
        }
    }

    @Override
    public void onSuccess2(Object result) {
        // Success callback for server requests; it dispatches by variant in the same way as
        // onCommand.
        switch (variant) {
            case 1:
                {
                    // 解析服务器返回的电量（1~5）
                    String lockId = (String) this.context;
                    CountDownLatch latch = (CountDownLatch) this.unlockLogRecords;
                    try {
                        // Only JSONObject results are parsed; any other type leaves the reference
                        // unset, and the finally block still counts down.
                        if (result instanceof JSONObject) {
                            JSONObject object = (JSONObject) result;
                            int level;
                            // The first key found wins, in the order battery_level, battery,
                            // batteryLevel. For example, {"battery":4} gives 4, while
                            // {"battery_level":0,"battery":4} gives 0 and stores nothing. With
                            // none of the keys the level is -1.
                            if (object.has("battery_level")) {
                                level = object.getInt("battery_level");
                            } else if (object.has("battery")) {
                                level = object.getInt("battery");
                            } else if (object.has("batteryLevel")) {
                                level = object.getInt("batteryLevel");
                            } else {
                                level = -1;
                            }
                            // Only levels 1 to 5 are accepted; anything else leaves the
                            // AtomicReference as it was.
                            if (level >= 1 && level <= 5) {
                                BatteryInfo info = new BatteryInfo(lockId, level, 3);
                                ((AtomicReference) mainHandler).set(info);
                                // The BatteryInfo has already been set, so if diagnostics is null
                                // the thrown NullPointerException is only logged by the catch
                                // below.
                                Objects.requireNonNull(((DeviceStore) this.unlockingDevices).diagnostics);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("BatteryManagerIntegration",
                                "\u89e3\u6790\u670d\u52a1\u5668\u7535\u91cf\u6570\u636e\u5931\u8d25: lockId=" + lockId,
                                e);
                    } finally {
                        // The countdown sits in finally, so the waiting thread is released whether
                        // parsing succeeds, finds no level or throws.
                        latch.countDown();
                    }
                    return;
                }
            case 2:
                {
                    Objects.toString(result);
                    // Variant 2 posts the gateway id and the two String fields to the activity's
                    // UI thread in a BackgroundTask with mode 9.
                    BackgroundTask task = new BackgroundTask(this, (String) this.context, (String) mainHandler,
                            (String) this.unlockLogRecords, 9);
                    ((LockGatewayAssociationActivity) this.unlockingDevices).runOnUiThread(task);
                    return;
                }
            default:
                {
                    // 服务器删除门锁成功：清除绑定关系
                    DeviceManager deviceManager = (DeviceManager) this.unlockingDevices;
                    try {
                        DeviceStore.getInstance((Context) deviceManager.appContext).clearBinding((String) this.context);
                    } catch (Exception e) {
                        Log.w("DeviceManager", "\u6e05\u9664\u95e8\u9501\u7ed1\u5b9a\u5173\u7cfb\u5931\u8d25", e);
                    }
                    try {
                        DeviceSyncManager syncManager = DeviceSyncManager.getInstance();
                        // init is called with the app context before each removeLock, so the sync
                        // manager is ready even if nothing set it up earlier.
                        syncManager.init((Context) deviceManager.appContext);
                        syncManager.removeLock((String) this.context);
                    } catch (Exception e) {
                        // 忽略
                    }
                    return;
                }
        }
    }
    
    /**
     * 校验用户权限并执行开锁
     */
    public void checkPermissionAndUnlock(BluetoothDevice device, String userId, UnlockCallback callback) {
        // A null device gives a null MAC here; the getLockDetail call below then throws inside the
        // try and ends in the generic failure.
        String lockMac = (device != null) ? device.getAddress() : null;
        
        // ========== 权限验证：检查网络状态 ==========
        if (!isNetworkAvailable()) {
            Log.w(TAG,
                    "\u3010\u6743\u9650\u9a8c\u8bc1\u3011\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u62d2\u7edd\u5f00\u9501: lockMac="
                    + lockMac);
            removePending(lockMac);
            callback.onFailure("\u5f00\u9501\u9700\u8981\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u91cd\u8bd5");
            return;
        }
        
        try {
            // Each early return below clears the mark before onFailure, so a failed check never
            // leaves the lock stuck as in progress.
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                Log.e(TAG,
                        "\u3010\u6743\u9650\u9a8c\u8bc1\u3011API\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316: lockMac="
                        + lockMac);
                removePending(lockMac);
                callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aAPI\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                return;
            }
            
            // 没有baseUrl时尝试重新初始化
            String baseUrl = apiClient.baseUrl;
            // A missing or empty baseUrl is repaired by re-initialising the client from the
            // context; a null context or a failed init ends the attempt.
            if (baseUrl == null || baseUrl.isEmpty()) {
                Log.e(TAG,
                        "\u3010\u6743\u9650\u9a8c\u8bc1\u3011API\u5ba2\u6237\u7aefbaseUrl\u672a\u914d\u7f6e: lockMac="
                        + lockMac);
                Context context = (Context) this.context;
                if (context == null) {
                    Log.e(TAG,
                            "\u3010\u6743\u9650\u9a8c\u8bc1\u3011Context\u4e3anull\uff0c\u65e0\u6cd5\u91cd\u65b0\u521d\u59cb\u5316ApiClient: lockMac="
                            + lockMac);
                    removePending(lockMac);
                    callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1a\u8bf7\u91cd\u65b0\u767b\u5f55");
                    return;
                }
                try {
                    apiClient.init(context);
                } catch (Exception e) {
                    Log.e(TAG,
                            "\u3010\u6743\u9650\u9a8c\u8bc1\u3011\u91cd\u65b0\u521d\u59cb\u5316ApiClient\u5931\u8d25: lockMac="
                            + lockMac, e);
                    removePending(lockMac);
                    callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aAPI\u5ba2\u6237\u7aef\u672a\u6b63\u786e\u521d\u59cb\u5316\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                    return;
                }
            }
            // Runs asynchronously; the DeviceManager callback (variant 2) receives this manager,
            // the user id, the MAC, the caller's callback and the device, so the flow can continue
            // once the permission arrives.
            new LockApi(apiClient).getLockDetail(device.getAddress(), userId,
                    new DeviceManager(this, userId, lockMac, callback, device, 2));
        } catch (Exception e) {
            Log.e(TAG, "\u67e5\u8be2\u6743\u9650\u8fc7\u7a0b\u53d1\u751f\u5f02\u5e38", e);
            removePending(lockMac);
            callback.onFailure("\u67e5\u8be2\u6743\u9650\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    /**
     * 清除门锁的开锁中标记
     */
    public void removePending(String lockMac) {
        // A null MAC is ignored, and so is removing a MAC that is not in the set. Only a variant-0
        // instance holds a Set in this field.
        if (lockMac != null) {
            ((Set) unlockingDevices).remove(lockMac);
        }
    }
    
    /**
     * 检查网络连接状态（需要互联网能力且已验证）
     * @return true表示网络可用
     */
    public boolean isNetworkAvailable() {
        // Any missing piece returns false: context, connectivity service, active network or its
        // capabilities.
        Context context = (Context) this.context;
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return false;
            }

            // 检查是否有互联网连接能力
            boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // 检查是否已验证
            boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Both flags are required. For example, a Wi-Fi network that offers internet but has
            // not passed validation returns false.
            return hasInternet && isValidated;
        } catch (Exception e) {
            Log.e(TAG, "\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", e);
            return false;
        }
    }
    
    /**
     * 检查设备是否不是仅通过移动网络联网
     * @return false表示仅使用移动网络，其余情况（包括无法判断）为true
     */
    public boolean isNotCellularOnly() {
        // Unlike isNetworkAvailable, every unknown case returns true, so only a positive
        // cellular-only finding gives false.
        Context context = (Context) this.context;
        if (context == null) {
            return true;
        }
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return true;
            }
            
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return true;
            }
            
            // 检查是否只有移动网络
            boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            
            // Wi-Fi plus cellular returns true, cellular alone returns false, and a network with
            // neither transport, such as Ethernet, returns true.
            if (!hasWifi && hasCellular) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "\u68c0\u6d4b\u7f51\u7edc\u7c7b\u578b\u5931\u8d25", e);
            return true;
        }
    }
    
    /**
     * 通过蓝牙开锁
     */
    public void unlockViaBluetooth(BluetoothDevice device, UnlockCallback callback) {
        // The start time goes to both the timeout task and the unlock callback, so each can
        // measure elapsed time from the same point.
        long unlockStartTime = System.currentTimeMillis();
        String lockMac = device != null ? device.getAddress() : null;
        
        // 1. 检查蓝牙是否开启
        BleConnectionState connectionState = new BleConnectionState((Context) this.context);
        // Bluetooth must be on before anything else; the failure clears the mark.
        if (!connectionState.isEnabled()) {
            Log.w(TAG,
                    "\u84dd\u7259\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u84dd\u7259\u5f00\u9501: lockMac="
                    + lockMac);
            removePending(lockMac);
            callback.onFailure("\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259\u540e\u91cd\u8bd5");
            return;
        }
        
        // 2. 检查网络
        if (!isNetworkAvailable()) {
            Log.w(TAG,
                    "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u8fdb\u884c\u84dd\u7259\u5f00\u9501: lockMac="
                    + lockMac);
            removePending(lockMac);
            callback.onFailure("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u91cd\u8bd5");
            return;
        }
        
        callback.onProgress("\u6b63\u5728\u901a\u8fc7\u672c\u5730\u84dd\u7259\u5f00\u9501...");
        
        // 3. 从本地数据库刷新设备信息（确保获取最新的开锁参数）
        BluetoothDevice freshDevice = device;
        // The stored record supplies the current unlock parameters. A missing record ends the
        // attempt, but an exception during the lookup is only logged and the passed device is
        // used.
        try {
            Context context = (Context) this.context;
            // With no context or no MAC the refresh is skipped entirely and freshDevice stays the
            // passed device.
            if (context != null && lockMac != null) {
                DeviceManager deviceManager = DeviceManager.getInstance(context);
                BluetoothDevice storedDevice = deviceManager != null ? deviceManager.getDevice(lockMac) : null;
                if (storedDevice == null) {
                    Log.e(TAG,
                            "\u3010\u84dd\u7259\u5f00\u9501\u3011\u4ece\u6570\u636e\u5e93\u83b7\u53d6\u8bbe\u5907\u8fd4\u56denull! lockMac="
                            .concat(lockMac));
                    removePending(lockMac);
                    callback.onFailure("\u65e0\u6cd5\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f\uff0c\u8bf7\u5237\u65b0\u8bbe\u5907\u5217\u8868\u540e\u91cd\u8bd5");
                    return;
                }
                (device != null ? Integer.valueOf(device.getAttribute()) : "null").toString();
                (device != null ? Integer.valueOf(device.getOpenTime()) : "null").toString();
                (device != null ? Integer.valueOf(device.getWaitTime()) : "null").toString();
                (device != null ? Integer.valueOf(device.getCloseTime()) : "null").toString();
                storedDevice.getAttribute();
                storedDevice.getOpenTime();
                storedDevice.getWaitTime();
                storedDevice.getCloseTime();
                // 比较传入设备与数据库设备的开锁参数
                boolean changed = false;
                if (device != null) {
                    if (device.getAttribute() != storedDevice.getAttribute()) {
                        device.getAttribute();
                        storedDevice.getAttribute();
                        changed = true;
                    }
                    if (device.getOpenTime() != storedDevice.getOpenTime()) {
                        device.getOpenTime();
                        storedDevice.getOpenTime();
                        changed = true;
                    }
                    if (device.getWaitTime() != storedDevice.getWaitTime()) {
                        device.getWaitTime();
                        storedDevice.getWaitTime();
                        changed = true;
                    }
                    if (device.getCloseTime() != storedDevice.getCloseTime()) {
                        device.getCloseTime();
                        storedDevice.getCloseTime();
                        changed = true;
                    }
                }
                // The stored record replaces the passed device whether or not attribute, open,
                // wait or close time differed; changed affects no later step.
                freshDevice = storedDevice;
                if (changed) {
                    if (device != null) {
                        device.getName();
                    }
                    (device != null ? Integer.valueOf(device.getAttribute()) : "null").toString();
                    (device != null ? Integer.valueOf(device.getOpenTime()) : "null").toString();
                    (device != null ? Integer.valueOf(device.getWaitTime()) : "null").toString();
                    (device != null ? Integer.valueOf(device.getCloseTime()) : "null").toString();
                } else if (device != null) {
                    device.getName();
                }
                storedDevice.getAttribute();
                storedDevice.getOpenTime();
                storedDevice.getWaitTime();
                storedDevice.getCloseTime();
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "\u3010\u84dd\u7259\u5f00\u9501\u3011\u4ece\u6570\u636e\u5e93\u5237\u65b0\u8bbe\u5907\u4fe1\u606f\u5f02\u5e38",
                    e);
        }
        
        // 使用DeviceOperation类
        DeviceOperation deviceOperation = new DeviceOperation(connectionState);
        
        // 创建超时任务引用（用于在开锁结束时清除）
        Runnable[] timeoutTaskRef = {null};
        // isCompleted is handed only to the timeout task.
        AtomicBoolean isCompleted = new AtomicBoolean(false);
        
        // 创建超时任务
        BleConnectTimeoutTask timeoutTask = new BleConnectTimeoutTask(this, isCompleted, unlockStartTime, lockMac, callback);
        timeoutTaskRef[0] = timeoutTask;

        // 启动超时检查
        ((Handler) mainHandler).postDelayed(timeoutTask, 8000L); // 8秒后触发超时
        
        // The 8-second timeout was posted to the main handler before this call, so it is already
        // armed when the Bluetooth unlock starts.
        deviceOperation.unlock(freshDevice, new BleUnlockCallback(this, unlockStartTime, lockMac, timeoutTaskRef,
                connectionState, deviceOperation, callback, device));
    }
    
    /**
     * 通过蓝牙开锁前的权限准备
     * 有蓝牙权限时直接使用已有的开锁密码进行蓝牙开锁，否则先调用API获取密码
     */
    public void unlockViaBleWithAuth(BluetoothDevice device, UnlockCallback callback, UnlockPermission operation) {
        // "guest" stays only if there is no session user id and ANDROID_ID is null or cannot be
        // read.
        String userId = "guest";
        
        // 入口校验：检查蓝牙状态
        boolean bluetoothEnabled = new BleConnectionState((Context) this.context).isEnabled();
        if (!bluetoothEnabled) {
            removePending(device != null ? device.getAddress() : null);
            callback.onFailure("\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8bf7\u6253\u5f00\u84dd\u7259\u540e\u91cd\u8bd5");
            return;
        }
        
        // 检查网络
        if (!isNetworkAvailable()) {
            removePending(device != null ? device.getAddress() : null);
            callback.onFailure("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u8fde\u63a5\u7f51\u7edc\u540e\u91cd\u8bd5");
            return;
        }
        
        // 获取用户ID，未登录时使用设备ID
        String sessionUserId = (String) SessionManager.getInstance().userId;
        if (sessionUserId == null || sessionUserId.isEmpty()) {
            try {
                sessionUserId = Settings.Secure.getString(((Context) this.context).getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (sessionUserId != null) {
                    userId = sessionUserId;
                }
            } catch (Exception e) {
                // 获取失败时使用 guest
            }
        } else {
            userId = sessionUserId;
        }
        
        // The device is dereferenced from here on, so the null-tolerant MAC reads above only cover
        // the two early checks.
        String lockMacForAuth = device.getAddress();
        
        // ========== 权限验证：初始化ApiClient ==========
        ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) {
            Log.e(TAG,
                    "\u3010\u84dd\u7259\u5f00\u9501\u6743\u9650\u9a8c\u8bc1\u3011API\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316: lockMac="
                    + lockMacForAuth);
            removePending(lockMacForAuth);
            callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aAPI\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
            return;
        }
        
        // 没有baseUrl时尝试重新初始化
        String baseUrl = apiClient.baseUrl;
        // Same baseUrl repair as in checkPermissionAndUnlock: a null context or a failed init ends
        // the attempt with the mark cleared.
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG,
                    "\u3010\u84dd\u7259\u5f00\u9501\u6743\u9650\u9a8c\u8bc1\u3011API\u5ba2\u6237\u7aefbaseUrl\u672a\u914d\u7f6e: lockMac="
                    + lockMacForAuth);
            Context context = (Context) this.context;
            if (context == null) {
                Log.e(TAG,
                        "\u3010\u84dd\u7259\u5f00\u9501\u6743\u9650\u9a8c\u8bc1\u3011Context\u4e3anull\uff0c\u65e0\u6cd5\u91cd\u65b0\u521d\u59cb\u5316ApiClient: lockMac="
                        + lockMacForAuth);
                removePending(lockMacForAuth);
                callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1a\u8bf7\u91cd\u65b0\u767b\u5f55");
                return;
            }
            try {
                apiClient.init(context);
            } catch (Exception e) {
                LogUtil.logError(e,
                        "\u3010\u84dd\u7259\u5f00\u9501\u6743\u9650\u9a8c\u8bc1\u3011\u91cd\u65b0\u521d\u59cb\u5316ApiClient\u5931\u8d25: lockMac=",
                        lockMacForAuth, TAG);
                removePending(lockMacForAuth);
                callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aAPI\u5ba2\u6237\u7aef\u672a\u6b63\u786e\u521d\u59cb\u5316\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                return;
            }
        }
        
        // A password from the permission is copied onto the device only if it is exactly six
        // digits or has length 16 or 32 with any characters. For example, "123456" is copied but
        // "12345a" is not, and the device keeps its current password. Without Bluetooth
        // permission, the code after this block asks the server for the secret through
        // ApiRequester and continues in UnlockSecretCallback.
        if (operation.bleAllowed) {
            // 有蓝牙权限：6位数字临时密码或16/32位密码直接设置到设备
            String password = (String) operation.password;
            if (password != null && (password.length() == 6 && ((String) operation.password).matches("^\\d{6}$")
                    || ((String) operation.password).length() == 16
                    || ((String) operation.password).length() == 32)) {
                device.setPassword((String) operation.password);
            }
            unlockViaBluetooth(device, callback);
            return;
        }
        // 否则调用API获取密码
        new ApiRequester(apiClient).submitTask(
            lockMacForAuth,
            userId,
            new UnlockSecretCallback(this, userId, device, callback, 3)
        );
    }
    
    /**
     * 通过网络开锁（API 下发指令，MQTT 返回结果）
     */
    public void unlockRemote(BluetoothDevice device, RemoteController controller, UnlockCallback callback,
            UnlockPermission operation) {
        device.getAddress();
        String controllerDeviceId = controller.deviceId;
        String lockMac = device.getAddress();

        // The context is needed later to read ANDROID_ID, so a null context ends the attempt here.
        if ((Context) this.context == null) {
            Log.e(TAG, "Context\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u6267\u884c\u8fdc\u7a0b\u5f00\u9501");
            removePending(lockMac);
            callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aContext\u672a\u521d\u59cb\u5316");
            return;
        }

        // 检查是否已登录
        String session = (String) SessionManager.getInstance().authToken;
        // A remote unlock requires a non-empty auth token. Unlike the Bluetooth path, there is no
        // device-id fallback for this check.
        if (session == null || session.isEmpty()) {
            removePending(lockMac);
            callback.onFailure("\u8bf7\u767b\u5f55\u540e\u518d\u8fdb\u884c\u8fdc\u7a0b\u5f00\u9501");
            return;
        }

        callback.onProgress("\u6b63\u5728\u53d1\u9001\u8fdc\u7a0b\u5f00\u9501\u6307\u4ee4...");

        // ---- 获取用户ID ----
        String userId = (String) SessionManager.getInstance().userId;
        // The user id used for the permission lookup falls back to ANDROID_ID, then to "guest".
        if (userId == null || userId.isEmpty()) {
            try {
                userId = Settings.Secure.getString(
                    ((Context) this.context).getContentResolver(),
                    Settings.Secure.ANDROID_ID);
                if (userId == null) userId = "guest";
            } catch (Exception e) {
                Log.e(TAG, "\u83b7\u53d6\u8bbe\u5907ID\u5931\u8d25", e);
                userId = "guest";
            }
        }

        // ---- 远程开锁权限检查 ----
        RemotePermission permission = RemoteControllerManager.getInstance().getPermission(controller.controllerId, userId);
        // For a shared lock, the permission record is checked only when an owner id is known,
        // differs from the user and a record exists. The owner, or a user with no record, goes
        // straight on to the remote request.
        if (device.isShared()) {
            String ownerId = device.getOwnerId();
            if (!userId.isEmpty() && ownerId != null && !ownerId.isEmpty() && !userId.equals(ownerId)
                    && permission != null) {
                // Expired permission on another user's shared lock fails at once. An inactive one
                // posts a BackgroundTask with mode 13 after 500 ms and returns, leaving the mark
                // for that task.
                if (permission.isExpired()) {
                    removePending(device.getAddress());
                    callback.onFailure("\u60a8\u7684\u6743\u9650\u5df2\u8fc7\u671f");
                    return;
                }
                if (!permission.active) {
                    // 没有远程开锁权限时改用本地蓝牙开锁
                    callback.onProgress(
                            "\u60a8\u6ca1\u6709\u8fdc\u7a0b\u5f00\u9501\u6743\u9650\uff0c\u5c1d\u8bd5\u672c\u5730\u84dd\u7259\u5f00\u9501...");
                    ((Handler) mainHandler).postDelayed(new BackgroundTask(this, device, callback, operation, 13), 500L);
                    return;
                }
            }
        } else if (permission != null) {
            if (permission.isExpired()) {
                removePending(device.getAddress());
                callback.onFailure("\u60a8\u7684\u6743\u9650\u5df2\u8fc7\u671f");
                return;
            }
            if (!permission.active) {
                removePending(device.getAddress());
                callback.onFailure("\u60a8\u6ca1\u6709\u8fdc\u7a0b\u5f00\u9501\u6743\u9650");
                return;
            }
        }

        String finalLockMac = lockMac == null ? device.getAddress() : lockMac;
        if (permission != null && !permission.active) {
            MainUiManager.throttle(TAG);
        }
        MainUiManager.throttle(TAG);

        // done and pl are also given to the timeout task and LoginService. The exception path
        // below reports only if it flips done from false to true while holding pl, so it cannot
        // report after another party already has.
        AtomicBoolean done       = new AtomicBoolean(false);
        final Object pl          = new Object();
        // One-element arrays let the timeout task and LoginService see values filled in later;
        // msgIdHolder stays null until a message id is stored in it.
        String[] macHolder       = {finalLockMac};
        String[] didHolder       = {null};
        String[] msgIdHolder     = {null};

        // ---- MQTT 状态检查并重连 ----
        MqttManager mqtt = MqttManager.getInstance();
        // Without an MQTT manager no reply can arrive, so the request is never sent.
        if (mqtt == null) {
            Log.e(TAG, "MQTT\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u6267\u884c\u8fdc\u7a0b\u5f00\u9501");
            removePending(finalLockMac);
            callback.onFailure("MQTT\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
            return;
        }
        try {
            if (mqtt.client != null && mqtt.config != null) {
                mqtt.isClientConnected();
                try { mqtt.client.isConnected(); } catch (Exception e) { /* ignore */ }
                String uri = mqtt.serverUri;
            }
        } catch (Exception mqttStatusEx) {
            Log.e(TAG, "\u83b7\u53d6MQTT\u8fde\u63a5\u72b6\u6001\u5931\u8d25", mqttStatusEx);
        }

        // If not connected, resetConnection is called and the calling thread sleeps one second
        // before a single recheck; a connection that takes longer counts as failed.
        if (!mqtt.isClientConnected()) {
            Log.w(TAG, "MQTT\u672a\u8fde\u63a5\uff0c\u5c1d\u8bd5\u5f3a\u5236\u91cd\u65b0\u8fde\u63a5");
            callback.onProgress("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5MQTT...");
            mqtt.resetConnection();
            // 等待重连
            try { Thread.sleep(1000L); } catch (InterruptedException e) { /* ignore */ }

            if (!mqtt.isClientConnected()) {
                Log.w(TAG,
                        "MQTT\u91cd\u65b0\u8fde\u63a5\u5931\u8d25\uff0c\u65e0\u6cd5\u53d1\u9001\u8fdc\u7a0b\u5f00\u9501\u6307\u4ee4");
                removePending(finalLockMac);
                callback.onFailure("MQTT\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
                return;
            }
            callback.onProgress("MQTT\u8fde\u63a5\u6210\u529f\uff0c\u6b63\u5728\u53d1\u9001\u8fdc\u7a0b\u5f00\u9501\u6307\u4ee4...");
        }

        // ---- deviceId 格式检查 ----
        String finalDeviceId = controller.deviceId;
        // The gateway's device id must carry the expected prefix; any other value, or null, ends
        // the attempt before a timeout is armed.
        if (finalDeviceId == null || !finalDeviceId.startsWith("YiLa_")) {
            Log.w(TAG, "deviceId\u683c\u5f0f\u4e0d\u6b63\u786e: " + finalDeviceId);
            removePending(finalLockMac);
            callback.onFailure("\u8bbe\u5907ID\u683c\u5f0f\u4e0d\u6b63\u786e");
            return;
        }

        // 临时 deviceId：先在在线的控制器中查找真实 deviceId，再在全部控制器中查找
        if (finalDeviceId.startsWith("YiLa_PENDING_")) {
            // A pending-prefixed id is replaced by the id of a real controller whose lock list
            // contains this MAC (getLockIndex >= 0). The first pass accepts only online
            // controllers; the second accepts any.
            Log.w(TAG,
                    "\u68c0\u6d4b\u5230\u4e34\u65f6deviceId\uff0c\u67e5\u627e\u771f\u5b9e\u7684deviceId: "
                    .concat(finalDeviceId));
            ArrayList<RemoteController> controllers = RemoteControllerManager.getInstance().getAllControllers();
            // For example, with a pending entry, an offline real controller B holding the lock and
            // an online real controller C holding it, the first pass picks C; without C, the
            // second pass picks B.
            for (RemoteController candidate : controllers) {
                String candidateId = candidate.deviceId;
                if (candidateId != null && candidateId.startsWith("YiLa_")
                        && !candidate.deviceId.startsWith("YiLa_PENDING_") && candidate.isOnline
                        && candidate.getLockIndex(device.getAddress()) >= 0) {
                    finalDeviceId = candidate.deviceId;
                    break;
                }
            }
            if (finalDeviceId.startsWith("YiLa_PENDING_")) {
                for (RemoteController candidate : controllers) {
                    String candidateId = candidate.deviceId;
                    if (candidateId != null && candidateId.startsWith("YiLa_")
                            && !candidate.deviceId.startsWith("YiLa_PENDING_")
                            && candidate.getLockIndex(device.getAddress()) >= 0) {
                        finalDeviceId = candidate.deviceId;
                        break;
                    }
                }
            }
            // No real controller lists this lock, so the attempt fails rather than sending to the
            // pending id.
            if (finalDeviceId.startsWith("YiLa_PENDING_")) {
                Log.w(TAG,
                        "\u672a\u627e\u5230\u771f\u5b9e\u7684deviceId\uff0cESP32\u53ef\u80fd\u5c1a\u672a\u8fde\u63a5\uff0c\u4f7f\u7528\u4e34\u65f6deviceId: "
                        .concat(finalDeviceId));
                removePending(finalLockMac);
                callback.onFailure("ESP32\u5c1a\u672a\u8fde\u63a5\uff0c\u8bf7\u7b49\u5f85\u8bbe\u5907\u4e0a\u7ebf");
                return;
            }
        }

        // 超时链
        String fDid = didHolder[0] = finalDeviceId;
        // Held in an array so LoginService can cancel the same timeout task that is posted below.
        Runnable[] finalChecker  = {null};
        // The retry count starts at zero and belongs to the timeout task, which shares it with the
        // holders above.
        final int[] retry        = {0};
        finalChecker[0] = new RemoteUnlockTimeoutTask(this, pl, done, msgIdHolder, retry, macHolder, didHolder, callback);
        // The timeout is 8,000 ms when the network is not cellular-only, including when that
        // cannot be determined, and 12,000 ms on cellular alone.
        int timeout = isNotCellularOnly() ? 8000 : 12000;
        ((Handler) mainHandler).postDelayed(finalChecker[0], timeout);
        isNotCellularOnly();

        // ---- 发起开锁请求 ----
        Exception error;
        try {
            // The timeout is already posted, so it is removed before this failure; otherwise it
            // would fire later and report a second result.
            ApiClient api = ApiClient.getInstance();
            if (api == null) {
                Runnable checker = finalChecker[0];
                if (checker != null) {
                    ((Handler) mainHandler).removeCallbacks(checker);
                }
                removePending(finalLockMac);
                callback.onFailure("API\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316");
                return;
            }
            LockApi lockApi = new LockApi();
            lockApi.client = api;
            // The request user id is recomputed with the same fallback chain as above, because
            // userId may have been changed from the session value earlier.
            String requestUserId = (String) SessionManager.getInstance().userId;
            if (requestUserId == null || requestUserId.isEmpty()) {
                try {
                    requestUserId = Settings.Secure.getString(((Context) this.context).getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (requestUserId == null) {
                        requestUserId = "guest";
                    }
                } catch (Exception e) {
                    requestUserId = "guest";
                }
            }
            // LoginService gets the same device id, MAC, lock, done flag, message-id holder and
            // timeout array, so the API result can finish the attempt and cancel the timer.
            LoginService apiCallback = new LoginService(this, fDid, finalLockMac, pl, done,
                    callback, msgIdHolder, finalChecker);
            // The request runs on a new thread and this method returns at once; the outcome then
            // arrives through LoginService or the timeout task.
            new Thread(new BackgroundTask2(lockApi, finalLockMac, fDid, requestUserId, apiCallback, 2)).start();
            return;
        } catch (Exception e) {
            error = e;
        }
        // Reached only when setting up or starting the request throws. The shared flag below
        // decides whether this path may still report.
        Log.e(TAG,
                LogUtil.builder("\u8c03\u7528unlock API\u5f02\u5e38(deviceId=", fDid, "): ")
                .append(error.getMessage()).toString());
        synchronized (pl) {
            // The cleanup runs in order: cancel the timer, drop any MQTT reply callback registered
            // under a message id, clear the mark, then report.
            if (done.compareAndSet(false, true)) {
                Runnable checker = finalChecker[0];
                if (checker != null) {
                    ((Handler) mainHandler).removeCallbacks(checker);
                }
                String msgId = msgIdHolder[0];
                if (msgId != null && !msgId.isEmpty()) {
                    try {
                        MqttManager.getInstance().removeUnlockCallback(msgIdHolder[0]);
                    } catch (Exception e) {
                        Log.e(TAG, "\u6e05\u7406MQTT\u54cd\u5e94\u56de\u8c03\u5931\u8d25", e);
                    }
                }
                removePending(finalLockMac);
                callback.onFailure("\u53d1\u9001\u5f00\u9501\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        }
    }
    
    /**
     * 开锁主方法
     * 1. 并发控制：同一门锁正在开锁时拒绝重复请求
     * 2. 门锁不在本地数据库时，在线则先从服务器同步设备列表，否则拒绝开锁
     * 3. 获取用户ID（未登录时使用设备ID）后校验权限并开锁
     */
    public void unlockDevice(BluetoothDevice device, UnlockCallback callback) {
        String userId = "guest";
        // The device must not be null; with a null MAC the duplicate guard and the local-store
        // check are skipped.
        String mac = device.getAddress();
        
        // 并发控制：检查是否已经在开锁中（防止重复点击）
        if (mac != null) {
            // The MAC is added here, so every later exit from this flow must end in removePending
            // or hand the attempt to a callback that continues it.
            Set unlocking = (Set) unlockingDevices;
            if (unlocking.contains(mac)) {
                Log.w(TAG,
                        "\u95e8\u9501 " + mac
                        + " \u6b63\u5728\u5f00\u9501\u4e2d\uff0c\u5ffd\u7565\u91cd\u590d\u8bf7\u6c42");
                // A duplicate request is refused without clearing the mark, because the mark
                // belongs to the attempt that is still running.
                callback.onFailure("\u8be5\u95e8\u9501\u6b63\u5728\u5f00\u9501\u4e2d\uff0c\u8bf7\u7a0d\u5019");
                return;
            }
            // 标记为开锁中
            unlocking.add(mac);
            device.getName();
        }
        
        try {
            // 验证设备是否存在于本地数据库
            Context context = (Context) this.context;
            if (context != null && mac != null) {
                DeviceManager deviceManager = DeviceManager.getInstance(context);
                // A lock missing from the local store is synced from the server only with a
                // validated network, a session where hasPhone is true and a non-empty user id;
                // otherwise the attempt is rejected below.
                if (deviceManager != null && !deviceManager.hasDevice(mac)) {
                    Log.w(TAG,
                            "\u3010\u5f00\u9501\u4fee\u590d\u3011\u95e8\u9501\u4e0d\u5b58\u5728\u4e8e\u672c\u5730\u6570\u636e\u5e93\uff0c\u5c1d\u8bd5\u4ece\u670d\u52a1\u5668\u540c\u6b65: "
                            .concat(mac));
                    
                    // 在线时同步设备列表，离线时直接拒绝开锁
                    if (isNetworkAvailable() && SessionManager.getInstance().hasPhone()) {
                        String sessionUserId = (String) SessionManager.getInstance().userId;
                        if (sessionUserId != null && !sessionUserId.isEmpty()) {
                            try {
                                // 尝试确保ApiClient已初始化
                                ApiClient apiClient = ApiClient.getInstance();
                                if (apiClient != null) {
                                    try {
                                        // ensureInitialized signals an uninitialised client with
                                        // IllegalStateException; init from the context is tried
                                        // once, and if it fails the list request is still made.
                                        apiClient.ensureInitialized();
                                    } catch (IllegalStateException e) {
                                        Log.w(TAG,
                                                "\u3010\u5f00\u9501\u4fee\u590d\u3011ApiClient\u672a\u521d\u59cb\u5316\uff0c\u5c1d\u8bd5\u521d\u59cb\u5316: "
                                                + e.getMessage());
                                        try {
                                            Context appContext = (Context) this.context;
                                            if (appContext != null) {
                                                apiClient.init(appContext);
                                            } else {
                                                Log.e(TAG,
                                                        "\u3010\u5f00\u9501\u4fee\u590d\u3011Context\u4e3anull\uff0c\u65e0\u6cd5\u521d\u59cb\u5316ApiClient");
                                            }
                                        } catch (Exception initErr) {
                                            Log.e(TAG,
                                                    "\u3010\u5f00\u9501\u4fee\u590d\u3011ApiClient\u521d\u59cb\u5316\u5931\u8d25",
                                                    initErr);
                                        }
                                    }
                                }
                                // The request returns at once with the mark still set;
                                // DiagnosticContext (mode 8) receives the MAC, DeviceManager,
                                // device, user id and callback to continue or end the attempt.
                                if (apiClient != null) {
                                    // 同步完成后在回调中继续开锁流程
                                    new LockApi(apiClient).getLockList(sessionUserId, new DiagnosticContext(this,
                                            mac, deviceManager, device, sessionUserId, callback, 8));
                                    return;
                                }
                                // Only a null ApiClient reaches this point; the code then falls
                                // through to the rejection below.
                                Log.w(TAG,
                                        "\u3010\u5f00\u9501\u4fee\u590d\u3011API\u5ba2\u6237\u7aef\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u540c\u6b65\u8bbe\u5907");
                            } catch (Exception e) {
                                Log.e(TAG,
                                        "\u3010\u5f00\u9501\u4fee\u590d\u3011\u540c\u6b65\u8bbe\u5907\u5217\u8868\u5f02\u5e38",
                                        e);
                            }
                        }
                    }
                    
                    // 离线或无法同步时，直接拒绝
                    Log.w(TAG,
                            "\u3010\u5f00\u9501\u4fee\u590d\u3011\u65e0\u6cd5\u540c\u6b65\u8bbe\u5907\u5217\u8868\uff08\u7f51\u7edc\u4e0d\u53ef\u7528\u6216\u7528\u6237\u672a\u767b\u5f55\uff09\uff0c\u62d2\u7edd\u5f00\u9501: "
                            .concat(mac));
                    // Offline, not logged in, no user id or a failed sync all end here with the
                    // mark cleared.
                    removePending(mac);
                    callback.onFailure("\u8bbe\u5907\u4fe1\u606f\u672a\u540c\u6b65\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u6216\u5237\u65b0\u8bbe\u5907\u5217\u8868\u540e\u91cd\u8bd5");
                    return;
                }
            }
            
            // The local-store check is skipped when context is null, so this check catches that
            // case before any permission work.
            if ((Context) this.context == null) {
                Log.e(TAG, "Context\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u5f00\u9501");
                removePending(mac);
                callback.onFailure("\u7cfb\u7edf\u9519\u8bef\uff1aContext\u672a\u521d\u59cb\u5316");
                return;
            }
            
            if (device.getName() != null) {
                device.getName();
            }
            device.getAddress();
            device.isShared();
            device.getOwnerId();
            
            // 获取用户ID
            String sessionUserId;
            // A failure to read the session is logged and treated like a missing user id, so the
            // device-id fallback still applies.
            try {
                sessionUserId = (String) SessionManager.getInstance().userId;
            } catch (Exception e) {
                Log.e(TAG, "\u83b7\u53d6\u7528\u6237ID\u5931\u8d25", e);
                sessionUserId = null;
            }
            
            if (sessionUserId == null || sessionUserId.isEmpty()) {
                try {
                    sessionUserId = Settings.Secure.getString(
                        ((Context) this.context).getContentResolver(), 
                        Settings.Secure.ANDROID_ID
                    );
                    if (sessionUserId != null) {
                        userId = sessionUserId;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u83b7\u53d6\u8bbe\u5907ID\u5931\u8d25", e);
                }
            } else {
                userId = sessionUserId;
            }
            
            device.getName();
            device.isShared();
            device.getOwnerId();
            isNetworkAvailable();
            System.currentTimeMillis();
            
            // From here the permission step owns the attempt and clears the mark on its own
            // failures.
            checkPermissionAndUnlock(device, userId, callback);
            
        } catch (Exception e) {
            // Any unexpected exception clears the mark and reports a generic failure, so the lock
            // is not left blocked.
            Log.e(TAG, "\u5f00\u9501\u8fc7\u7a0b\u53d1\u751f\u5f02\u5e38", e);
            removePending(mac);
            callback.onFailure("\u5f00\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

}
