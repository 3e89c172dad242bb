/*
 * Keeps the local lock list (adding, updating, looking up, deleting and ordering locks) on top of
 * a device database, a battery cache and shared-preference stores, and also serves as a
 * server-response callback. The Context constructor builds the manager kept in the static
 * instance. The six-argument constructor reuses the same final fields with other types, so what
 * each field holds depends on which constructor ran and on mode. With mode 1 the callback finishes
 * an owner check by storing a PermissionResult and counting down a latch; with any other mode it
 * turns lock-detail JSON into an UnlockPermission for HybridUnlockManager. Adding a lock clears it
 * from a deleted list kept as "MAC|millis" strings, and removing a lock adds an entry and prunes
 * entries older than 30 days before any background server request starts.
 */
package app.lock.callback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.activity.ActivityHolder;
import app.activity.PermissionCallback;
import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.BackgroundTask;
import app.api.LockApi;
import app.api.LockApiCallback;
import app.api.RequestCallback;
import app.device.cache.BatteryCache;
import app.device.DeviceDatabase;
import app.dispatch.SortOrderManager;
import app.lock.DeviceStore;
import app.lock.sync.DeviceSyncManager;
import app.memory.EnhancedPermissionChecker;
import app.memory.PermissionResult;
import app.model.UnlockPermission;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import session.SessionManager;
import app.sync.PackageVersionHelper;
import app.unlock.HybridUnlockManager;
import app.unlock.UnlockCallback;
import app.util.LogUtil;

/**
 * DeviceManager - 设备管理类
 * 
 * 负责门锁设备的增删改查。
 * 同一类也用作服务器请求回调：mode 为 1 时处理门锁归属验证结果，
 * 其他值处理开锁权限详情结果。
 */
public final class DeviceManager implements LockApiCallback {

    // ==================== 单例 ====================
    public static DeviceManager instance;
    /**
     * Selects the branch that onCommand and onSuccess2 take: 1 handles the owner-check result, and
     * any other value handles unlock-permission details. The Context constructor sets 0.
     */
    public final int mode;
    /**
     * In the shared manager this is a plain monitor that serializes database deletes in
     * removeDevice. In a callback instance it holds the CountDownLatch (mode 1) or the
     * BluetoothDevice being unlocked (other modes).
     */
    public final Object lock;
    /**
     * In the shared manager this is a HashMap from uppercase address to the last access time in
     * millis. In a non-1 callback it holds the HybridUnlockManager whose pending entry must be
     * cleared.
     */
    public final Object accessTimes;
    /**
     * In the shared manager this is the application context. In a callback it holds the second id
     * string: the user id compared in mode 1, and the lock MAC used in log lines and rejectUnlock
     * otherwise.
     */
    public final Object appContext;
    /**
     * In the shared manager this is the DeviceDatabase. In a callback it holds the first id
     * string: in mode 1 it is only passed to the EnhancedPermissionChecker loggers, and otherwise
     * it is the user id matched against owner_id and user_id.
     */
    public final Object database;
    /**
     * In the shared manager this is the BatteryCache. In a callback it holds the AtomicReference
     * that receives the PermissionResult (mode 1) or the UnlockCallback to notify (other modes).
     */
    public final Object sorter;

    /**
     * 构造服务器回调实例
     */
    public DeviceManager(Object handler, String firstId, String secondId, Object callback, Object subject, int mode) {
        // The arguments are stored without casts, so a mismatched type shows up only as a
        // ClassCastException when onCommand or onSuccess2 runs. The handler goes to accessTimes,
        // firstId to database, secondId to appContext, callback to sorter and subject to lock.
        this.mode = mode;
        this.accessTimes = handler;
        this.database = firstId;
        this.appContext = secondId;
        this.sorter = callback;
        this.lock = subject;
    }

    /**
     * The null check runs after lock and accessTimes are set but before any context call, so a
     * null context throws IllegalArgumentException instead of an NPE. Only the application context
     * is kept, so the long-lived instance holds no reference to the caller's own context object.
     */
    public DeviceManager(Context context) {
        this.mode = 0;
        this.lock = new Object();
        this.accessTimes = new HashMap<String, Long>();
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.appContext = context.getApplicationContext();
        this.database = DeviceDatabase.getInstance((Context) appContext);
        this.sorter = BatteryCache.getInstance((Context) appContext);
    }

