/*
 * Uploads local locks and gateways to the server and checks the local lists against the server's
 * lists. init must run first: it keeps the application context and builds the AppPrefs,
 * DeviceStore, DeviceApi and LockApi objects from ApiClient, and checkDevices, checkLocks,
 * syncDeviceAsync and syncLock log or return early while the API they need is still null. The
 * check methods gather the local list and pass it, together with this manager, to an
 * ActivityHolder callback for the server list request. Uploads run either on new threads or
 * through LockApi calls that take response callbacks. Permission sync is handed off to
 * PermissionShareManager.
 */
package app.lock.sync;

import app.api.ApiClient;
import app.api.ApiTask;
import app.api.DeviceApi;
import app.api.LockApi;
import app.activity.ActivityHolder;
import app.activity.ButtonClickListener;
import app.ble.tasks.TaskRunnable;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.lock.callback.DeviceManager;
import app.memory.AppPrefs;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.PermissionShareManager;
import app.permission.share.SyncCallback;
import app.storage.DeviceListManager;
import app.sync.ConnectRequest;
import session.SessionManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.model.DeviceState;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备后台同步服务
 */
public final class DeviceSyncManager {
    /**
     * The singleton gets a Context, AppPrefs, DeviceStore, DeviceApi and LockApi from init.
     */
    public static DeviceSyncManager instance;
    public final int kind;
    /**
     * These fields are typed as Object and cast where they are used: context to Context, lockApi
     * to LockApi, deviceApi to DeviceApi, deviceStore to DeviceStore and deviceCache to AppPrefs.
     * The four API objects stay null until init finds an ApiClient.
     */
    public Object context;
    public Object lockApi;
    public Object deviceApi;
    public Object deviceStore;
    /**
     * syncGateways uploads through this AppPrefs's own deviceApi, and uses the deviceApi field
     * only when this is null.
     */
    public Object deviceCache; // 设备缓存
    public boolean serializeNulls;
    public volatile boolean isSyncing; // 同步进行中（登录时置位，同步线程结束时清除）

    /**
     * 获取服务单例
     */
    public static synchronized DeviceSyncManager getInstance() {
        // The method is synchronized, so concurrent first calls through it create only one
        // instance.
        if (instance == null) {
            DeviceSyncManager manager = new DeviceSyncManager(0);
            manager.serializeNulls = false;
            instance = manager;
        }
        return instance;
    }

    public DeviceSyncManager(int kind) {
        this.kind = kind;
    }

    /**
     * 初始化服务
     * 
     * @param context 应用上下文
     */
    public void init(Context context) {
        // The application context is kept instead of the caller's context, so the long-lived
        // singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        ApiClient apiClient = ApiClient.getInstance();
        // If ApiClient.getInstance returns null, all four API objects stay null. checkDevices,
        // checkLocks, syncDeviceAsync and syncLock then return early through their null checks.
        if (apiClient != null) {
            this.deviceCache = new AppPrefs(context, apiClient);
            this.deviceStore = new DeviceStore(context, apiClient);
            this.deviceApi = new DeviceApi(apiClient);
            this.lockApi = new LockApi(apiClient);
        }
    }

    /**
     * 检查并同步网关列表
     */
    public void checkDevices(String userId) {
        // deviceApi is null before init runs, or when init found no ApiClient.
        if (deviceApi == null) {
            Log.w("DeviceSyncService", "DeviceApi未初始化，跳过网关同步检查");
            return;
        }

        try {
            // 获取所有网关（新的遥控器管理）
            RemoteControllerManager gatewayManager = RemoteControllerManager.getInstance();
            // This line is reached only after init has set deviceApi, so the context passed here
            // is already set.
            if (!gatewayManager.isInitialized()) {
                gatewayManager.init((Context) context);
            }
            java.util.ArrayList<RemoteController> allGateways = gatewayManager.getAllControllers();

            // With no local gateways there is nothing to check, so no server request is sent.
            // Otherwise the local list and the manager go to the ActivityHolder callback (code 6)
            // that handles the server reply.
            if (allGateways.isEmpty()) {
                return;
            }

            // 获取服务器现有的网关列表（使用userId）
            ((DeviceApi) deviceApi).requestDeviceList(userId, true,
                    new ActivityHolder(this, allGateways, gatewayManager, 6));
        } catch (Exception e) {
            // Failures while setting up the manager or sending the request are logged and
            // swallowed. The asynchronous reply is handled by the callback, not here.
            Log.e("DeviceSyncService", "同步检查过程出错", e);
        }
    }

