/*
 * Keeps lock sort orders unique and persisted, and also serves as a callback object whose mode
 * decides how a server reply is handled. The static helpers snapshot a device list, restore only
 * sort orders from such a snapshot, and report duplicate sort values. resolveConflicts and
 * applyDefaultOrder change orders in memory, save them through the DeviceDatabase held in data,
 * and pass any failure to fallbackHandle. fallbackHandle tries a fallback level, then a database
 * rollback, then an in-memory restore. As a LockApiCallback and RequestCallback, the same object
 * either refreshes cached permissions, syncs shared lock permissions into DeviceManager, or
 * updates a lock's gateway binding on the association screen, with data and extra supplying each
 * branch's context.
 */
package app.dispatch;

import app.api.ApiClient;
import app.api.DeviceApi;
import app.api.LockApiCallback;
import app.api.RequestCallback;
import app.api.TextCallback;

import app.lock.GatewayRefreshRunnable;

import app.activity.DeviceTransferHandler;

import app.device.DeviceDatabase;

import app.diagnostics.FactoryFunction;
import app.diagnostics.SortComparator;

import app.memory.AppPrefs;

import app.permission.share.PermissionShareManager;
import app.permission.share.RemoteController;
import app.permission.share.SyncCallback;

import app.lock.sync.LockShareInfo;

import app.device3.EditTextHelper;

import app.lock.callback.DeviceManager;

import app.util.LogUtil;

import ble.sort.RollbackResult;
import ble.sort.SortOrderKey;
import ble.sort.SortOrderOutcome;

import com.telrirel.bledemo.YiLaApplication;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor that is used fixes what data and extra hold. The callbacks cast both fields
 * without checks, so a mode paired with the wrong objects ends in a ClassCastException when a
 * reply arrives.
 */
public final class SortOrderManager implements LockApiCallback, RequestCallback {
    /**
     * Filled lazily by getInstance on its first call and returned unchanged after that.
     */
    public static SortOrderManager instance;
    /**
     * onCommand and onSuccess2 switch on this value. Modes 1 and 2 have their own branches, and
     * every other value, including the 0 and 5 set by the constructors here, falls to the
     * gateway-association branch.
     */
    public final int mode;
    /**
     * Holds a lock MAC string in mode 1, a SyncCallback in mode 2, a one-element String[] carrying
     * a known gateway id in the default branch, and a DeviceDatabase for the sort methods.
     * initSmsService replaces it with a DeviceApi.
     */
    public Object data;
    /**
     * Holds the second string passed to cachePermissions in mode 1, a PermissionShareManager in
     * mode 2, a LockGatewayAssociationActivity in the default branch, a DeviceTransferHandler for
     * fallbackHandle, and an empty HashMap on the singleton.
     */
    public Object extra;

    public SortOrderManager(int mode) {
        this.mode = mode;
    }

    /**
     * General form for the callback modes. The caller must supply data and extra of the types
     * listed on those fields for the chosen mode.
     */
    public SortOrderManager(Object extra, int mode, Object data) {
        this.mode = mode;
        this.extra = extra;
        this.data = data;
    }

    public SortOrderManager(DeviceDatabase database, Context context) {
        // Sort-maintenance setup: data becomes the database that saveDevices and applyDefaultOrder
        // write to, and extra becomes the handler that fallbackHandle needs. fallbackHandle later
        // reads the handler's primary field back as this Context.
        this.mode = 5;
        this.data = database;
        extra = new DeviceTransferHandler(context, 4, database);
    }

    public SortOrderManager(String data, String extra) {
        // Permission-refresh setup: data is the lock MAC that the mode 1 branches log and pass to
        // cachePermissions.
        this.mode = 1;
        this.data = data;
        this.extra = extra;
    }

