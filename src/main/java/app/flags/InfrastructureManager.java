/*
 * Initializes the app's infrastructure services once: error logging, a device compatibility check,
 * and optional crash handling, memory management and diagnostics, each chosen by a FlagHolder
 * flag. It also decides how door locks are synced from their permission flags, using a shared set
 * of upper-cased lock MACs that every sync method reads or fills, locked by synchronizing on the
 * set itself. Own locks take their permissions from view-model state, while locks shared by others
 * are fetched from the server, with parseLockPermission turning the JSON reply into a
 * GatewayPermission. Each sync path ends in syncViaBluetooth, which marks the MAC and starts a BLE
 * scan, and processLocks then reports online or offline status for marked MACs.
 */
package app.flags;

import app.util.LogUtil;

import app.api.ApiClient;
import app.api.LockApi;

import app.activity.ButtonClickListener;
import app.activity.CompatibilityReport;
import app.activity.DeviceCompatibilityManager;
import app.activity.MemoryManager;
import app.activity.PermissionCallback;

import app.bluetooth.BleConnectionState;

import app.crash.CrashHandler;
import app.crash.ErrorLogger;

import app.device2.DeviceRepositoryViewModel;

import app.diagnostics.DiagnosticManager;

import app.lock.BleScanner;

import app.lock.callback.DeviceManager;
import app.lock.callback.ToastHelper;

import app.lock.sync.GatewayPermission;
import app.lock.sync.LockShareInfo;

import app.memory.AppPrefs;

import app.storage.DeviceListManager;

import android.content.Context;
import android.util.Log;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础设施管理类
 * 负责监控和管理应用程序的基础设施组件
 */
public final class InfrastructureManager {
    /**
     * Every field is typed Object and cast at each use, so whoever fills a field must store the
     * type that the called method casts it to; any other type fails with ClassCastException at
     * that cast.
     */
    public Object lockManager;
    public Object owner;
    public Object compatibilityChecker;
    public Object metrics;
    public Object macSet;
    public Object syncTask;
    public Object bluetoothChecker;

    public static InfrastructureManager instance;