    /**
     * 获取DeviceManager单例实例
     * 
     * @param context 应用上下文，首次调用时用于创建实例
     * @return DeviceManager 单例实例，context为null且尚未创建时返回null
     */
    public static synchronized DeviceManager getInstance(Context context) {
        // An instance is created only once a non-null context arrives. A null context before that
        // returns null, and once the instance exists the context argument is ignored. The
        // synchronized modifier stops two threads from creating separate instances.
        if (instance == null && context != null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Failure path of the server callback; the error string picks both the logged text and the
     * message shown to the user.
     */
    @Override
    public void onCommand(String error) {
        switch (mode) {
            // Stores a failure result and then releases the latch, so the thread waiting on the
            // owner check wakes and reads this failure from the AtomicReference.
            case 1: {
                String message = LogUtil.concat("服务器API调用失败: ", error);
                EnhancedPermissionChecker.logWarning("verifyOwnerFromServer", message, (String) this.database, (String) this.appContext);
                PermissionResult result = PermissionResult.failure("服务器API调用失败: " + error, null);
                ((AtomicReference) this.sorter).set(result);
                ((CountDownLatch) this.lock).countDown();
                return;
            }
            default: {
                // Unlock path: the pending entry for this lock's address is removed from the
                // HybridUnlockManager before the user is told. This cleanup happens even when the
                // callback is null.
                BluetoothDevice device = (BluetoothDevice) this.lock;
                Log.e("HybridUnlockManager", "【权限验证】从服务器获取门锁详情失败: lockMac="
                        + device.getAddress() + ", error=" + error);
                String address = device.getAddress();
                ((HybridUnlockManager) this.accessTimes).removePending(address);
                UnlockCallback callback = (UnlockCallback) this.sorter;
                if (callback != null) {
                    // 将服务器错误转换为用户可读的提示
                    String message;
                    // The checks run in order and the first substring match wins, so an error such
                    // as "timeout 401" maps to the network message and not the login one. Matching
                    // is case-sensitive except for the explicit token/Token pair. For example,
                    // "Timeout" or "FORBIDDEN" matches nothing and falls through to the generic
                    // message with the raw error appended.
                    if (error == null) {
                        message = "无法验证权限，请稍后重试";
                    } else if (error.contains("网络") || error.contains("连接") || error.contains("timeout")
                            || error.contains("time out")) {
                        message = "网络连接失败，请检查网络设置后重试";
                    } else if (error.contains("401") || error.contains("未授权") || error.contains("token")
                            || error.contains("Token")) {
                        message = "登录已过期，请重新登录";
                    } else if (error.contains("403") || error.contains("权限") || error.contains("forbidden")) {
                        message = "您没有此门锁的开锁权限或权限已过期";
                    } else if (error.contains("404") || error.contains("不存在") || error.contains("not found")) {
                        message = "门锁不存在，请重新添加";
                    } else if (error.contains("请求过于频繁") || error.contains("请求正在进行中")) {
                        message = "请求过于频繁，请稍后再试";
                    } else {
                        // For example, an error "HTTP 500" matches none of the branches above and
                        // is shown as the generic prefix followed by "HTTP 500".
                        message = "无法验证权限: ".concat(error);
                    }
                    callback.onFailure(message);
                }
                return;
            }
        }
    }

    @Override
    public void onSuccess2(Object response) {
        switch (mode) {
            // Owner check: a non-empty owner_id decides the result by an exact, case-sensitive
            // comparison with the user id. The permissions array is read only when owner_id is
            // missing or empty.
            case 1: {
                String userId = (String) this.appContext;
                CountDownLatch latch = (CountDownLatch) this.lock;
                AtomicReference resultRef = (AtomicReference) this.sorter;
                // The outer finally calls countDown even if building or storing a result throws,
                // so the waiting thread is released on every path through this branch.
                try {
                    try {
                        // A response that is not a JSONObject throws ClassCastException here and
                        // is stored as the parse-failure result by the catch below.
                        JSONObject object = (JSONObject) response;
                        String ownerId = object.optString("owner_id", "");
                        if (!ownerId.isEmpty()) {
                            boolean equals = ownerId.equals(userId);
                            PermissionResult result = PermissionResult.of("SERVER_API",
                                    "通过服务器API验证，门锁ownerId=".concat(ownerId), equals);
                            result.verified = equals;
                            resultRef.set(result);
                        } else {
                            // 没有owner_id时，从权限列表中查找当前用户的owner角色
                            JSONArray permissions = object.optJSONArray("permissions");
                            boolean isOwner = false;
                            if (permissions != null) {
                                // The first entry whose user_id matches and whose role is exactly
                                // "owner" sets isOwner. An entry for the same user with another
                                // role is passed over, and the scan continues. A null permissions
                                // array gives a not-owner result.
                                for (int i = 0; i < permissions.length(); i++) {
                                    JSONObject permission = permissions.getJSONObject(i);
                                    String permissionUserId = permission.optString("user_id", "");
                                    String role = permission.optString("role", "");
                                    if (permissionUserId.equals(userId) && "owner".equals(role)) {
                                        isOwner = true;
                                        break;
                                    }
                                }
                            }
                            PermissionResult result = PermissionResult.of("SERVER_API", "通过服务器API权限列表验证", isOwner);
                            result.verified = isOwner;
                            resultRef.set(result);
                        }
                    } catch (Exception e) {
                        String message = "解析服务器权限数据时发生异常: " + e.getMessage();
                        EnhancedPermissionChecker.logError("verifyOwnerFromServer", message, (String) this.database, userId, e);
                        resultRef.set(PermissionResult.failure("解析服务器数据异常: " + e.getMessage(), e));
                    }
                } finally {
                    latch.countDown();
                }
                return;
            }
            // Unlock path: builds an UnlockPermission from the lock-detail response. The method
            // then either ends in HybridUnlockManager.continueUnlock or rejects early through
            // rejectUnlock and returns.
            default: {
                BluetoothDevice device = (BluetoothDevice) this.lock;
                UnlockCallback callback = (UnlockCallback) this.sorter;
                HybridUnlockManager manager = (HybridUnlockManager) this.accessTimes;
                try {
                    // Starts from a deny-all permission. A response that is not a JSONObject skips
                    // all parsing and goes straight to continueUnlock with this deny-all value.
                    UnlockPermission permission = new UnlockPermission(0);
                    permission.remoteAllowed = false;
                    permission.bleAllowed = false;
                    permission.gateway = null;
                    permission.password = null;
                    if (response instanceof JSONObject) {
                        JSONObject object = (JSONObject) response;
                        JSONArray permissions = object.optJSONArray("permissions");
                        String ownerId = object.optString("owner_id", "");
                        String userId = (String) this.database;
                        boolean isOwner;
                        // A matching owner_id grants both remote and BLE unlock and skips the
                        // per-user entry scan below. An empty owner_id always takes the non-owner
                        // branch.
                        if (ownerId != null && !ownerId.isEmpty() && ownerId.equals(userId)) {
                            // 主用户拥有全部开锁权限
                            permission.remoteAllowed = true;
                            permission.bleAllowed = true;
                            isOwner = true;
                        } else {
                            isOwner = false;
                        }
                        // found starts as true for an owner, so the "no record" rejection further
                        // down can only ever reject a non-owner.
                        boolean found = isOwner;
                        String lockMac = (String) this.appContext;
                        // Only the first entry whose user_id equals the current user is used. Each
                        // return inside the loop rejects through rejectUnlock and never reaches
                        // continueUnlock.
                        if (!isOwner && permissions != null) {
                            for (int i = 0; i < permissions.length(); i++) {
                                JSONObject entry = permissions.getJSONObject(i);
                                String entryUserId = entry.optString("user_id");
                                entry.optString("role", "guest");
                                String status = entry.optString("status", "ACTIVE");
                                if (userId != null && userId.equals(entryUserId)) {
                                    // A missing status defaults to "ACTIVE", so only an explicit
                                    // value other than "ACTIVE" rejects here as revoked.
                                    if (!"ACTIVE".equals(status)) {
                                        Log.w("HybridUnlockManager", "【权限验证】权限状态无效: lockMac=" + lockMac
                                                + ", status=" + status);
                                        HybridUnlockManager.rejectUnlock(manager, lockMac, "您的权限已被撤销，无法开锁", callback);
                                        return;
                                    }
                                    int remoteAllowed = entry.optInt("remote_allowed", 0);
                                    int bleAllowed = entry.optInt("ble_allowed", 0);
                                    // Times are compared in whole seconds. For example, with now =
                                    // 5000, starts_at = 0 and expires_at = 4000, expiresAt < now
                                    // and the share is rejected. starts_at = 5500 would also
                                    // reject because it lies ahead of now.
                                    long now = System.currentTimeMillis() / 1000;
                                    long startsAt = entry.optLong("starts_at", 0L);
                                    long expiresAt = entry.optLong("expires_at", 0L);
                                    // A share outside its time window opens nothing; 0 means no limit.
                                    if (startsAt > now || (expiresAt > 0L && expiresAt < now)) {
                                        HybridUnlockManager.rejectUnlock(manager, lockMac, "您没有此门锁的开锁权限或权限已过期", callback);
                                        return;
                                    }
                                    String passwordMd5 = entry.optString("password_md5");
                                    String originalPassword = entry.optString("original_password");
                                    // Each channel is granted only when its field is exactly 1. A
                                    // missing field defaults to 0 and counts as denied.
                                    permission.remoteAllowed = remoteAllowed == 1;
                                    permission.bleAllowed = bleAllowed == 1;
                                    // original_password is used when it is non-empty, and
                                    // password_md5 otherwise. optString without a default returns
                                    // "" for a missing key, so the password is empty when both
                                    // keys are absent.
                                    if (!TextUtils.isEmpty(originalPassword)) {
                                        permission.password = originalPassword;
                                    } else {
                                        permission.password = passwordMd5;
                                    }
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // This is reached with found false only for a non-owner who has no
                        // matching entry or no permissions array at all.
                        if (!found) {
                            Log.w("HybridUnlockManager", "【权限验证】未找到权限记录: lockMac=" + lockMac + ", userId=" + userId);
                            HybridUnlockManager.rejectUnlock(manager, lockMac, "您没有开锁权限", callback);
                            return;
                        }
                        // A non-owner whose entry grants neither channel is rejected here with the
                        // same message as a missing record.
                        if (!isOwner && !permission.remoteAllowed && !permission.bleAllowed) {
                            Log.w("HybridUnlockManager", "【权限验证】没有任何开锁权限: lockMac=" + lockMac);
                            HybridUnlockManager.rejectUnlock(manager, lockMac, "您没有开锁权限", callback);
                            return;
                        }
                        // The server gateway list is checked first: "gateways" is used, falling
                        // back to "gateway_relations" when it is absent or empty. The gateway id
                        // comes from device_id or else gateway_id, and the display name defaults
                        // to that id. If the first entry has no usable id, gateway stays null
                        // while remoteAllowed stays true.
                        if (permission.remoteAllowed) {
                            // 远程开锁需要关联网关：优先使用服务器返回的网关信息
                            JSONArray gateways = object.optJSONArray("gateways");
                            if (gateways == null || gateways.length() == 0) {
                                gateways = object.optJSONArray("gateway_relations");
                            }
                            if (gateways != null && gateways.length() > 0) {
                                JSONObject gatewayJson = gateways.getJSONObject(0);
                                String gatewayId = gatewayJson.optString("device_id");
                                if (TextUtils.isEmpty(gatewayId)) {
                                    gatewayId = gatewayJson.optString("gateway_id");
                                }
                                int onlineStatus = gatewayJson.optInt("online_status", 0);
                                if (!TextUtils.isEmpty(gatewayId)) {
                                    RemoteController gateway = new RemoteController();
                                    gateway.deviceId = gatewayId;
                                    gateway.deviceName = gatewayJson.optString("device_name", gatewayId);
                                    gateway.isOnline = onlineStatus == 1;
                                    permission.gateway = gateway;
                                }
                            } else if (isOwner) {
                                // 主用户：服务器未返回网关时从本地映射查找
                                try {
                                    // Only owners fall back to the local controller mapped to this
                                    // lock MAC. If no controller is found or the lookup throws,
                                    // remote unlock is switched off, and continueUnlock gets BLE
                                    // only.
                                    RemoteController gateway = RemoteControllerManager.getInstance().findControllerByLockMac(lockMac);
                                    if (gateway != null) {
                                        permission.gateway = gateway;
                                    } else {
                                        permission.remoteAllowed = false;
                                    }
                                } catch (Exception e) {
                                    Log.e("HybridUnlockManager", "从本地数据库获取关联网关失败", e);
                                    permission.remoteAllowed = false;
                                }
                            }
                        }
                    }
                    // Every accepted path ends here; all rejections have already returned above.
                    HybridUnlockManager.continueUnlock(manager, device, permission, callback);
                    return;
                } catch (Exception e) {
                    // An exception while parsing, such as getJSONObject on an array element that
                    // is not an object, clears the pending entry and reports a generic failure
                    // through the callback.
                    Log.e("HybridUnlockManager", "处理服务器返回的门锁详情失败", e);
                    manager.removePending(device.getAddress());
                    callback.onFailure("获取权限信息失败，请稍后重试");
                    return;
                }
            }
        }
    }

    /**
     * 添加门锁
     * 
     * 如果门锁已存在（根据 lockMac 判断），则更新现有门锁。
     * 
     * @param device 门锁对象
     * @return true：添加或更新成功，false：失败
     */
    public boolean addDevice(BluetoothDevice device) {
        // Any exception returns false. The steps run in this order: normalize the MAC, clear
        // deleted-list entries, sanitize the password of a re-added lock, update if the lock
        // exists, otherwise fill in defaults, insert with an update fallback, then record the add
        // time and broadcast.
        DeviceDatabase database = (DeviceDatabase) this.database;
        Context appContext = (Context) this.appContext;
        try {
            // 【MAC格式统一】确保address是大写格式（在方法开始就统一，避免数据库操作时格式不一致）
            String deviceAddress = device.getAddress();
            if (deviceAddress != null) {
                deviceAddress = deviceAddress.toUpperCase();
                device.setAddress(deviceAddress);
            }
            
            // 检查是否在已删除列表中，如果存在则移除（重新添加门锁）
            boolean found = false;
            // Deleted-list entries have the form "MAC|millis". Every entry whose part before the
            // bar equals the address is removed, so repeated deletes of one lock are all cleared.
            // Matches are collected first and then removed through PackageVersionHelper, not
            // during the loop over the loaded set.
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("device_deleted_list", Context.MODE_PRIVATE);
                HashSet<String> deletedList = PackageVersionHelper.loadDeletedList(prefs);
                String addressUpper = deviceAddress.toUpperCase();
                HashSet<String> toRemove = new HashSet<>();
                for (String item : deletedList) {
                    String[] parts = item.split("\\|");
                    if (parts.length > 0 && parts[0].equals(addressUpper)) {
                        toRemove.add(item);
                        found = true;
                    }
                }
                for (String item : toRemove) {
                    PackageVersionHelper.removeDeletedEntry(prefs, item);
                }
            } catch (Exception e) {
                Log.e("DeviceManager", "移除已删除门锁列表失败", e);
            }
            
            // 【密码验证】重新添加的门锁：密码不是有效的6位数字时清空
            if (found) {
                // Only for a re-added lock: a non-empty password that is not exactly six digits is
                // blanked, while null or empty passwords are left alone. For example, "12345" and
                // "12a456" are cleared and "123456" is kept.
                try {
                    String password = device.getPassword();
                    if (password != null && !password.isEmpty()
                            && (password.length() != 6 || !password.matches("^[0-9]{6}$"))) {
                        device.setPassword("");
                    }
                } catch (Exception e) {
                    Log.w("DeviceManager", "处理重新添加门锁的密码失败", e);
                }
            }

            // 检查门锁是否已存在（使用大写地址进行查询，确保一致性）
            if (database.hasDevice(deviceAddress)) {
                // 若已存在，更新现有门锁；传入密码无效时仅记录警告
                String password = device.getPassword();
                // An existing lock always goes through updateDevice, which also syncs when a phone
                // session exists. An invalid password here only produces a warning and does not
                // stop the update.
                if (password == null || password.length() != 6 || !password.matches("^[0-9]{6}$")) {
                    Log.w("DeviceManager", "设备已存在，但传入的设备对象没有有效密码，保留数据库中的密码: " + deviceAddress);
                }
                return updateDevice(device);
            }

            // 如果设备名称为空或空字符串，生成默认名称
            String deviceName = device.getName();
            // The default name counts the stored locks before the insert, so with 3 locks stored
            // the new one is named "门锁4".
            if (deviceName == null || deviceName.trim().isEmpty()) {
                int count = database.getAllDevices().size();
                String defaultName = "门锁" + (count + 1);
                device.setName(defaultName);
                device.getName();
            }
            
            // 确保共享设备判断逻辑一致性，owner_id保持不变
            if (device.getOwnerId() == null || device.getOwnerId().isEmpty()) {
                // 本地设备
                device.setShared(false);
            } else {
                // 有owner_id时只修正is_shared标志
                boolean shouldBeShared = device.getOwnerId() != null 
                        && !device.getOwnerId().isEmpty();
                // In this branch the owner id is non-empty, so a lock arriving unshared is flipped
                // to shared. A lock with no owner id is always forced to unshared above.
                if (!device.isShared() && shouldBeShared) {
                    // 只修正is_shared，不修改owner_id
                    device.setShared(true);
                    device.getOwnerId();
                } else {
                    device.isShared();
                    device.getOwnerId();
                }
            }
            
            // 确保敏感字段同步状态正确
            if (device.getOwnerId() == null || device.getOwnerId().isEmpty()) {
                // A lock with no owner id is marked as not sensitive-synced. A lock with an owner
                // id keeps whatever flag it arrived with.
                device.setSensitiveSynced(false); // 本地设备无需同步敏感字段
            }
            
            // 插入数据库（设备不存在，执行插入操作）
            boolean result = database.insertDevice(device);
            // 如果插入失败，尝试作为更新操作重试
            if (!result) {
                // When the insert returns false, the same object is written as an update. Only
                // this fallback path syncs to the server, only when the session has a phone, and
                // any sync exception is ignored.
                Log.w("DeviceManager", "添加门锁初次失败，尝试作为更新操作重试: " + device.getAddress());
                if (database.updateDevice(device)) {
                    device.getAddress();
                    // 更新成功后，已登录时同步到服务器
                    if (appContext != null) {
                        try {
                            if (SessionManager.getInstance().hasPhone()) {
                                DeviceSyncManager syncManager = DeviceSyncManager.getInstance();
                                // init is called with the application context before each sync
                                // call, both here and in updateDevice.
                                syncManager.init(appContext);
                                syncManager.syncDeviceAsync(device);
                            }
                        } catch (Exception e) {}
                    }
                    result = true;
                } else {
                    Log.e("DeviceManager", "添加门锁彻底失败（添加和更新均无效）: " + device.getAddress());
                }
            }

            // 添加成功：记录添加时间并发送广播
            if (result) {
                // Reached after a successful insert or a successful fallback update; both record
                // the add time and broadcast.
                device.getAddress();
                String lockMac = device.getAddress();
                
                // 记录门锁添加时间到本地存储
                if (lockMac != null && !lockMac.isEmpty()) {
                    try {
                        // lock_added_times maps the uppercase MAC to the add time in millis;
                        // removeDevice deletes the same key. apply writes asynchronously, and a
                        // failure here does not change the result.
                        SharedPreferences prefs = appContext.getSharedPreferences("lock_added_times", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        String lockMacUpper = lockMac.toUpperCase();
                        long currentTimestamp = System.currentTimeMillis();
                        editor.putLong(lockMacUpper, currentTimestamp);
                        editor.apply();
                    } catch (Exception e) {
                        Log.e("DeviceManager", "记录门锁添加时间失败: " + lockMac, e);
                    }
                }
                
                // 添加设备后发送广播通知，附带新门锁MAC地址
                try {
                    // The intent is limited to this app's package and carries the uppercase MAC as
                    // new_lock_mac. Broadcast errors are ignored and leave result unchanged.
                    Intent intent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                    intent.setPackage(appContext.getPackageName());
                    String devMac = device.getAddress() != null ? device.getAddress().toUpperCase() : null;
                    if (devMac != null) {
                        intent.putExtra("new_lock_mac", devMac);
                    }
                    appContext.sendBroadcast(intent);
                } catch (Exception e) {}
                device.getAddress();
            } else {
                Log.e("DeviceManager", "添加门锁失败: " + device.getAddress());
            }

            return result;
        } catch (Exception e) {
            Log.e("DeviceManager", "添加门锁出错", e);
            return false;
        }
    }

    /**
     * 更新门锁信息，已登录时同步到服务器
     */
    public boolean updateDevice(BluetoothDevice device) {
        // A null device returns false without touching the database.
        if (device == null) {
            Log.e("DeviceManager", "门锁参数为空");
            return false;
        }

        try {
            // 更新数据库
            boolean result = ((DeviceDatabase) database).updateDevice(device);

            // Sync runs only after a successful local update and only when the session has a
            // phone. An exception from the session or sync code is caught below, so the method
            // returns false even though the database write has already succeeded.
            if (result) {
                device.getAddress();

                // 同步更新到服务器
                Context appContext = (Context) this.appContext;
                if (appContext != null) {
                    if (SessionManager.getInstance().hasPhone()) {
                        DeviceSyncManager syncManager = DeviceSyncManager.getInstance();
                        syncManager.init(appContext);
                        syncManager.syncDeviceAsync(device);
                    }
                }
            } else {
                Log.e("DeviceManager", "更新门锁失败: " + device.getAddress());
            }

            return result;
        } catch (Exception e) {
            Log.e("DeviceManager", "更新门锁出错", e);
            return false;
        }
    }
    
    /**
     * 更新门锁信息（不同步到服务器）
     * 
     * 此方法仅更新本地数据库，不触发同步。
     * 
     * @param device 门锁对象
     * @return 更新成功返回true，失败返回false
     */
    public boolean updateDeviceWithoutSync(BluetoothDevice device) {
        // Uses the same database write as updateDevice but never calls DeviceSyncManager, so the
        // change stays local.
        DeviceDatabase database = (DeviceDatabase) this.database;
        if (device == null) {
            Log.e("DeviceManager", "门锁参数为空");
            return false;
        }

        // 记录更新前的配置（用于调试）
        Log.e("DeviceManager", "【updateDeviceWithoutSync】准备更新: address=" + device.getAddress() + 
                ", name=" + device.getName() + 
                ", openTime=" + device.getOpenTime() + 
                ", waitTime=" + device.getWaitTime() + 
                ", closeTime=" + device.getCloseTime() + 
                ", attribute=" + device.getAttribute());

        try {
            // 仅更新本地数据库，不触发同步
            boolean result = database.updateDevice(device);
            
            // The read-back only logs the stored fields; what it finds does not affect the
            // returned value.
            if (result) {
                device.getAddress();
                
                // 验证更新：立即从数据库读取，确认数据已保存
                BluetoothDevice verifyDevice = database.getDevice(device.getAddress());
                if (verifyDevice != null) {
                    Log.e("DeviceManager", "【updateDeviceWithoutSync】验证数据库: address=" + verifyDevice.getAddress() + 
                            ", name=" + verifyDevice.getName() + 
                            ", openTime=" + verifyDevice.getOpenTime() + 
                            ", waitTime=" + verifyDevice.getWaitTime() + 
                            ", closeTime=" + verifyDevice.getCloseTime() + 
                            ", attribute=" + verifyDevice.getAttribute());
                }
            } else {
                Log.e("DeviceManager", "更新门锁失败: " + device.getAddress());
            }

            return result;
        } catch (Exception e) {
            Log.e("DeviceManager", "更新门锁出错", e);
            return false;
        }
    }

    /**
     * 获取门锁列表
     * 
     * @return 门锁列表
     */
    public ArrayList<BluetoothDevice> getDevices() {
        // Returns the database list, which may have been re-read after sort fixes. If anything
        // throws, a new empty list is returned instead.
        Context appContext = (Context) this.appContext;
        DeviceDatabase database = (DeviceDatabase) this.database;
        BatteryCache sorter = (BatteryCache) this.sorter;
        try {
            // 清空电池缓存
            if (sorter != null) {
                // The battery cache is cleared first and refilled only from a non-empty list, so
                // an empty database leaves it empty.
                sorter.clear();
            }

            // 从数据库获取门锁列表
            ArrayList<BluetoothDevice> devices = database.getAllDevices();
            if (devices.size() > 0) {
                // 更新电池缓存
                if (sorter != null) {
                    sorter.cacheDevices(devices);
                }

                // 检查用户手动排序标记
                boolean needsSort = false;
                if (appContext != null) {
                    try {
                        // The user_manual_sorting flag selects the branch below. If reading it
                        // fails, the default ordering is used.
                        SharedPreferences prefs = appContext.getSharedPreferences("device_sorting", Context.MODE_PRIVATE);
                        needsSort = prefs.getBoolean("user_manual_sorting", false);
                        if (needsSort) {
                            prefs.getLong("manual_sorting_timestamp", 0);
                        }
                    } catch (Exception e) {
                        Log.e("DeviceManager", "检查用户手动排序标记时发生异常", e);
                        needsSort = false;
                    }
                }

                // Manual order: duplicate sort_order values are resolved, but no default order is
                // applied, so the user's arrangement is kept.
                if (needsSort) {
                    // 用户手动排序：只处理重复的sort_order值
                    if (new SortOrderManager(database, appContext).resolveConflicts(devices)) {
                        // 如果有重复值被修复，重新读取
                        devices = reloadDevices();
                    }
                    
                    // 验证排序状态（仅用于日志记录，不进行自动修复）
                    validateSortOrder(devices);
                } else {
                    // 【默认排序逻辑】
                    // 1. 处理可能存在的sort_order冲突
                    SortOrderManager sortOrderManager = new SortOrderManager(database, appContext);
                    // Whenever SortOrderManager reports a change, the list is re-read from the
                    // database, so later steps see the stored values and not the earlier objects.
                    if (sortOrderManager.resolveConflicts(devices)) {
                        devices = reloadDevices();
                    }

                    // 2. 所有设备的sort_order都<=0时应用默认排序
                    boolean needSortDefaultOrder = false;
                    // After a reload the list can be empty, and allMatch on an empty stream is
                    // true, so this check stops the default order from running on no devices.
                    if (devices.size() > 0) {
                        // The default order applies only when every sort_order is zero or
                        // negative. For example, [0, 0, -1] triggers it and [0, 3, 0] does not.
                        needSortDefaultOrder = devices.stream().allMatch(d -> d.getSortOrder() <= 0);
                    }
                    
                    if (needSortDefaultOrder) {
                        boolean orderChanged = sortOrderManager.applyDefaultOrder(devices);
                        if (orderChanged) {
                            devices = reloadDevices();
                        }
                    }

                    // 3. 验证排序状态
                    validateSortOrder(devices);
                }
                
                // 检查共享设备的owner_id完整性
                for (BluetoothDevice device : devices) {
                    if (device != null && device.isShared()
                            && (device.getOwnerId() == null || device.getOwnerId().isEmpty())) {
                        device.getAddress();
                    }
                }
            }

            return devices;
        } catch (Exception e) {
            Log.e("DeviceManager", "获取门锁列表失败", e);
            return new ArrayList<>();
        }
    }

    /**
     * 根据设备地址获取门锁
     * 
     * @param address 门锁地址
     * @return 门锁对象，如果不存在返回null
     */
    public BluetoothDevice getDevice(String address) {
        // A null or empty address returns null before the database is used. The address is passed
        // on as given and not uppercased, unlike in addDevice.
        if (address == null || address.isEmpty()) {
            Log.e("DeviceManager", "门锁地址无效");
            return null;
        }

        try {
            return ((DeviceDatabase) database).getDevice(address);
        } catch (Exception e) {
            Log.e("DeviceManager", "根据地址获取门锁出错", e);
            return null;
        }
    }

    /**
     * 检查门锁是否存在
     * 
     * @param address 门锁地址
     * @return true：存在，false：不存在
     */
    public boolean hasDevice(String address) {
        // Uses the same guards as getDevice; a database exception is reported as "not present".
        if (address == null || address.isEmpty()) {
            Log.e("DeviceManager", "门锁地址无效");
            return false;
        }

        try {
            return ((DeviceDatabase) database).hasDevice(address);
        } catch (Exception e) {
            Log.e("DeviceManager", "检查门锁是否存在出错", e);
            return false;
        }
    }

    /**
     * 检查门锁是否在已删除列表中
     * 
     * @param address 门锁地址
     * @return true：在已删除列表中
     */
    public boolean isInDeletedList(String address) {
        // The input is uppercased before it is compared with the part before the bar in each
        // "MAC|millis" entry. Expired entries still count until purgeExpiredDeletedEntries removes
        // them. Errors are logged and return false.
        if (address != null && !address.isEmpty()) {
            try {
                HashSet<String> deletedList = PackageVersionHelper.loadDeletedList(
                        ((Context) appContext).getSharedPreferences("device_deleted_list", Context.MODE_PRIVATE));
                String addressUpper = address.toUpperCase();
                for (String item : deletedList) {
                    String[] parts = item.split("\\|");
                    if (parts.length > 0 && parts[0].equals(addressUpper)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("DeviceManager", "检查已删除列表失败", e);
            }
        }
        return false;
    }

    /**
     * 记录门锁的最近访问时间
     * 
     * @param address 门锁地址
     */
    public void recordAccessTime(String address) {
        if (address != null && !address.isEmpty()) {
            String addressUpper = address.toUpperCase();
            // The map only exists on the instance built by the Context constructor. Synchronizing
            // on it serializes concurrent puts, and a later call for the same MAC overwrites the
            // earlier time.
            HashMap<String, Long> times = (HashMap<String, Long>) accessTimes;
            synchronized (times) {
                times.put(addressUpper, System.currentTimeMillis());
            }
        }
    }

    /**
     * 删除门锁
     * 
     * <p>此方法会：
     * <ul>
     *   <li>从本地数据库删除门锁</li>
     *   <li>清理添加时间记录、绑定关系和本地网关映射</li>
     *   <li>发送LOCK_DELETED广播，再发送ACTION_DEVICES_UPDATED广播</li>
     *   <li>将门锁添加到已删除列表</li>
     *   <li>网络可用时，根据是否为主用户向服务器发送请求</li>
     * </ul>
     * 
     * @param address 门锁地址
     * @param listener 操作监听器（可选）
     * @param shouldSyncToServer 是否同步到服务器
     * @param deleteReason 删除原因，为空时使用"user"
     * @return true：删除成功，false：删除失败
     */
    public boolean removeDevice(String address, OperationListener listener, boolean shouldSyncToServer, String deleteReason) {
        // Returns false for an invalid address, for a failed network check when sync was wanted,
        // or for an exception. A failed local delete by itself still returns true.
        DeviceDatabase database = (DeviceDatabase) this.database;
        Context appContext = (Context) this.appContext;
        if (address == null || address.isEmpty()) {
            Log.e("DeviceManager", "门锁地址无效");
            if (listener != null) {
                listener.onCommand("门锁地址无效");
            }
            return false;
        }

        try {
            BluetoothDevice device = getDevice(address);
            // A missing local record does not stop the removal: the database delete, the
            // deleted-list entry and the pruning still run, but both no-device cases below turn
            // server sync off.
            if (device == null) {
                Log.w("DeviceManager", "门锁不存在于本地数据库，尝试强制删除: " + address);
            }

            // 获取当前用户ID
            SessionManager sessionManager = SessionManager.getInstance();
            String phone = (sessionManager != null) ? (String) sessionManager.userPhone : null;

            // 判断操作权限
            boolean canSync = false;
            boolean isOwner = false;
            String ownerId = null;
            // 发送服务器请求时使用的用户标识
            String requesterId = null;

            // There are four cases. Device with phone: owner if unshared or if the owner id equals
            // the phone, and sync is allowed. No device with phone: local delete only. Device
            // without phone: owner if unshared, the requester is ANDROID_ID or "guest", and sync
            // is allowed. Neither: local delete only.
            if (device != null && phone != null) {
                if (!device.isShared()) {
                    // 本地门锁：视为主用户
                    isOwner = true;
                } else {
                    // 共享门锁：根据owner_id判断是否为主用户
                    String deviceOwnerId = device.getOwnerId();
                    // The comparison with userPhone is exact, so an owner id stored in another
                    // format makes the user a non-owner, and the non-owner server path is used.
                    isOwner = !TextUtils.isEmpty(deviceOwnerId) && deviceOwnerId.equals(phone);
                }
                ownerId = phone;
                requesterId = phone;
                canSync = true;
            } else if (device == null && phone != null) {
                // 门锁不存在但用户已登录：仅本地删除
                isOwner = false;
                canSync = false;
                ownerId = phone;
                requesterId = phone;
            } else if (device != null && phone == null) {
                // 门锁存在但用户未登录：本地门锁视为主用户
                if (!device.isShared()) {
                    isOwner = true;
                } else {
                    isOwner = false;
                }
                // 使用设备Android ID作为请求标识
                String deviceId = "guest";
                try {
                    // ANDROID_ID can be null, and any lookup error also falls back to the literal
                    // "guest" as the requester id.
                    deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (deviceId == null) deviceId = "guest";
                } catch (Exception e) {
                    deviceId = "guest";
                }
                requesterId = deviceId;
                canSync = true;
                ownerId = "PENDING"; // 使用PENDING作为占位符
            } else {
                // device == null && phone == null：门锁不存在且用户未登录，仅本地删除
                canSync = false;
                ownerId = null;
                requesterId = null;
                isOwner = false;
            }

            // 如果指定不同步，或者无法确定用户ID，则不同步
            shouldSyncToServer = shouldSyncToServer && canSync;

            if (ownerId != null) {
                ownerId.isEmpty();
            }

            // 安全清除设备对象中的敏感数据（密码等）
            try {
                if (device != null) {
                    // Only the password on the in-memory object is blanked, before the database
                    // row is deleted.
                    device.setPassword("");
                }
            } catch (Exception e) {
                Log.w("DeviceManager", "清除设备对象密码失败", e);
            }

            boolean deleted;

            // 加锁保护删除操作，确保线程安全
            synchronized (lock) {
                // lock is the monitor created by the Context constructor, so concurrent
                // removeDevice calls on the shared instance delete one at a time.
                deleted = database.deleteDeviceWithRetry(address);
            }

            // A failed delete skips the added-time, binding, broadcast and gateway cleanup. It
            // still adds the deleted-list entry, calls onCancel and may still sync.
            if (!deleted) {
                Log.w("DeviceManager", "删除本地门锁失败（可能已不存在或数据库锁定）: lockMac=" + address);
            } else {
                
                // 从本地存储中移除门锁添加时间记录
                if (!address.isEmpty()) {
                    try {
                        SharedPreferences prefs = appContext.getSharedPreferences("lock_added_times", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        String lockMacUpper = address.toUpperCase();
                        editor.remove(lockMacUpper);
                        editor.apply();
                    } catch (Exception e) {
                        Log.e("DeviceManager", "清除门锁添加时间记录失败: " + address, e);
                    }
                }

                // 清除门锁绑定关系，失败不影响删除流程
                try {
                    DeviceStore deviceStore = DeviceStore.getInstance(appContext);
                    deviceStore.clearBinding(address);
                } catch (Exception e) {
                    Log.w("DeviceManager", "清除门锁绑定关系失败: lockMac=" + address + ", error=" + e.getMessage(), e);
                }

                // 发送LOCK_DELETED广播
                try {
                    // LOCK_DELETED is sent before ACTION_DEVICES_UPDATED. deleteReason defaults to
                    // "user" when it is null or empty, and lockMac carries the address as passed
                    // in, not uppercased.
                    Intent deleteIntent = new Intent("com.telrirel.bledemo.LOCK_DELETED");
                    deleteIntent.setPackage(appContext.getPackageName());
                    deleteIntent.putExtra("lockMac", address);
                    String reason = !TextUtils.isEmpty(deleteReason) ? deleteReason : "user";
                    deleteIntent.putExtra("deleteReason", reason);
                    appContext.sendBroadcast(deleteIntent);
                } catch (Exception e) {}

                // 通知设备列表已更新
                try {
                    Intent intent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                } catch (Exception e) {
                }

                // 清理本地网关映射关系，避免删除门锁后网关映射仍然存在
                try {
                    // Every controller is checked for the uppercase MAC and its slot is removed,
                    // so a lock mapped in several controllers is cleared from each. init runs
                    // before the list is read.
                    RemoteControllerManager remoteControllerManager = RemoteControllerManager.getInstance();
                    remoteControllerManager.init(appContext);
                    ArrayList<RemoteController> controllers = remoteControllerManager.getAllControllers();
                    String lockMacUpper = address.toUpperCase();
                    for (RemoteController controller : controllers) {
                        if (controller == null) continue;
                        int lockIndex = controller.getLockIndex(lockMacUpper);
                        if (lockIndex >= 0) {
                            // 删除对应的槽位映射
                            remoteControllerManager.deleteLockSlot(controller.controllerId, lockIndex);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DeviceManager", "清理本地网关映射失败", e);
                }
            }

            // 通知监听器本地删除已完成
            if (listener != null) {
                try {
                    // onCancel fires once local work is done and before any server request. The
                    // same listener can still receive onCommand afterwards, for example when the
                    // network check fails.
                    listener.onCancel();
                } catch (Exception e) {
                    // 忽略接口回调异常
                }
            }

            // 记录到已删除列表中，附带删除时间戳用于后续清理
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("device_deleted_list", Context.MODE_PRIVATE);
                // An entry is the uppercase MAC, a bar and the current millis. A repeated delete
                // adds a second entry because its timestamp differs, and addDevice later removes
                // all of them.
                String entry = address.toUpperCase() + "|" + System.currentTimeMillis();
                if (prefs != null && !TextUtils.isEmpty("deleted_lock_macs") && !TextUtils.isEmpty(entry)) {
                    HashSet<String> set = PackageVersionHelper.loadDeletedList(prefs);
                    set.add(entry);
                    PackageVersionHelper.saveDeletedList(prefs, set);
                }
                // 在添加新记录后立即触发清理检查
                purgeExpiredDeletedEntries(prefs);
            } catch (Exception e) {
                Log.e("DeviceManager", "记录已删除门锁失败", e);
            }

            // 需要同步时，根据是否为主用户向服务器发送请求
            if (shouldSyncToServer && appContext != null && requesterId != null && !requesterId.isEmpty()) {
                boolean shouldSync = true;
                try {
                    // 检查网络状态：有互联网连接且已验证
                    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        Network activeNetwork = cm.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                            if (capabilities != null) {
                                boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                                if (!hasInternet || !isValidated) {
                                    shouldSync = false;
                                }
                            } else {
                                shouldSync = false;
                            }
                        } else {
                            shouldSync = false;
                        }
                    } else {
                        shouldSync = false;
                    }
                } catch (Exception e) {
                    Log.w("DeviceManager", "检查网络状态失败", e);
                    shouldSync = false;
                }

                if (shouldSync) {
                    try {
                        // 初始化ApiClient并设置请求标识
                        ApiClient apiClient = ApiClient.getInstance();
                        if (apiClient != null) {
                            apiClient.init(appContext);
                            // The requester id is written onto the ApiClient instance before
                            // either request is built.
                            apiClient.deviceId = requesterId;
                        }

                        // For an owner, a lock-detail request is sent first and any exception from
                        // it is ignored. The delete then runs on a new thread with a
                        // HybridUnlockManager callback built from this manager, the listener and
                        // the address.
                        if (isOwner) {
                            // 主用户：先获取门锁详情
                            try {
                                LockApi detailApi = new LockApi(apiClient);
                                detailApi.getLockDetail(address, requesterId, new ActivityHolder(address, detailApi, requesterId, 26, false));
                            } catch (Exception e) {
                                Log.w("DeviceManager", "预取消关联流程异常(忽略继续删除)", e);
                            }
                        }
                        if (isOwner) {
                            // 主用户：后台发送删除门锁请求
                            LockApi lockApi = new LockApi(apiClient);
                            HybridUnlockManager deleteCallback = new HybridUnlockManager(4, requesterId, this, listener, address);
                            new Thread(new BackgroundTask(lockApi, address, requesterId, deleteCallback, 2)).start();
                            // Returns true as soon as the thread starts. The server outcome is not
                            // part of this return value.
                            return true; // 本地删除已完成，服务器请求已发送
                        }
                        // 非主用户：通过ApiRequester后台发送请求
                        ApiRequester requester = new ApiRequester(apiClient);
                        PermissionCallback unbindCallback = new PermissionCallback(this, address, requesterId, listener, 4);
                        new Thread(new BackgroundTask(requester, address, requesterId, unbindCallback, 4)).start();
                        return true; // 本地删除已完成，服务器请求已发送
                    } catch (Exception e) {
                        Log.e("DeviceManager", "同步删除到服务器失败: " + address, e);
                        if (listener != null) {
                            listener.onCommand("删除门锁失败: " + e.getMessage());
                        }
                        return true;
                    }
                } else {
                    // 网络不可用时，只记录日志，不抛出异常
                    Log.w("DeviceManager", "删除门锁需要网络连接，当前网络不可用: address=" + address);
                    if (listener != null) {
                        listener.onCommand("删除门锁需要网络连接，请检查网络设置");
                    }
                    // Offline with sync requested returns false, even though the local delete, the
                    // broadcasts and the deleted-list entry are already done.
                    return false; // 返回失败，因为无法同步到服务器
                }
            } else if (!shouldSyncToServer) {
                // Local-only removals log the reason fields here and fall through to return true.
                Log.w("DeviceManager", "不同步到服务器: address=" + address + ", shouldSync=" + shouldSyncToServer + 
                        ", userId=" + (phone == null ? "null" : phone) + 
                        ", device存在=" + (device != null));
            } else {
                // 无法同步到服务器（context为null或请求标识为空）
                Log.w("DeviceManager", "无法同步到服务器: address=" + address + 
                        ", context=" + (appContext != null) + 
                        ", userId=" + (phone == null ? "null" : phone));
            }

            return true;
        } catch (Exception e) {
            Log.e("DeviceManager", "删除门锁出错", e);
            if (listener != null) {
                listener.onCommand("删除失败: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * 重新加载设备列表
     * @return 重新加载后的设备列表，如果失败则返回空列表
     */
    public ArrayList<BluetoothDevice> reloadDevices() {
        // On failure it returns an empty list, so getDevices continues with no devices.
        try {
            ArrayList<BluetoothDevice> devices = ((DeviceDatabase) database).getAllDevices();
            devices.size();
            return devices;
        } catch (Exception e) {
            Log.e("DeviceManager", "设备列表重新加载失败，使用空列表作为降级", e);
            return new ArrayList<>();
        }
    }

    /**
     * 从已删除列表中移除门锁
     * 
     * @param address 门锁地址
     */
    public void removeFromDeletedList(String address) {
        // Uses the same matching as the deleted-list step in addDevice: the uppercase input
        // against the part before the bar. A null address throws NullPointerException because this
        // check sits outside the try.
        if (address.isEmpty()) {
            return;
        }
        try {
            SharedPreferences prefs = ((Context) appContext).getSharedPreferences("device_deleted_list", Context.MODE_PRIVATE);
            HashSet<String> deletedList = PackageVersionHelper.loadDeletedList(prefs);
            String addressUpper = address.toUpperCase();
            HashSet<String> toRemove = new HashSet<>();
            for (String item : deletedList) {
                String[] parts = item.split("\\|");
                if (parts.length > 0 && parts[0].equals(addressUpper)) {
                    toRemove.add(item);
                }
            }
            if (!toRemove.isEmpty()) {
                for (String item : toRemove) {
                    PackageVersionHelper.removeDeletedEntry(prefs, item);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceManager", "从已删除列表移除门锁失败: " + address, e);
        }
    }

    /**
     * 验证设备排序状态，发现问题时记录排序详情
     * @param devices 设备列表
     */
    public void validateSortOrder(ArrayList<BluetoothDevice> devices) {
        // Only logs: an invalid result prints the list through logSortOrder, and nothing is
        // repaired. getDevices calls this after SortOrderManager has already tried to resolve
        // conflicts.
        if (devices.size() <= 0) return;
        
        try {
            if (!SortOrderManager.validateSortOrder(devices).valid) {
                Log.e("DeviceManager", "排序验证失败：存在重复的sort_order值，需要进一步修复");
                logSortOrder(devices);
            }
        } catch (Exception e) {
            Log.e("DeviceManager", "排序验证过程中发生异常", e);
        }
    }

    /**
     * 清理已删除列表中的过期条目（超过30天的记录）
     * @param prefs SharedPreferences实例
     */
    public static void purgeExpiredDeletedEntries(SharedPreferences prefs) {
        try {
            HashSet<String> list = PackageVersionHelper.loadDeletedList(prefs);
            if (list.isEmpty()) {
                return;
            }
            
            long now = System.currentTimeMillis();
            // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The 30L literal makes the product long,
            // because in int it would exceed 2,147,483,647 and wrap.
            long retentionMillis = 30L * 24 * 3600 * 1000L;
            HashSet<String> toRemove = new HashSet<>();
            
            for (String entry : list) {
                try {
                    String[] parts = entry.split("\\|");
                    // An entry without a bar part is kept, and a timestamp that is not a number
                    // only logs a warning and keeps the entry.
                    if (parts.length >= 2) {
                        long timestamp = Long.parseLong(parts[1]);
                        // The comparison is strict. An entry written at millis 1,000 is removed
                        // once now passes 2,592,001,000, and an entry exactly 30 days old is kept.
                        if (now - timestamp > retentionMillis) {
                            toRemove.add(entry);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DeviceManager", "解析已删除列表项失败: " + entry, e);
                }
            }
            
            if (!toRemove.isEmpty()) {
                for (String entry : toRemove) {
                    PackageVersionHelper.removeDeletedEntry(prefs, entry);
                }
                toRemove.size();
            }
        } catch (Exception e) {
            Log.e("DeviceManager", "清理过期已删除列表失败", e);
        }
    }

    /**
     * 记录排序状态用于调试
     * @param devices 设备列表
     */
    public static void logSortOrder(ArrayList<BluetoothDevice> devices) {
        if (devices.size() <= 0) return;
        
        try {
            // Walks the list in order, formatting each index with its address, sort_order and
            // name, using "未命名" for a null name. Null elements are skipped.
            for (int i = 0; i < devices.size(); i++) {
                BluetoothDevice device = devices.get(i);
                if (device != null) {
                    String.format("位置%d: %s (sort_order=%d, name=%s)\n", 
                                i, device.getAddress(), device.getSortOrder(), 
                                device.getName() != null ? device.getName() : "未命名");
                }
            }
        } catch (Exception e) {
            Log.e("DeviceManager", "记录排序状态时发生异常", e);
        }
    }

    /**
     * 保存门锁顺序
     * 
     * @param devices 按新顺序排列的门锁列表
     * @return 保存成功返回true
     */
    public boolean saveOrder(ArrayList<BluetoothDevice> devices) {
        if (devices == null) {
            return false;
        }

        try {
            // 从devices列表提取lock MAC顺序
            ArrayList<String> lockMacs = new ArrayList<>();
            // The list order becomes the stored order. Addresses are collected in sequence,
            // skipping null devices and null or empty addresses, and are passed on as given, not
            // uppercased.
            for (BluetoothDevice device : devices) {
                if (device != null && device.getAddress() != null && !device.getAddress().isEmpty()) {
                    lockMacs.add(device.getAddress());
                }
            }

            boolean result = ((DeviceDatabase) database).updateSortOrders(lockMacs);
            
            return result;
            
        } catch (Exception e) {
            Log.e("DeviceManager", "保存门锁顺序出错", e);
            return false;
        }
    }
}