    /**
     * 检查并同步门锁列表
     */
    public void checkLocks(String userId) {
        if (lockApi == null) {
            Log.w("DeviceSyncService", "LockApi未初始化，跳过同步检查");
            return;
        }

        try {
            // 获取所有门锁
            List locks = DeviceManager.getInstance((Context) context).getDevices();
            // With no local locks there is no request. Otherwise the local list and the userId go
            // to the ActivityHolder callback (code 5) for getLockList.
            if (locks.isEmpty()) {
                return;
            }

            ((LockApi) lockApi).getLockList(userId, new ActivityHolder(this, locks, userId, 5));
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步检查异常", e);
        }
    }

    /**
     * 同步单个设备到服务器（新增或编辑时调用）
     * 
     * @param device 设备实体
     */
    public void syncDeviceAsync(BluetoothDevice device) {
        // Devices without an address are ignored.
        if (device == null || TextUtils.isEmpty(device.getAddress())) {
            return;
        }
        String currentUserId = (String) SessionManager.getInstance().userId;
        // The upload needs a logged-in user id and a phone on the session. Without them the method
        // returns silently.
        if (TextUtils.isEmpty(currentUserId) || !SessionManager.getInstance().hasPhone()) {
            return;
        }
        if (deviceApi == null) {
            return;
        }
        // The upload runs on a new thread through TaskRunnable code 8, so the method returns at
        // once and reports no result to the caller.
        new Thread(new TaskRunnable(this, 8, device)).start();
    }