    /**
     * 初始化基础设施
     * @param features 可选功能标志
     */
    public void initialize(FlagHolder features) {
        // initialize needs lockManager to hold a Context, bluetoothChecker to hold an
        // AtomicBoolean, and features to be non-null.
        Context app = (Context) lockManager;
        AtomicBoolean initialized = (AtomicBoolean) bluetoothChecker;

        // compareAndSet lets exactly one caller pass, even with concurrent calls; any later call
        // logs a warning and returns without touching the services.
        if (!initialized.compareAndSet(false, true)) {
            Log.w("InfrastructureManager", "基础设施已经初始化，跳过重复初始化");
            return;
        }

        // The start time is used only for the duration sent to diagnostics in step 9.
        long startTime = System.currentTimeMillis();

        try {
            // 1. 初始化ErrorLogger
            try {
                // ErrorLogger is created first so that the outer catch can record failures from
                // every later step; each inner catch logs and rethrows into that outer catch.
                owner = ErrorLogger.getInstance(app);
            } catch (Exception e) {
                Log.e("InfrastructureManager", "ErrorLogger初始化失败", e);
                throw e;
            }

            // The compatibility manager must be assigned before checkDeviceCompatibility runs,
            // because that method reads it from this field.
            try {
                // 2. 初始化设备兼容性检测器
                compatibilityChecker = DeviceCompatibilityManager.getInstance(app);
            } catch (Exception e) {
                Log.e("InfrastructureManager", "DeviceCompatibilityManager初始化失败", e);
                throw e;
            }
            // 3. 检查设备兼容性
            checkDeviceCompatibility();

            // 4. 初始化CrashHandler
            if (features.isCrashLoggerEnabled) {
                // The callback is set before the handler is registered, so it is already in place
                // when the first uncaught exception reaches the handler; registering replaces any
                // earlier default handler.
                try {
                    syncTask = CrashHandler.getInstance(app);
                    ((CrashHandler) syncTask).callback = new ButtonClickListener(
                            3, this);
                    Thread.setDefaultUncaughtExceptionHandler((CrashHandler) syncTask);
                } catch (Exception e) {
                    Log.e("InfrastructureManager", "CrashHandler初始化失败", e);
                    throw e;
                }
            }

            // 5. 初始化内存管理
            if (features.isMemoryManagementEnabled) {
                // Monitoring starts only when both isMemoryManagementEnabled and
                // isDeviceFeatureEnabled are set; with memory management alone the manager exists
                // but is idle.
                try {
                    macSet = MemoryManager.getInstance(app);
                    ((MemoryManager) macSet).listener = new AppPrefs(
                            4, this);
                } catch (Exception e) {
                    Log.e("InfrastructureManager", "MemoryManager初始化失败", e);
                    throw e;
                }
                
                // 6. 启动自动内存管理（如果启用）
                if (features.isDeviceFeatureEnabled) {
                    ((MemoryManager) macSet).startMonitoring();
                }
            }

            // 7. 初始化DiagnosticManager（如果需要）
            if (features.isDiagnosticEnabled) {
                // Step 9 reports only when metrics is non-null; if this flag is off and nothing
                // else set metrics, no timing event is sent.
                try {
                    metrics = DiagnosticManager.getInstance(app);
                } catch (Exception e) {
                    Log.e("InfrastructureManager", "DiagnosticManager初始化失败", e);
                    throw e;
                }
            }

            // 8. 记录初始化时间
            long initTime = System.currentTimeMillis();
            new Date(startTime).toString();

            // 9. 上报性能数据
            if (metrics != null) {
                ((DiagnosticManager) metrics).recordEvent(
                        initTime - startTime,
                        "infrastructure_initialized"
                );
            }

        } catch (Exception e) {
            // The flag is reset so that a later call can retry. Example: if
            // MemoryManager.getInstance throws, owner is already set, so the message is written at
            // level 7, initialized returns to false, and the caller gets a RuntimeException that
            // wraps the cause.
            Log.e("InfrastructureManager", "基础设施初始化失败", e);
            initialized.set(false);

            if (owner != null) {
                ((ErrorLogger) owner).log(7,
                        "基础设施初始化失败: " + e.getMessage());
            }

            throw new RuntimeException("基础设施初始化失败", e);
        }
    }

    /**
     * 检查设备兼容性
     */
    public void checkDeviceCompatibility() {
        // Any exception here, including one from a null checker or logger, is caught and only
        // logged, so a failed check never aborts initialize. When the device is incompatible, each
        // severe issue is written to the error log at level 7.
        try {
            CompatibilityReport report = ((DeviceCompatibilityManager) compatibilityChecker).buildReport();
            boolean isCompatible = report.compatible;
            List<String> issues = report.severeIssues;

            if (!isCompatible) {
                Log.w("InfrastructureManager", "设备兼容性检查失败: " + issues);

                // 记录严重问题到错误日志
                for (String issue : issues) {
                    ((ErrorLogger) owner).log(7,
                            "设备兼容性问题: " + issue);
                }
            }
        } catch (Exception e) {
            Log.e("InfrastructureManager", "设备兼容性检查失败", e);
        }
    }

    /**
     * 执行内存清理
     */
    public void cleanMemory() {
        // macSet is read as a MemoryManager here. A null value means memory management was never
        // set up, so the cleanup is skipped with a warning, and errors from cleanup are swallowed.
        try {
            MemoryManager memManager = (MemoryManager) macSet;
            if (memManager != null) {
                (memManager).cleanup();
            } else {
                Log.w("InfrastructureManager", "内存管理器未初始化，无法执行清理");
            }
        } catch (Exception e) {
            Log.e("InfrastructureManager", "执行内存清理失败", e);
        }
    }

    // ==================== 门锁状态同步功能 ====================