    /**
     * 创建设备列表的备份
     */
    public static ArrayList<BluetoothDevice> copyDevices(ArrayList<BluetoothDevice> devices) {
        // A null list gives an empty backup and null entries are skipped. A device whose copy
        // throws is logged and left out, so the backup can be shorter than the input. Only the
        // twelve fields set below are copied, so fields such as the remote, BLE or permission
        // flags are not part of the snapshot.
        ArrayList<BluetoothDevice> backup = new ArrayList<>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (device != null) {
                    try {
                        // Each backup entry is a new object, so the later setSortOrder calls on
                        // the originals leave the snapshot untouched. restoreSortOrders relies on
                        // that.
                        BluetoothDevice copy = new BluetoothDevice();
                        copy.setAddress(device.getAddress());
                        copy.setName(device.getName());
                        copy.setSortOrder(device.getSortOrder());
                        copy.setPassword(device.getPassword());
                        copy.setOpenTime(device.getOpenTime());
                        copy.setWaitTime(device.getWaitTime());
                        copy.setCloseTime(device.getCloseTime());
                        copy.setAttribute(device.getAttribute());
                        copy.setShared(device.isShared());
                        copy.setOwnerId(device.getOwnerId());
                        copy.setGatewayId(device.getGatewayId());
                        copy.setSensitiveSynced(device.isSensitiveSynced());
                        backup.add(copy);
                    } catch (Exception e) {
                        Log.w("SortOrderValidator", "创建设备备份失败: " + device.getAddress(), e);
                    }
                }
            }
        }
        backup.size();
        return backup;
    }

    /**
     * 获取单例实例
     */
    public static synchronized SortOrderManager getInstance() {
        // The method is synchronized so that concurrent first calls create only one instance. That
        // instance has mode 0, a null data and an empty HashMap as extra.
        if (instance == null) {
            SortOrderManager sortOrderManager = new SortOrderManager(0);
            sortOrderManager.extra = new HashMap<>();
            instance = sortOrderManager;
        }
        return instance;
    }

    /**
     * 从备份恢复设备状态
     */
    public static void restoreSortOrders(ArrayList<BluetoothDevice> devices, ArrayList<BluetoothDevice> backup) {
        // Only sortOrder is written back, and devices with no backup entry keep their current
        // order. A null backup throws inside the try and is only logged, so no device is changed.
        if (devices != null) {
            try {
                HashMap backupByAddress = new HashMap();
                Iterator<BluetoothDevice> it = backup.iterator();
                while (it.hasNext()) {
                    BluetoothDevice saved = it.next();
                    if (saved != null && saved.getAddress() != null) {
                        // Keys are upper-cased so that "aa:bb" in the backup matches "AA:BB" in
                        // the live list. If the backup holds the same address twice, the later
                        // entry wins.
                        backupByAddress.put(saved.getAddress().toUpperCase(), saved);
                    }
                }
                Iterator<BluetoothDevice> it2 = devices.iterator();
                while (it2.hasNext()) {
                    BluetoothDevice device = it2.next();
                    if (device != null && device.getAddress() != null) {
                        BluetoothDevice saved = (BluetoothDevice) backupByAddress.get(device.getAddress().toUpperCase());
                        if (saved != null) {
                            device.setSortOrder(saved.getSortOrder());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SortOrderValidator", "从备份恢复设备状态失败", e);
            }
        } else {
            Log.w("SortOrderValidator", "设备列表或备份为null，无法恢复");
        }
    }

    /**
     * 验证设备列表中的排序值是否唯一
     */
    public static LockShareInfo validateSortOrder(ArrayList<BluetoothDevice> devices) {
        // A null or empty list counts as valid. Otherwise every sort value is counted and any
        // value seen more than once is listed in the message. For example, orders [1,2,2,3,3,3]
        // give the counts {1:1, 2:2, 3:3}, so valid is false and duplicates holds 2 and 3, in
        // HashMap iteration order.
        LockShareInfo result = new LockShareInfo();
        ArrayList duplicates = new ArrayList();
        if (devices == null || devices.isEmpty()) {
            result.valid = true;
            result.message = "设备列表为空，验证通过";
            return result;
        }
        HashMap counts = new HashMap();
        Iterator<BluetoothDevice> it = devices.iterator();
        while (it.hasNext()) {
            int sortOrder = it.next().getSortOrder();
            // Boxed increment: the first sight of a value stores 1 and each repeat adds 1.
            counts.put(sortOrder, ((Integer) counts.getOrDefault(sortOrder, 0)).intValue() + 1);
        }
        Iterator it2 = counts.entrySet().iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) it2.next();
            if (((Integer) entry.getValue()).intValue() > 1) {
                duplicates.add((Integer) entry.getKey());
            }
        }
        if (duplicates.isEmpty()) {
            result.valid = true;
            result.message = "排序验证通过：所有设备的sort_order值都是唯一的";
        } else {
            result.valid = false;
            result.message = "排序验证失败：存在重复的sort_order值: " + String.valueOf(duplicates);
            Log.w("SortOrderValidator", result.message);
        }
        return result;
    }

    /**
     * 当排序操作失败时的降级处理方案
     */
    public boolean fallbackHandle(ArrayList<BluetoothDevice> devices, ArrayList<BluetoothDevice> backup, String reason, int errorType) {
        // The error type chooses a fallback level, and DeviceTransferHandler then applies and logs
        // that level and shows a user message. If that does not succeed, the backup is used.
        // Returns true only when the fallback reports success. A successful rollback still returns
        // false because the original operation did not complete.
        LogUtil.logError("排序操作失败，尝试降级处理: ", reason, "SortOrderValidator");
        DeviceTransferHandler deviceTransferHandler = (DeviceTransferHandler) extra;
        if (deviceTransferHandler != null) {
            Context context = (Context) deviceTransferHandler.primary;
            Log.e("SortOrderErrorHandler", "处理排序失败，错误类型: " + errorType + ", 原始错误: " + reason);
            SortOrderOutcome sortOrderOutcome = new SortOrderOutcome();
            sortOrderOutcome.reason = reason;
            sortOrderOutcome.errorType = errorType;
            sortOrderOutcome.timestamp = System.currentTimeMillis();
            // 错误类型映射到降级级别
            int level = 2;
            if (errorType != 2) {
                if (errorType == 3) {
                    level = 4;
                } else if (errorType == 4) {
                    level = 1;
                } else {
                    level = errorType != 5 ? 3 : 2;
                }
            }
            try {
                sortOrderOutcome.fallbackLevel = level;
                // The boolean returned by applyFallback alone decides which outcome is logged and
                // which user message is shown.
                boolean fixed = DeviceTransferHandler.applyFallback(devices, level, sortOrderOutcome);
                if (fixed) {
                    sortOrderOutcome.success = true;
                    sortOrderOutcome.message = "排序问题已通过降级策略修复";
                    DeviceTransferHandler.logSortOutcome(sortOrderOutcome, true);
                    DeviceTransferHandler.showUserMessage(context, "门锁排序已自动修复", false);
                } else {
                    sortOrderOutcome.success = false;
                    sortOrderOutcome.message = "降级处理也失败了，使用最基本的显示顺序";
                    Log.e("SortOrderErrorHandler", "降级处理失败: " + sortOrderOutcome.message);
                    DeviceTransferHandler.logSortOutcome(sortOrderOutcome, false);
                    DeviceTransferHandler.showUserMessage(context, "门锁排序出现问题，请重新启动应用", true);
                }
            } catch (Exception e) {
                sortOrderOutcome.success = false;
                sortOrderOutcome.message = "降级处理过程中发生异常: " + e.getMessage();
                Log.e("SortOrderErrorHandler", "降级处理异常", e);
                DeviceTransferHandler.logSortOutcome(sortOrderOutcome, false);
                DeviceTransferHandler.showUserMessage(context, "门锁排序功能暂时不可用", true);
            }
            if (sortOrderOutcome.success) {
                return true;
            }
            Log.e("SortOrderValidator", "降级处理也失败了: " + sortOrderOutcome.message);
            // The rollback is attempted only with a non-empty backup. After the database is rolled
            // back, the in-memory list is also reset from the same backup so that memory and
            // storage agree. If the rollback fails, the list stays as the fallback left it.
            if (!backup.isEmpty()) {
                RollbackResult rollbackResult = deviceTransferHandler.rollbackDatabase(backup, devices, "排序操作");
                if (rollbackResult.success) {
                    restoreSortOrders(devices, backup);
                    return false;
                }
                Log.e("SortOrderValidator", "数据库回滚也失败了: " + rollbackResult.message);
            }
            return false;
        }
        // Without a handler, no fallback or database rollback can run. Only the in-memory sort
        // orders are reset, and stored values are left as they are.
        Log.w("SortOrderValidator", "错误处理器未初始化，无法执行降级处理");
        if (!backup.isEmpty()) {
            restoreSortOrders(devices, backup);
        }
        return false;
    }

    /**
     * 对设备列表应用默认排序
     */
    public boolean applyDefaultOrder(ArrayList<BluetoothDevice> devices) {
        boolean saved = false;
        // devices must not be null. An empty list returns false without touching the database.
        if (devices.isEmpty()) {
            return false;
        }
        devices.size();
        // The snapshot is taken before sorting so that fallbackHandle can put the original orders
        // back.
        final ArrayList<BluetoothDevice> backup = copyDevices(devices);
        try {
            // After sorting with SortComparator(6), the orders are rewritten as 1..n in list
            // order. For example, three devices end with orders 1, 2 and 3 whatever their old
            // values were.
            devices.sort(new SortComparator(6));
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice bluetoothDevice = devices.get(i);
                int sortOrder = i + 1;
                bluetoothDevice.setSortOrder(sortOrder);
                devices.get(i).getAddress();
            }
            DeviceDatabase deviceDatabase = (DeviceDatabase) data;
            if (deviceDatabase == null) {
                Log.e("SortOrderValidator", "数据库帮助类为null，无法保存设备排序");
            } else {
                try {
                    // Every device is mapped through FactoryFunction(4), and the whole list is
                    // written in one updateSortOrders call. A null database or a thrown exception
                    // leaves saved false.
                    List sortOrders = (List) devices.stream().map(new FactoryFunction(4)).collect(Collectors.toList());
                    saved = deviceDatabase.updateSortOrders(sortOrders);
                } catch (Exception e) {
                    Log.e("SortOrderValidator", "保存设备排序时发生异常", e);
                }
            }
            if (saved) {
                return true;
            }
            Log.e("SortOrderValidator", "默认排序应用失败，数据库保存出错");
            // Error type 3 selects fallback level 4.
            return fallbackHandle(devices, backup, "默认排序数据库保存失败", 3);
        } catch (Exception e2) {
            // Any exception from sorting or renumbering is also treated as error type 3, with its
            // message added to the reason.
            return fallbackHandle(devices, backup, EditTextHelper.logErrorAndCreateBuilder(e2, "SortOrderValidator", "应用默认排序过程中发生异常", "默认排序应用异常: ").append(e2.getMessage()).toString(), 3);
        }
    }

    @Override // app.api.LockApiCallback
    public void onCommand(String error) {
        // Handles a failed request. The error text is only logged or passed on, never returned to
        // a caller.
        switch (this.mode) {
            case 1:
                // Mode 1 only logs the failure. The cached permissions stay as they were.
                Log.w("MqttClient", "【权限变更通知】从服务器获取最新权限失败: lockMac=" + ((String) data) + ", error=" + error + "（开锁时会重新查询）");
                break;
            case 2:
                // Mode 2 retries the sync through syncPermissionsDirect with the same callback, so
                // that callback receives the final result.
                LogUtil.logError("使用新API同步失败，尝试使用旧API: ", error, "PermissionShareManager");
                ((PermissionShareManager) extra).syncPermissionsDirect((SyncCallback) data);
                break;
            default:
                LogUtil.logError("【步骤1-网络】获取门锁详情失败: ", error, "LockGatewayAssoc");
                // When the lookup fails but a gateway id is already known in slot 0, the screen is
                // still updated with it. An empty id leaves the activity unchanged.
                String[] gatewayIdRef = (String[]) data;
                if (!TextUtils.isEmpty(gatewayIdRef[0])) {
                    String gatewayId = gatewayIdRef[0];
                    LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) extra;
                    activity.boundGatewayId = gatewayId;
                    if (activity.gatewayAdapter != null) {
                        // The gateway list is refreshed only when its adapter exists. The runnable
                        // is posted to the UI thread.
                        activity.runOnUiThread(new GatewayRefreshRunnable(this, 1));
                    }
                    activity.updatePermissionsOnUi(activity.copyOwnerPermissions());
                    break;
                }
                break;
        }
    }

    @Override // app.api.RequestCallback
    public void onSuccess2(Object obj) {
        switch (this.mode) {
            case 1: {
                try {
                    if (obj instanceof JSONObject) {
                        JSONObject response = (JSONObject) obj;
                        response.optLong("server_time", System.currentTimeMillis() / 1000);
                        AppPrefs appPrefs = AppPrefs.getInstance();
                        if (appPrefs != null) {
                            // A reply that is not a JSONObject, or a missing AppPrefs, leaves the
                            // cache untouched. Exceptions are logged and not rethrown.
                            appPrefs.cachePermissions(response, (String) data, (String) extra);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MqttClient", "【权限变更通知】更新权限缓存失败", e);
                }
                break;
            }
            case 2: {
                SyncCallback syncCallback = (SyncCallback) data;
                final PermissionShareManager permissionShareManager = (PermissionShareManager) extra;
                try {
                    // The reply must be a JSONArray. Any other type throws a ClassCastException,
                    // which the catch below reports to the callback as a load failure.
                    JSONArray permissions = (JSONArray) obj;
                    DeviceManager deviceManager = DeviceManager.getInstance(permissionShareManager.context);
                    HashSet<String> serverAddresses = new HashSet<>();
                    int syncedCount = 0;
                    for (int index = 0; index < permissions.length(); index++) {
                        JSONObject item = permissions.getJSONObject(index);
                        String lockMac = item.optString("lock_mac");
                        String lockName = item.optString("lock_name");
                        String role = item.optString("role", "guest");
                        boolean bleAllowed = item.optInt("ble_allowed", 0) == 1;
                        boolean remoteAllowed = item.optInt("remote_allowed", 0) == 1;
                        long expiresAt = item.optLong("expires_at", 0L);
                        long startsAt = item.optLong("starts_at", 0L);
                        String status = item.optString("status", "ACTIVE");
                        String grantedBy = item.optString("granted_by");
                        // Times are compared in seconds, matching the server's starts_at and
                        // expires_at fields.
                        long now = System.currentTimeMillis() / 1000;
                        boolean skip = false;
                        // A 5-second buffer treats nearly expired grants as expired. With
                        // expiresAt 1000, a now of 995 skips the entry while 994 keeps it. An
                        // expiresAt of 0 means no expiry.
                        if (expiresAt > 0 && now >= expiresAt - 5) {
                            Log.w("PermissionShareManager", "权限已过期或即将过期（缓冲检查），跳过同步: lockMac=" + lockMac + ", expiresAt=" + expiresAt + ", currentTime=" + now + ", bufferTime=5");
                            skip = true;
                        }
                        if (startsAt > 0 && now < startsAt) {
                            Log.w("PermissionShareManager", "权限尚未生效，跳过同步: lockMac=" + lockMac + ", startsAt=" + startsAt + ", currentTime=" + now);
                            skip = true;
                        }
                        // status defaults to "ACTIVE" when absent, and any other value, including
                        // a different letter case, skips the entry.
                        if (!"ACTIVE".equals(status)) {
                            Log.w("PermissionShareManager", "权限状态无效，跳过同步: lockMac=" + lockMac + ", status=" + status);
                            skip = true;
                        }
                        // A skipped entry removes a local lock only if that lock is shared and
                        // owned by someone other than the current user. Its address is not added
                        // to serverAddresses, so the cleanup pass below may also remove it.
                        if (skip) {
                            if (lockMac != null && !lockMac.isEmpty()) {
                                try {
                                    BluetoothDevice device = deviceManager.getDevice(lockMac);
                                    if (device != null && device.isShared()) {
                                        String ownerId = device.getOwnerId();
                                        if (ownerId != null && !ownerId.equals(permissionShareManager.userId)) {
                                            deviceManager.removeDevice(lockMac, null, false, "permission_expired");
                                        }
                                    }
                                } catch (Exception e2) {
                                    Log.e("PermissionShareManager", "删除过期门锁失败: " + lockMac, e2);
                                }
                            }
                        } else if (lockMac != null && !lockMac.isEmpty()) {
                            // Addresses are stored upper-cased to match the upper-cased comparison
                            // in the cleanup pass.
                            serverAddresses.add(lockMac.toUpperCase());
                            BluetoothDevice bluetoothDevice = new BluetoothDevice();
                            bluetoothDevice.setAddress(lockMac);
                            if (lockName == null || lockName.trim().isEmpty()) {
                                bluetoothDevice.setName("门锁");
                            } else {
                                bluetoothDevice.setName(lockName);
                            }
                            String originalPassword = item.optString("original_password", "");
                            TextUtils.isEmpty(originalPassword);
                            boolean exists = deviceManager.hasDevice(lockMac);
                            BluetoothDevice existing = exists ? deviceManager.getDevice(lockMac) : null;
                            String password = existing != null ? existing.getPassword() : null;
                            // Password precedence: the server's original_password goes to owners
                            // or BLE-allowed users. Otherwise the existing local password is kept.
                            // If neither applies, an empty password is stored and a warning is
                            // logged.
                            if (!TextUtils.isEmpty(originalPassword) && (role.equals("owner") || bleAllowed)) {
                                bluetoothDevice.setPassword(originalPassword);
                            } else if (exists && existing != null && !TextUtils.isEmpty(password)) {
                                bluetoothDevice.setPassword(password);
                            } else {
                                bluetoothDevice.setPassword("");
                                Log.w("PermissionShareManager", "设备密码为空: lockMac=" + lockMac + ", role=" + role + ", bleAllowed=" + bleAllowed);
                            }
                            int deviceAttr = item.optInt("device_attr", -1);
                            int unlockTime = item.optInt("unlock_time", -1);
                            int waitTimeValue = item.optInt("wait_time", -1);
                            int closeTimeValue = item.optInt("close_time", -1);
                            // optInt returns -1 for a missing field, so any negative value means
                            // "not sent". The existing device's value is then kept, or for a new
                            // device the defaults 0, 650, 2000 and 650 are used. For example, a
                            // missing unlock_time gives 650 for a new lock, or keeps an existing
                            // openTime of 800.
                            int attribute = deviceAttr < 0 ? (!exists || existing == null) ? 0 : existing.getAttribute() : deviceAttr;
                            int openTime = unlockTime < 0 ? (!exists || existing == null) ? 650 : existing.getOpenTime() : unlockTime;
                            int waitTime = waitTimeValue < 0 ? (!exists || existing == null) ? 2000 : existing.getWaitTime() : waitTimeValue;
                            int closeTime = closeTimeValue < 0 ? (!exists || existing == null) ? 650 : existing.getCloseTime() : closeTimeValue;
                            bluetoothDevice.setAttribute(attribute);
                            bluetoothDevice.setOpenTime(openTime);
                            bluetoothDevice.setWaitTime(waitTime);
                            bluetoothDevice.setCloseTime(closeTime);
                            // Every role except "owner" is marked shared. A missing role defaults
                            // to "guest" and so counts as shared.
                            bluetoothDevice.setShared(!role.equals("owner"));
                            bluetoothDevice.setOwnerId(grantedBy);
                            bluetoothDevice.setRemoteEnabled(remoteAllowed);
                            bluetoothDevice.setBleEnabled(bleAllowed);
                            String gatewayId = null;
                            try {
                                // "gateway_relations" is read when "gateways" is missing or empty.
                                // Only the first gateway is used, with gateway_id preferred over
                                // device_id. The association branch below checks these two keys in
                                // the opposite order.
                                JSONArray gateways = item.optJSONArray("gateways");
                                if (gateways == null || gateways.length() == 0) {
                                    gateways = item.optJSONArray("gateway_relations");
                                }
                                if (gateways != null && gateways.length() > 0) {
                                    JSONObject gateway = gateways.optJSONObject(0);
                                    if (gateway != null) {
                                        gatewayId = gateway.optString("gateway_id");
                                        if (TextUtils.isEmpty(gatewayId)) {
                                            gatewayId = gateway.optString("device_id");
                                        }
                                    }
                                }
                            } catch (Exception e3) {
                                Log.w("PermissionShareManager", "解析权限网关信息失败: lockMac=" + lockMac, e3);
                            }
                            // gatewayId is set only when one was found, so a fresh device object
                            // otherwise keeps its default.
                            if (!TextUtils.isEmpty(gatewayId)) {
                                bluetoothDevice.setGatewayId(gatewayId);
                            }
                            // This flag records whether the server supplied the password. The
                            // cleanup pass uses it to decide whether a non-shared local lock came
                            // from the server.
                            bluetoothDevice.setSensitiveSynced(!TextUtils.isEmpty(originalPassword));
                            // Owners get neutral permission values (no start or expiry, ACTIVE,
                            // BLE allowed). Shared users get the grant's window and status.
                            if (!role.equals("owner")) {
                                bluetoothDevice.setShared(true);
                                bluetoothDevice.setOwnerId(grantedBy);
                                bluetoothDevice.setPermissionStartsAt(startsAt);
                                bluetoothDevice.setPermissionExpiresAt(expiresAt);
                                bluetoothDevice.setPermissionStatus(status);
                                bluetoothDevice.setPermissionBleAllowed(bleAllowed);
                            } else {
                                bluetoothDevice.setPermissionStartsAt(0L);
                                bluetoothDevice.setPermissionExpiresAt(0L);
                                bluetoothDevice.setPermissionStatus("ACTIVE");
                                bluetoothDevice.setPermissionBleAllowed(true);
                            }
                            // The address is taken off the deleted list first so that the add or
                            // update below makes the lock reappear.
                            if (deviceManager.isInDeletedList(lockMac)) {
                                deviceManager.removeFromDeletedList(lockMac);
                            }
                            // Existing locks are updated in place and new ones are added.
                            // syncedCount counts both cases.
                            if (deviceManager.hasDevice(lockMac)) {
                                deviceManager.updateDevice(bluetoothDevice);
                            } else {
                                deviceManager.addDevice(bluetoothDevice);
                            }
                            syncedCount++;
                        }
                    }
                    // 清理服务器已不存在的本地设备（网关和遥控器除外）
                    Iterator<BluetoothDevice> it = deviceManager.getDevices().iterator();
                    while (it.hasNext()) {
                        BluetoothDevice next = it.next();
                        if (next != null && next.getAddress() != null) {
                            String name = next.getName();
                            // Names containing "ADAPTER" or "REMOTE", in any letter case, are
                            // never removed here. A device with a null name is still checked.
                            if (name == null || (!name.toUpperCase().contains("ADAPTER") && !name.toUpperCase().contains("REMOTE"))) {
                                if (!serverAddresses.contains(next.getAddress().toUpperCase())) {
                                    // Shared locks are always removed. A non-shared lock owned by
                                    // another user is also removed. A non-shared lock with no
                                    // owner, or owned by the current user, is removed only if it
                                    // was server-synced, holds a 16- or 32-character hexadecimal
                                    // password, or carries an expiry or permission status.
                                    boolean shouldDelete = next.isShared();
                                    if (shouldDelete) {
                                        shouldDelete = true;
                                    } else {
                                        String ownerId = next.getOwnerId();
                                        shouldDelete = (TextUtils.isEmpty(ownerId) || ownerId.equals(permissionShareManager.userId)) ? next.isSensitiveSynced() : true;
                                        if (!shouldDelete) {
                                            String localPassword = next.getPassword();
                                            if (!TextUtils.isEmpty(localPassword) && (localPassword.length() == 16 || localPassword.length() == 32)) {
                                                if (localPassword.matches("^[0-9A-Fa-f]+$")) {
                                                    shouldDelete = true;
                                                }
                                            }
                                            if (next.getPermissionExpiresAt() > 0 || !TextUtils.isEmpty(next.getPermissionStatus())) {
                                                shouldDelete = true;
                                            }
                                        }
                                    }
                                    if (shouldDelete) {
                                        deviceManager.removeDevice(next.getAddress(), null, false, "server_deleted");
                                    } else {
                                        next.isShared();
                                        next.getOwnerId();
                                        next.isSensitiveSynced();
                                    }
                                }
                            }
                        }
                    }
                    // The broadcast is limited to this app's own package so that only its own
                    // receivers see the device-list change.
                    Intent intent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                    intent.setPackage(permissionShareManager.context.getPackageName());
                    permissionShareManager.context.sendBroadcast(intent);
                    // The callback gets the number of entries added or updated. syncing is cleared
                    // on both the success and failure paths so that a later sync can start.
                    syncCallback.onStatus(syncedCount);
                    permissionShareManager.syncing = false;
                } catch (Exception e4) {
                    Log.e("PermissionShareManager", "解析门锁权限数据失败", e4);
                    syncCallback.onCommand("数据加载失败，请稍后重试");
                    permissionShareManager.syncing = false;
                }
                break;
            }
            default: {
                // Slot 0 holds a gateway id known before this request. It is only used in the
                // failure handler above.
                final String[] gatewayIdRef = (String[]) data;
                if (obj != null) {
                    try {
                        // A null reply or one that is not a JSONObject leaves the activity
                        // unchanged.
                        if (obj instanceof JSONObject) {
                            JSONObject response = (JSONObject) obj;
                            JSONArray gateways = response.optJSONArray("gateways");
                            if (gateways == null || gateways.length() == 0) {
                                gateways = response.optJSONArray("gateway_relations");
                            }
                            final LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) extra;
                            // A reply with no gateways means the lock is unbound, so the binding
                            // is cleared both on screen and in deviceStore.
                            if (gateways != null && gateways.length() > 0) {
                                JSONObject gateway = gateways.getJSONObject(0);
                                // device_id is preferred here, with gateway_id as the fallback. An
                                // empty result from both leaves the screen unchanged.
                                String gatewayId = gateway.optString("device_id");
                                if (TextUtils.isEmpty(gatewayId)) {
                                    gatewayId = gateway.optString("gateway_id");
                                }
                                if (!TextUtils.isEmpty(gatewayId)) {
                                    if (TextUtils.isEmpty(gatewayId) && !TextUtils.isEmpty(gatewayIdRef[0])) {
                                        gatewayId = gatewayIdRef[0];
                                    } else if (!TextUtils.isEmpty(gatewayId)) {
                                        // The lock-to-gateway binding is saved before the list is
                                        // updated.
                                        activity.deviceStore.saveBinding(activity.lockMac, gatewayId);
                                    }
                                    // The displayed name falls back to the id when device_name is
                                    // missing.
                                    String gatewayName = gateway.optString("device_name", gatewayId);
                                    boolean online = gateway.optInt("online_status", 0) == 1;
                                    if (activity.gatewayList == null) {
                                        activity.gatewayList = new ArrayList();
                                    }
                                    // The loop updates the first entry with the same deviceId, or
                                    // appends a new RemoteController when none matches, so the
                                    // list never gets a second entry for this gateway.
                                    Iterator it2 = activity.gatewayList.iterator();
                                    while (true) {
                                        if (it2.hasNext()) {
                                            RemoteController remoteController = (RemoteController) it2.next();
                                            if (remoteController != null && gatewayId.equals(remoteController.deviceId)) {
                                                remoteController.isOnline = online;
                                                remoteController.deviceName = gatewayName;
                                                break;
                                            }
                                        } else {
                                            RemoteController remoteController2 = new RemoteController();
                                            remoteController2.deviceId = gatewayId;
                                            remoteController2.deviceName = gatewayName;
                                            remoteController2.isOnline = online;
                                            activity.gatewayList.add(remoteController2);
                                            break;
                                        }
                                    }
                                    // The bound id is set before the refresh so that the runnable
                                    // and the permission update both see it.
                                    activity.boundGatewayId = gatewayId;
                                    if (activity.gatewayAdapter != null) {
                                        activity.runOnUiThread(new GatewayRefreshRunnable(this, 0));
                                    }
                                    activity.updatePermissionsOnUi(activity.copyOwnerPermissions());
                                }
                            } else {
                                activity.boundGatewayId = null;
                                activity.deviceStore.clearBinding(activity.lockMac);
                            }
                        }
                    } catch (Exception e5) {
                        Log.e("LockGatewayAssoc", "【步骤1-网络】处理服务器响应失败", e5);
                    }
                }
                break;
            }
        }
    }

    /**
     * 自动检测并修复排序值重复的问题
     */
    public boolean resolveConflicts(ArrayList<BluetoothDevice> devices) {
        // Null or empty lists return false, the same result as "no conflict", so false alone does
        // not tell the caller whether anything was checked.
        if (devices != null && !devices.isEmpty()) {
            devices.size();
            final ArrayList<BluetoothDevice> backup = copyDevices(devices);
            try {
                // Devices are grouped by sort order. Each group is the list created by
                // FactoryFunction(3), filled in the order the devices appear in the list.
                HashMap map = new HashMap();
                Iterator<BluetoothDevice> it = devices.iterator();
                while (it.hasNext()) {
                    BluetoothDevice next = it.next();
                    ((List) map.computeIfAbsent(next.getSortOrder(), new FactoryFunction(3))).add(next);
                }
                ArrayList<BluetoothDevice> conflicting = new ArrayList<>();
                boolean hasConflict = false;
                Iterator entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    if (((List) entry.getValue()).size() > 1) {
                        hasConflict = true;
                        List group = (List) entry.getValue();
                        // The first device in each group keeps its order, and the rest are queued
                        // to be moved.
                        for (int i = 1; i < group.size(); i++) {
                            conflicting.add((BluetoothDevice) group.get(i));
                        }
                        Log.w("SortOrderValidator", "检测到sort_order冲突: " + String.valueOf(entry.getKey()) + ", 影响设备数量: " + ((List) entry.getValue()).size());
                    }
                }
                if (!hasConflict) {
                    return false;
                }
                conflicting.size();
                try {
                    // Conflicting devices are renumbered above the current maximum, one step each.
                    // For example, A(1), B(2), C(2), D(3) gives a maximum of 3, so C becomes 4 and
                    // the result is [1,2,4,3]. The order across several groups follows HashMap
                    // iteration.
                    int maxSortOrder = devices.stream().mapToInt(new SortOrderKey()).max().orElse(0);
                    Iterator<BluetoothDevice> it2 = conflicting.iterator();
                    while (it2.hasNext()) {
                        BluetoothDevice bluetoothDevice = it2.next();
                        maxSortOrder++;
                        bluetoothDevice.setSortOrder(maxSortOrder);
                        bluetoothDevice.getAddress();
                    }
                    // Only the moved devices are saved, because no other device changed.
                    if (saveDevices(conflicting)) {
                        conflicting.size();
                        return true;
                    }
                    Log.e("SortOrderValidator", "排序冲突修复失败，数据库保存出错");
                    // Error type 1 selects fallback level 3.
                    return fallbackHandle(devices, backup, "数据库保存失败", 1);
                } catch (Exception e) {
                    Log.e("SortOrderValidator", "修复排序冲突过程中发生异常", e);
                    return fallbackHandle(devices, backup, "修复过程异常: " + e.getMessage(), 1);
                }
            } catch (Exception e2) {
                // A failure while grouping is passed as error type 4, which selects fallback level
                // 1.
                return fallbackHandle(devices, backup, EditTextHelper.logErrorAndCreateBuilder(e2, "SortOrderValidator", "检测排序冲突过程中发生异常", "检测过程异常: ").append(e2.getMessage()).toString(), 4);
            }
        }
        return false;
    }

    /**
     * 保存设备列表到数据库
     */
    public boolean saveDevices(ArrayList<BluetoothDevice> devices) {
        // Each device is written separately, and the first failed update or exception returns
        // false. Updates already written are not undone here; fallbackHandle's rollback deals with
        // them.
        DeviceDatabase deviceDatabase = (DeviceDatabase) data;
        if (deviceDatabase == null) {
            Log.e("SortOrderValidator", "数据库帮助类为null，无法保存修复结果");
            return false;
        }
        try {
            Iterator<BluetoothDevice> it = devices.iterator();
            while (it.hasNext()) {
                BluetoothDevice next = it.next();
                if (!deviceDatabase.updateDevice(next)) {
                    Log.e("SortOrderValidator", "更新设备失败: " + next.getAddress());
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("SortOrderValidator", "保存修复结果时发生异常", e);
            return false;
        }
    }

    public void initSmsService(YiLaApplication application) {
        application.getApplicationContext();
        try {
            ApiClient apiClient = ApiClient.getInstance();
            // This overwrites data with a DeviceApi. If construction throws, data keeps its
            // previous value, and sendVerificationCode then depends on that earlier object.
            data = new DeviceApi(apiClient);
        } catch (Exception e) {
            Log.e("AliyunSmsManager", "初始化服务器端短信API失败", e);
        }
    }

    public void sendVerificationCode(String phoneNumber, TextCallback userSession) {
        try {
            // A null phone number throws here. The catch below turns that into an onError message.
            if (phoneNumber.isEmpty()) {
                Log.e("AliyunSmsManager", "手机号为空");
                userSession.onError("手机号不能为空");
                return;
            }
            DeviceApi deviceApi = (DeviceApi) data;
            if (deviceApi != null) {
                // The request runs on a new thread, so the method returns at once. The callback is
                // wrapped in an AppPrefs and handed to the task rather than being called here.
                AppPrefs uiCallbacks = new AppPrefs(1, userSession);
                new Thread(new PermissionTaskRunnable(deviceApi, phoneNumber, uiCallbacks, 3)).start();
                return;
            }
            // With no DeviceApi stored, the caller is told at once through onError and no request
            // is made.
            Log.w("AliyunSmsManager", "服务器端API不可用，使用本地实现");
            userSession.onError("短信服务不可用，请检查服务器连接");
        } catch (Exception e) {
            userSession.onError(EditTextHelper.logErrorAndCreateBuilder(e, "AliyunSmsManager", "sendVerificationCode异常", "发送失败: ").append(e.getMessage()).toString());
        }
    }
}