    /**
     * 同步网关到服务器（发送/提交接口）
     * 注意：不检查设备是否已存在，直接提交同步
     * 
     * @param myUserId 用户ID
     */
    public void syncGateways(String myUserId) {
        try {
            // 获取所有网关（新的遥控器管理）
            RemoteControllerManager gatewayManager = RemoteControllerManager.getInstance();
            if (!gatewayManager.isInitialized()) {
                gatewayManager.init((Context) context);
            }
            java.util.ArrayList<RemoteController> allGateways = gatewayManager.getAllControllers();

            if (allGateways.isEmpty()) {
                return;
            }

            // Each controller that is null, has an empty deviceId, or whose id carries the pending
            // prefix is skipped. Every other controller is uploaded without first checking the
            // server.
            for (RemoteController controller : allGateways) {
                if (controller == null || TextUtils.isEmpty(controller.deviceId)) {
                    continue;
                }

                // 跳过待定的网关
                if (controller.deviceId.startsWith("YiLa_PENDING_")) {
                    continue;
                }

                // This inner try lets a failure for one controller be logged while the loop moves
                // on to the next controller.
                try {
                    // 直接同步网关到服务器
                    AppPrefs prefs = (AppPrefs) deviceCache;
                    // The upload goes through the DeviceApi held by deviceCache with a
                    // ConnectRequest callback. Only when deviceCache is null does it use the
                    // deviceApi field with a ButtonClickListener.
                    if (prefs != null) {
                        // 通过设备缓存中的DeviceApi提交
                        ConnectRequest callback = new ConnectRequest(prefs, 2, new DeviceStore(7, controller));
                        DeviceApi cachedApi = (DeviceApi) prefs.deviceApi;
                        // Each gateway gets its own thread, which passes the id, the name, a null
                        // third value, the user id, the callback and 0.
                        new Thread(new ApiTask(
                                cachedApi,
                                controller.deviceId,
                                controller.deviceName,
                                null,
                                myUserId,
                                callback,
                                0)).start();
                    } else {
                        // 回退到直接调用DeviceApi
                        new Thread(new ApiTask(
                                (DeviceApi) deviceApi,
                                controller.deviceId,
                                controller.deviceName,
                                null,
                                myUserId,
                                new ButtonClickListener(7, controller),
                                0)).start();
                    }

                    // This pauses the calling thread for 100 ms after each thread start, so five
                    // gateways hold the caller for at least 500 ms. An interrupt lands in the
                    // catch below and is logged as a per-gateway error.
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.e("DeviceSyncService", "同步网关异常: " + controller.deviceId, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步网关列表异常", e);
        }
    }

    /**
     * 同步单个门锁到服务器（设备添加/编辑接口）
     * 
     * @param device 设备实体
     * @param userId 用户ID
     */
    public void syncLock(final BluetoothDevice device, String userId) {
        try {
            if (TextUtils.isEmpty(device.getAddress())) {
                return;
            }

            if (lockApi == null) {
                Log.w("DeviceSyncService", "LockApi未初始化，无法同步门锁");
                return;
            }

            // Only an exactly six-digit password is uploaded: "123456" passes, while "12345" or a
            // 32-character value is only logged. The log shows the password's length and kind,
            // never the password itself.
            String lockPassword = device.getPassword();

            // 检查该设备是否在已删除列表中（如果已删除，可能是旧密码，不同步）
            boolean isDeleted = false;
            // If the deleted-list lookup throws, isDeleted stays false and the upload goes ahead.
            try {
                DeviceManager deviceManager = DeviceManager.getInstance(null);
                if (deviceManager != null) {
                    isDeleted = deviceManager.isInDeletedList(device.getAddress());
                }
            } catch (Exception e) {
                Log.w("DeviceSyncService", "检查设备是否被删除过失败", e);
            }

            // 验证密码是否为有效的6位数字密码
            if (lockPassword == null || lockPassword.length() != 6 || !lockPassword.matches("^[0-9]{6}$")) {
                // 密码不是6位数字，不同步
                Log.w("DeviceSyncService", 
                        "门锁密码格式不正确，无法同步: " + device.getAddress() +
                        " (密码长度: " + (lockPassword != null ? lockPassword.length() : 0) + 
                        ", 密码类型: " + (lockPassword != null ? (lockPassword.matches("^[0-9]{6}$") ? "6位数字" : 
                                (lockPassword.length() == 32 ? "MD5格式" : "其他格式")) : "null") + ")");
            } else if (isDeleted) {
                // 设备之前被删除过，可能是旧密码，不同步
                Log.e("DeviceSyncService", "❌ 设备之前被删除过，可能是旧密码: " + device.getAddress() + "。拒绝同步，要求用户重新输入密码。");
            } else {
                // 密码有效且设备未被删除过，执行同步
                String lockName = device.getName();
                // A missing name is sent as the default lock name.
                if (lockName == null) {
                    lockName = "门锁";
                }

                // The battery value is sent only when the stored state reports 1 to 5; for example
                // 0 or 7 is sent as null. If the lookup fails, it is logged and battery stays
                // null.
                Integer battery = null;
                try {
                    DeviceState state = DeviceListManager.getInstance()
                            .findDevice(device.getAddress());
                    if (state != null) {
                        int batteryValue = state.getBattery();
                        if (batteryValue >= 1 && batteryValue <= 5) {
                            battery = Integer.valueOf(batteryValue);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DeviceSyncService", "获取电量信息失败: lockMac=" + device.getAddress(), e);
                }

                // Both branches send the same fields. The DeviceStore branch calls its target
                // LockApi with nested ResponseHandler callbacks (8 wrapping 9). The fallback uses
                // lockApi with MultiCallback code 7.
                DeviceStore store = (DeviceStore) deviceStore;
                if (store != null) {
                    ((LockApi) store.target).createOrUpdateLock(
                            device.getAddress(),
                            lockName,
                            lockPassword,
                            device.getAttribute(),
                            device.getOpenTime(),
                            device.getWaitTime(),
                            device.getCloseTime(),
                            userId,
                            battery,
                            new ResponseHandler(
                                    8,
                                    new ResponseHandler(9, device)));
                } else {
                    // 回退到直接调用LockApi
                    ((LockApi) lockApi).createOrUpdateLock(
                            device.getAddress(),
                            device.getName() != null ? device.getName() : "门锁",
                            lockPassword,
                            device.getAttribute(),
                            device.getOpenTime(),
                            device.getWaitTime(),
                            device.getCloseTime(),
                            userId,
                            battery,
                            new MultiCallback(7, device));
                }
            }
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步门锁异常: " + device.getAddress(), e);
        }
    }

    /**
     * 服务器已删除门锁后，在本地删除（不再同步到服务器）
     */
    public void removeLock(String lockMac) {
        // The stored application context is passed here, and it is null until init has run.
        DeviceManager.getInstance((Context) context).removeDevice(lockMac, null, false, "server_deleted");
    }

    /**
     * 同步分享给当前用户的门锁/网关权限（已在同步时跳过）
     */
    public void syncPermissions(String userId) {
        PermissionShareManager shareManager = PermissionShareManager.getInstance();
        // If a permission sync is already running, this returns without starting another or
        // reporting anything. Otherwise the share manager is re-initialized with the given user on
        // each call.
        if (shareManager.syncing) {
            return;
        }
        shareManager.init((Context) context, userId);
        // The results are only logged: onCommand receives an error text and onStatus receives a
        // count.
        shareManager.syncPermissions(new SyncCallback() {
            @Override
            public void onCommand(String error) {
                Log.w("DeviceSyncService", "权限同步失败: " + error);
            }

            @Override
            public void onStatus(int count) {
                Log.i("DeviceSyncService", "权限同步完成: " + count);
            }
        });
    }

    /**
     * 核对本地门锁和网关记录：服务器已删除的在本地删除
     */
    public void syncRecords(String userId) {
        // Locks are checked before gateways, but both only send asynchronous requests, so their
        // replies can arrive in either order.
        checkLocks(userId);
        checkDevices(userId);
    }
}