    /**
     * 根据权限同步门锁状态
     */
    public static void syncLockStatus(InfrastructureManager manager, String lockMac, GatewayPermission gwPerm) {
        // There are four cases. With both permissions, the MAC is marked, scanning is started, and
        // the lock goes through syncWithoutGateway to Bluetooth. With remote only, nothing more
        // happens. With BLE only, the lock is marked, scanned and synced via Bluetooth. With
        // neither, a log line is written. gwPerm must be non-null.
        boolean hasRemotePermission = gwPerm.remotePermission;
        // The upper-cased MAC is the key in the shared set, and markSynced ignores a null. The raw
        // lockMac is passed on because the sync methods upper-case it themselves.
        String upperLockMac = lockMac != null ? lockMac.toUpperCase() : null;
        boolean hasBlePermission = gwPerm.blePermission;
        String lockRelatedGatewayId = gwPerm.gatewayId;

        if (hasRemotePermission && hasBlePermission) {
            manager.markSynced(upperLockMac);
            // A scan is started only if the scanner exists, is not already scanning, and Bluetooth
            // reports enabled.
            if (((BleScanner) manager.syncTask) != null && !((BleScanner) manager.syncTask).scanning) {
                if (((BleConnectionState) manager.bluetoothChecker) != null && ((BleConnectionState) manager.bluetoothChecker).isEnabled()) {
                    ((BleScanner) manager.syncTask).startScan();
                }
            }
            manager.syncWithoutGateway(lockMac, lockRelatedGatewayId);
        } else if (hasRemotePermission) {
            // For remote-only permission with a known gateway, this method returns without
            // syncing; a missing or empty gateway id only produces a log line.
            if (lockRelatedGatewayId != null && !lockRelatedGatewayId.isEmpty()) {
                return;
            }
            LogUtil.log("未找到关联网关，无法远程同步: lockMac=", lockMac, "LockStatusSyncManager");
        } else if (hasBlePermission) {
            manager.markSynced(upperLockMac);
            if (((BleScanner) manager.syncTask) != null && !((BleScanner) manager.syncTask).scanning) {
                if (((BleConnectionState) manager.bluetoothChecker) != null && ((BleConnectionState) manager.bluetoothChecker).isEnabled()) {
                    ((BleScanner) manager.syncTask).startScan();
                }
            }
            manager.syncViaBluetooth(lockMac);
        } else {
            LogUtil.log("被分享用户没有任何权限，不进行同步: lockMac=", lockMac, "LockStatusSyncManager");
        }
    }

    /**
     * 通过蓝牙同步门锁状态
     */
    public void syncViaBluetooth(String lockMac) {
        // With Bluetooth missing or off, nothing is recorded: the MAC is not added to the set and
        // no scan starts.
        if (((BleConnectionState) bluetoothChecker) == null || !((BleConnectionState) bluetoothChecker).isEnabled()) {
            LogUtil.log("蓝牙不可用，无法蓝牙同步: lockMac=", lockMac, "LockStatusSyncManager");
            return;
        }

        String lockMacUpper = lockMac != null ? lockMac.toUpperCase() : null;
        if (lockMacUpper != null) {
            // The lock is held because updateSharedPermissions replaces the set's contents and
            // processLocks iterates over it.
            synchronized (((HashSet<String>) macSet)) {
                if (!((HashSet<String>) macSet).contains(lockMacUpper)) {
                    ((HashSet<String>) macSet).add(lockMacUpper);
                }
            }
        }

        if (((BleScanner) syncTask) != null && !((BleScanner) syncTask).scanning) {
            ((BleScanner) syncTask).startScan();
        }

        if (((BleScanner) syncTask) != null) {
            // The scanner's connectedAddresses receives a key built by LogUtil.concat from the raw
            // MAC and the "_ble_sync" suffix, not the bare upper-cased MAC.
            String mac = LogUtil.concat(lockMac, "_ble_sync");
            if (mac != null) {
                ((BleScanner) syncTask).connectedAddresses.add(mac);
            }
        }
    }

    /**
     * 更新本地数据库中的权限和网关信息
     */
    public void updateLocalDevice(String lockMac, boolean hasRemotePermission, boolean hasBlePermission, String gatewayId) {
        // compatibilityChecker is read as a DeviceManager here. Unknown devices are ignored, and a
        // null gatewayId keeps the stored gateway. The device is written only when a field
        // changed. Example: stored remote=true, ble=false, called with (true, true, null), only
        // BLE changes and one updateDevice call is made.
        if (compatibilityChecker != null) {
            try {
                BluetoothDevice device = ((DeviceManager) compatibilityChecker).getDevice(lockMac);
                if (device != null) {
                    boolean updated = false;
                    if (device.isRemoteEnabled() != hasRemotePermission) {
                        device.setRemoteEnabled(hasRemotePermission);
                        updated = true;
                    }
                    if (device.isBleEnabled() != hasBlePermission) {
                        device.setBleEnabled(hasBlePermission);
                        updated = true;
                    }
                    if (gatewayId != null && !gatewayId.equals(device.getGatewayId())) {
                        device.setGatewayId(gatewayId);
                        updated = true;
                    }
                    if (updated) {
                        ((DeviceManager) compatibilityChecker).updateDevice(device);
                    }
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, so callers go on as if the update
                // succeeded.
                Log.e("LockStatusSyncManager", "更新本地数据库失败: lockMac=".concat(lockMac), e);
            }
        }
    }

    /**
     * 查询门锁远程和蓝牙开关权限
     */
    public void syncDevicePermissions(ArrayList devicesList, String currentOwnerId, String currentUserId, HashMap deviceMap, Object gatewayMap) {
        // Own locks use view-model state, and their sync runs synchronously in this loop. Locks
        // shared by others go to the server, and their result arrives later through
        // PermissionCallback. metrics must hold an ApiClient for that server path.
        for (Object obj : devicesList) {
            BluetoothDevice device = (BluetoothDevice) obj;
            String lockMac = device.getAddress();
            if (lockMac == null) continue;
            String upperLockMac = lockMac != null ? lockMac.toUpperCase() : null;
            // Example: shared, owner "u1", current owner "u2" gives true; the same lock with owner
            // "u2" is treated as the user's own lock.
            boolean isSharedByOthers = device.isShared() && (device.getOwnerId() == null || !device.getOwnerId().equals(currentOwnerId));
            LockShareInfo gwPerm;

            if (!isSharedByOthers) {
                if (((DeviceRepositoryViewModel) lockManager) != null && upperLockMac != null) {
                    boolean hasRemotePermission = false;
                    String lockRelatedGatewayId = null;
                    Boolean remoteEnabled = null;
                    // remoteStates is keyed by upper-cased MAC; a missing map, a missing entry or
                    // a null value all count as no remote permission.
                    if (((DeviceRepositoryViewModel) lockManager).remoteStates.getValue() != null) {
                        remoteEnabled = ((Map<String, Boolean>) ((DeviceRepositoryViewModel) lockManager).remoteStates.getValue()).get(upperLockMac);
                    }
                    hasRemotePermission = Boolean.TRUE.equals(remoteEnabled);
                    // The gateway id is looked up only when remote permission is granted, so
                    // BLE-only locks carry a null gateway.
                    if (hasRemotePermission) {
                        Map<String, String> typeMap = (Map<String, String>) ((DeviceRepositoryViewModel) lockManager).typeMap.getValue();
                        if (typeMap != null) {
                            lockRelatedGatewayId = typeMap.get(upperLockMac);
                        }
                    }
                    gwPerm = new LockShareInfo(lockRelatedGatewayId, hasRemotePermission);
                } else {
                    // Without a view model the lock falls back to no remote permission and no
                    // gateway, which sends it down the Bluetooth path below.
                    gwPerm = new LockShareInfo(null, false);
                }
            } else {
                // 被分享用户：查询服务器权限
                ApiClient apiClient = (ApiClient) metrics;
                if (apiClient != null) {
                    LockApi lockApi = new LockApi(apiClient);
                    // getLockDetail is asynchronous; the callback gets the device and both maps to
                    // finish this lock's sync, while the loop moves on at once.
                    lockApi.getLockDetail(lockMac, currentUserId, new PermissionCallback(this, currentUserId, lockMac, device, deviceMap, gatewayMap));
                    continue;
                } else {
                    LogUtil.log("API客户端未初始化，无法查询权限，不进行同步: lockMac=", lockMac, "LockStatusSyncManager");
                    continue;
                }
            }
            String lockMacUpperFinal = lockMac != null ? lockMac.toUpperCase() : null;
            boolean hasRemotePermission = gwPerm.remoteEnabled;
            String lockRelatedGatewayId = gwPerm.gatewayId;
            // Both branches end in syncViaBluetooth: remote permission only adds a log line when
            // the gateway id is empty.
            if (hasRemotePermission) {
                syncWithoutGateway(lockMac, lockRelatedGatewayId);
            } else if (!hasRemotePermission) {
                syncViaBluetooth(lockMac);
            } else if (lockRelatedGatewayId == null || lockRelatedGatewayId.isEmpty()) {
                LogUtil.log("未找到关联网关，无法远程同步: lockMac=", lockMac, "LockStatusSyncManager");
            }
        }
    }

    /**
     * 网关为空时记录日志，然后进行蓝牙同步
     */
    public void syncWithoutGateway(String lockMac, String gatewayId) {
        // The gateway id is used only to decide whether to log; the lock is always synced over
        // Bluetooth afterwards.
        if (gatewayId == null || gatewayId.isEmpty()) {
            if (gatewayId == null || gatewayId.isEmpty()) {
                LogUtil.log("⚠ gatewayId为空，跳过远程同步: lockMac=", lockMac, "LockStatusSyncManager");
            }
        }
        syncViaBluetooth(lockMac);
    }

    /**
     * 根据本地权限信息更新待同步的门锁集合
     */
    public void updateSharedPermissions(ArrayList visibleDevices, String currentOwnerId) {
        // The shared set is rebuilt from the visible devices. A local nameMap entry decides remote
        // permission. Without an entry, locks shared by others count as false. Every other lock
        // counts as true, and its BLE permission is also set in the device store. A lock is kept
        // if it has remote permission or is shared, so only a lock whose local entry is false and
        // which is not shared gets dropped.
        HashSet<String> currentShared = new HashSet<>();

        // Returning here leaves the current set untouched instead of clearing it.
        if (((DeviceRepositoryViewModel) lockManager) == null) {
            return;
        }

        // The map is copied so that entries added below stay local to this call and never change
        // the view model's value.
        Map<String, Boolean> localDbMap = (Map<String, Boolean>) ((DeviceRepositoryViewModel) lockManager).nameMap.getValue();
        Map<String, Boolean> remoteStates = new HashMap<>();
        if (localDbMap != null) {
            remoteStates.putAll(localDbMap);
        }

        visibleDevices.size();
        remoteStates.size();

        for (Object obj : visibleDevices) {
            BluetoothDevice device = (BluetoothDevice) obj;
            if (device.getAddress() == null) continue;

            String lockMac = device.getAddress();
            String lockMacUpper = lockMac != null ? lockMac.toUpperCase() : null;
            if (lockMacUpper == null) continue;

            boolean hasRemotePermission = false;
            Boolean localRemoteEnabled = remoteStates.get(lockMacUpper);

            if (localRemoteEnabled != null) {
                hasRemotePermission = localRemoteEnabled;
            } else {
                boolean isShared = device.isShared();
                String deviceOwnerId = device.getOwnerId();

                if (isShared && (deviceOwnerId == null || !deviceOwnerId.equals(currentOwnerId))) {
                    Log.w("LockStatusSyncManager", "⚠ 被分享用户权限信息未从服务器获取，先添加到列表（权限将在同步过程中动态获取）: lockMac=".concat(lockMacUpper));
                    hasRemotePermission = false;
                } else {
                    hasRemotePermission = true;
                    // owner is read as a ToastHelper here; with no owner or no view model, the
                    // store write is skipped but the lock is still treated as permitted.
                    if (owner != null) {
                        DeviceRepositoryViewModel vm = ((ToastHelper) owner).activity.mainViewModel;
                        if (vm != null) {
                            DeviceListManager deviceStore = vm.deviceListManager;
                            deviceStore.getClass();
                            deviceStore.getOrCreateDevice(lockMacUpper.toUpperCase()).setBlePermission(true);
                            deviceStore.publishSnapshot();
                        }
                    }
                    // Storing true means a repeat of the same MAC later in the list takes the
                    // local-entry branch and skips the store write.
                    remoteStates.put(lockMacUpper, true);
                }
            }

            boolean shouldAdd = false;
            if (hasRemotePermission) {
                shouldAdd = true;
            } else if (!hasRemotePermission) {
                boolean isShared = device.isShared();
                if (isShared) {
                    shouldAdd = true;
                }
            }

            if (shouldAdd) {
                currentShared.add(lockMacUpper);
            }
        }

        // Clear and addAll run under one lock, so synchronized readers never see a half-built set.
        // MACs added earlier by syncViaBluetooth but absent from this list are dropped.
        synchronized (((HashSet<String>) macSet)) {
            ((HashSet<String>) macSet).clear();
            ((HashSet<String>) macSet).addAll(currentShared);
        }
    }

    /**
     * 更新门锁蓝牙在线状态
     */
    public void processLocks(ArrayList visibleDevices) {
        // Nothing happens without both a view model and a BLE scanner in syncTask; a missing
        // bleStates value is treated as an empty map.
        if (((DeviceRepositoryViewModel) lockManager) == null || ((BleScanner) syncTask) == null) {
            return;
        }

        Map<String, Boolean> bleStateMap = (Map<String, Boolean>) ((DeviceRepositoryViewModel) lockManager).bleStates.getValue();
        if (bleStateMap == null) {
            bleStateMap = new HashMap<>();
        }

        for (Object obj : visibleDevices) {
            BluetoothDevice device = (BluetoothDevice) obj;
            if (device.getAddress() == null) continue;

            String lockMac = device.getAddress();
            String lockMacUpper = lockMac != null ? lockMac.toUpperCase() : null;

            // Only MACs in the shared set are reported. If the scanner has seen the upper-cased
            // address, the lock is marked online. Otherwise it is marked offline only when the
            // local BLE state is absent or false, so a true entry leaves the shown status
            // unchanged.
            synchronized (((HashSet<String>) macSet)) {
                if (((HashSet<String>) macSet).contains(lockMacUpper)) {
                    boolean isScannedNearby = false;
                    BleScanner btService = (BleScanner) syncTask;
                    String addr = device.getAddress();
                    if (addr != null) {
                        // connectedAddresses holds upper-cased addresses.
                        isScannedNearby = btService.connectedAddresses.contains(addr.toUpperCase());
                    } else {
                        isScannedNearby = false;
                    }

                    if (isScannedNearby) {
                        if (owner != null) {
                            MainActivity.updateBleOnlineStatus(((ToastHelper) owner).activity, lockMacUpper, true);
                        }
                    } else {
                        Boolean localBleEnabled = bleStateMap.get(lockMacUpper);
                        if (localBleEnabled == null || !localBleEnabled) {
                            if (owner != null) {
                                MainActivity.updateBleOnlineStatus(((ToastHelper) owner).activity, lockMacUpper, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将设备加入同步集合
     */
    public void markSynced(String mac) {
        // Callers pass the MAC already upper-cased, and a null is ignored. The contains check
        // keeps the add a no-op for duplicates.
        if (mac != null) {
            synchronized (((HashSet<String>) macSet)) {
                if (!((HashSet<String>) macSet).contains(mac)) {
                    ((HashSet<String>) macSet).add(mac);
                }
            }
        }
    }

    /**
     * 解析门锁详情，提取权限字段
     */
    public GatewayPermission parseLockPermission(Object obj, String currentUserId, String lockMac) {
        // Only the first permission entry that matches currentUserId with an ACTIVE status counts.
        // An expired permission, no matching entry, or a JSON error returns null. Input that is
        // not a JSONObject returns a result with both flags false and no gateway.
        try {
            boolean hasRemotePermission = false;
            boolean hasBlePermission = false;
            String lockRelatedGatewayId = null;
            boolean userPermissionFound = false;

            if (obj instanceof JSONObject) {
                JSONObject lockDetail = (JSONObject) obj;
                JSONArray permissionsArray = lockDetail.optJSONArray("permissions");

                if (permissionsArray != null) {
                    for (int i = 0; i < permissionsArray.length(); i++) {
                        JSONObject perm = permissionsArray.getJSONObject(i);
                        String userId = perm.optString("user_id");
                        // An entry without a status field counts as ACTIVE.
                        String status = perm.optString("status", "ACTIVE");

                        // currentUserId must be non-null, or equals throws a NullPointerException
                        // that this catch does not handle.
                        if (currentUserId.equals(userId) && "ACTIVE".equals(status)) {
                            userPermissionFound = true;
                            int remoteAllowed = perm.optInt("remote_allowed", 0);
                            int bleAllowed = perm.optInt("ble_allowed", 0);
                            long expiresAt = perm.optLong("expires_at", 0L);

                            // expires_at is in seconds, and 0 or a missing value means no expiry.
                            // Example: expires_at=1000 and now=1001 s returns null, so the lock is
                            // not synced.
                            if (expiresAt > 0) {
                                long nowTs = System.currentTimeMillis() / 1000;
                                if (nowTs > expiresAt) {
                                    Log.w("LockStatusSyncManager", "权限已过期，不同步门锁状态: lockMac=" + lockMac);
                                    return null;
                                }
                            }

                            // Only the value 1 grants a permission; 0, 2 or a missing field all
                            // give false.
                            hasRemotePermission = (remoteAllowed == 1);
                            hasBlePermission = (bleAllowed == 1);
                            break;
                        }
                    }
                }

                if (userPermissionFound) {
                    if (hasRemotePermission) {
                        JSONArray gatewaysArray = lockDetail.optJSONArray("gateways");
                        if (gatewaysArray != null && gatewaysArray.length() > 0) {
                            JSONObject firstGateway = gatewaysArray.getJSONObject(0);
                            // Only the first gateway is used; a missing device_id yields an empty
                            // string, which skips the device-store write below but is still passed
                            // to updateLocalDevice.
                            lockRelatedGatewayId = firstGateway.optString("device_id");
                        }
                    }

                    String lockMacUpper = lockMac != null ? lockMac.toUpperCase() : null;
                    if (lockMacUpper != null) {
                        // Each permission is written to the device store and published separately,
                        // so observers may see the remote flag change before the BLE flag and the
                        // gateway.
                        if (owner != null) {
                            DeviceRepositoryViewModel vm = ((ToastHelper) owner).activity.mainViewModel;
                            if (vm != null) {
                                DeviceListManager deviceStore = vm.deviceListManager;
                                deviceStore.getClass();
                                deviceStore.getOrCreateDevice(lockMacUpper.toUpperCase()).setRemotePermission(hasRemotePermission);
                                deviceStore.publishSnapshot();
                            }
                            DeviceRepositoryViewModel vm2 = ((ToastHelper) owner).activity.mainViewModel;
                            if (vm2 != null) {
                                DeviceListManager deviceStore = vm2.deviceListManager;
                                deviceStore.getClass();
                                deviceStore.getOrCreateDevice(lockMacUpper.toUpperCase()).setBlePermission(hasBlePermission);
                                deviceStore.publishSnapshot();
                            }
                            if (lockRelatedGatewayId != null && !lockRelatedGatewayId.isEmpty()) {
                                DeviceRepositoryViewModel vm3 = ((ToastHelper) owner).activity.mainViewModel;
                                if (vm3 != null) {
                                    DeviceListManager deviceStore = vm3.deviceListManager;
                                    deviceStore.getClass();
                                    deviceStore.getOrCreateDevice(lockMacUpper.toUpperCase()).setGatewayId(lockRelatedGatewayId);
                                    deviceStore.publishSnapshot();
                                }
                            }
                        }
                        // The local database is updated even when owner is null and the
                        // device-store writes were skipped.
                        updateLocalDevice(lockMacUpper, hasRemotePermission, hasBlePermission, lockRelatedGatewayId);
                    }
                } else {
                    return null;
                }
            }
            GatewayPermission result = new GatewayPermission();
            result.remotePermission = hasRemotePermission;
            result.blePermission = hasBlePermission;
            result.gatewayId = lockRelatedGatewayId;
            return result;
        } catch (JSONException e) {
            // A JSON error returns null just like an expired or missing permission, so callers
            // cannot tell the two apart.
            Log.e("LockStatusSyncManager", "解析门锁详情JSON失败: lockMac=" + lockMac, e);
            return null;
        }
    }

}
