/*
 * Stores remote controllers, their lock slots and per-user permissions in three SQLite tables
 * reached through the shared DeviceDatabase helper, and sends an app-local broadcast after
 * controller and lock changes. init must run before any other call, since it captures the
 * application context and the helper and then creates or upgrades the tables. Every read builds a
 * RemoteController from one row and then fills its lock map and slot list with loadLockSlots.
 * registerDeviceId resolves a device id to a controller by exact match, then by its first two
 * underscore-separated parts, and creates one when nothing matches. It then copies lock slots from
 * related records into the resolved controller.
 */
package app.permission.share;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.device.DeviceDatabase;

import java.util.ArrayList;

/**
 * 远程控制器管理类
 * 负责远程控制器列表、锁列表和远程记录的增删改查
 */
public final class RemoteControllerManager {
    /**
     * Created lazily by getInstance under the class lock and shared by every caller that goes
     * through it.
     */
    public static RemoteControllerManager instance;
    public Context appContext;
    private static final String TAG = "RemoteControllerMgr";
    
    // 数据库相关
    public DeviceDatabase dbHelper;
    /**
     * Volatile so the unsynchronized first check in init sees a write made by another thread
     * inside the lock.
     */
    public volatile boolean initialized = false;
    /**
     * Monitor for the second check in init.
     */
    public final Object lock = new Object();
    
    /**
     * 获取单例实例
     */
    public static synchronized RemoteControllerManager getInstance() {
        // The method is synchronized, so two threads cannot each create and return a different
        // instance.
        if (instance == null) {
            instance = new RemoteControllerManager();
        }
        return instance;
    }
    
    /**
     * 初始化管理器，需要传入Context
     */
    public void init(Context context) {
        // Double-checked: the outer test skips locking once set up, and the inner test repeats it
        // because another thread may have finished init while this one waited. Init reruns
        // whenever any of the three is missing.
        if (!initialized || appContext == null || dbHelper == null) {
            synchronized (lock) {
                if (!initialized || appContext == null || dbHelper == null) {
                    appContext = context.getApplicationContext();
                    dbHelper = DeviceDatabase.getInstance(context);
                    createTables();
                    // Set even when createTables only logged a failure, because createTables
                    // catches its own errors.
                    initialized = true;
                }
            }
        }
    }
    
    /**
     * 检查管理器是否已初始化
     */
    public boolean isInitialized() {
        // Stricter than the flag alone: also false if the context or helper is missing.
        return initialized && appContext != null && dbHelper != null;
    }
    
    /**
     * 创建数据库表
     */
    public void createTables() {
        // A missing, closed or failing writable database ends the method quietly after logging,
        // with no tables created.
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                Log.e(TAG, "无法获取可写数据库");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取数据库失败", e);
            return;
        }
        
        // Every CREATE uses IF NOT EXISTS, so repeated init calls leave existing tables alone. The
        // UNIQUE pairs (controller, lock_index) and (controller, user_id) are what the
        // CONFLICT_REPLACE inserts in addLockSlot and addPermission replace on.
        try {
        // 远程控制器基本信息表
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_controllers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id TEXT UNIQUE NOT NULL, " +
                "device_name TEXT, " +
                "device_secret TEXT, " +
                "is_online INTEGER DEFAULT 0, " +
                "last_seen INTEGER, " +
                "created_at INTEGER, " +
                "updated_at INTEGER)");
        
        // 锁列表表
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_slots (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_controller_id INTEGER, " +
                "lock_index INTEGER, " +
                "lock_mac TEXT, " +
                "lock_name TEXT, " +
                "device_attr INTEGER, " +
                "unlock_time INTEGER DEFAULT 650, " +
                "wait_time INTEGER DEFAULT 2000, " +
                "close_time INTEGER DEFAULT 650, " +
                "created_at INTEGER, " +
                "FOREIGN KEY(remote_controller_id) REFERENCES remote_controllers(id), " +
                "UNIQUE(remote_controller_id, lock_index))");
        
        // 用户权限表
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_permissions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_controller_id INTEGER NOT NULL, " +
                "user_id TEXT NOT NULL, " +
                "user_name TEXT, " +
                "role TEXT NOT NULL, " +
                "granted_by TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, " +
                "starts_at INTEGER DEFAULT 0, " +
                "expires_at INTEGER DEFAULT 0, " +
                "FOREIGN KEY(remote_controller_id) REFERENCES remote_controllers(id), " +
                "UNIQUE(remote_controller_id, user_id))");
        
        // 为已存在的表添加lock_scopes列（如果表已存在但缺少该列）
        if (!columnExists(db, "lock_scopes")) {
            // lock_scopes is not in the CREATE statement, so a freshly created table always gets
            // it here. columnExists looks only at remote_permissions.
            try {
                db.execSQL("ALTER TABLE remote_permissions ADD COLUMN lock_scopes TEXT");
            } catch (Exception e) {
                // 如果添加列失败（可能列已存在），记录但不影响继续
                android.util.Log.w("RemoteControllerMgr", "添加lock_scopes列失败（可能已存在）: " + e.getMessage());
            }
        }
        // starts_at is already in the CREATE statement, so this only runs for an existing
        // remote_permissions table that lacks it.
        if (!columnExists(db, "starts_at")) {
            try {
                db.execSQL("ALTER TABLE remote_permissions ADD COLUMN starts_at INTEGER DEFAULT 0");
            } catch (Exception e) {
                android.util.Log.w("RemoteControllerMgr", "添加starts_at列失败（可能已存在）: " + e.getMessage());
            }
        }
        
        } catch (Exception e) {
            // Any failure in the CREATE or ALTER steps is logged and swallowed; init still
            // completes.
            Log.e(TAG, "创建数据库表失败", e);
        }
    }
    
    
    /**
     * 添加远程控制器
     */
    public long addController(RemoteController controller) {
        // A second controller with the same device_id violates the UNIQUE constraint; insert then
        // returns -1, that -1 is written into controller.controllerId, and the change broadcast is still
        // sent.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // is_online is stored as 1 or 0 and read back by controllerFromCursor as value == 1.
        // created_at and updated_at come from two separate clock reads in milliseconds.
        ContentValues values = new ContentValues();
        values.put("device_id", controller.deviceId);
        values.put("device_name", controller.deviceName);
        values.put("device_secret", controller.deviceSecret);
        values.put("is_online", controller.isOnline ? 1 : 0);
        values.put("last_seen", controller.lastUpdateTime);
        values.put("created_at", System.currentTimeMillis());
        values.put("updated_at", System.currentTimeMillis());
        
        long id = db.insert("remote_controllers", null, values);
        controller.controllerId = id;
        // A lockIndex of -1 marks a controller-wide change rather than one slot.
        notifyDataChanged("controller_added", id, controller.deviceId, -1);
        return id;
    }
    
    /**
     * 如果设备ID尚未注册，则添加控制器（名称为空时使用设备ID）
     */
    public void addControllerIfAbsent(String deviceId, String deviceName) {
        // The lookup comes before the insert, so an existing record is left untouched, name
        // included.
        if (findControllerByDeviceId(deviceId) != null) {
            return;
        }
        RemoteController controller = new RemoteController();
        controller.deviceId = deviceId;
        // Only a null name falls back to the device id; an empty string is stored as given.
        controller.deviceName = deviceName != null ? deviceName : deviceId;
        controller.deviceSecret = "";
        controller.isOnline = false;
        controller.lastUpdateTime = System.currentTimeMillis();
        addController(controller);
    }
    
    
    /**
     * 删除远程控制器
     */
    public boolean deleteController(long controllerId) {
        // Dependents go first because lock_slots and remote_permissions both reference
        // remote_controllers(id). clearLockSlots may broadcast all_locks_cleared before
        // controller_deleted is sent.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // 先删除锁列表
        clearLockSlots(controllerId);
        
        // 删除权限
        db.delete("remote_permissions", "remote_controller_id = ?", 
                new String[]{String.valueOf(controllerId)});
        
        // 删除控制器
        int rows = db.delete("remote_controllers", "id = ?", 
                new String[]{String.valueOf(controllerId)});
        // No broadcast when no controller row had this id, even if slots or permissions were
        // removed.
        if (rows > 0) {
            notifyDataChanged("controller_deleted", controllerId, null, -1);
        }
        return rows > 0;
    }
    
    /**
     * 根据设备ID查找控制器
     */
    public RemoteController findControllerByDeviceId(String deviceId) {
        // device_id is UNIQUE, so at most one row can match; loadLockSlots then runs two more
        // queries for the found controller.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("remote_controllers", null, "device_id = ?", 
                new String[]{deviceId}, null, null, null);
        
        RemoteController controller = null;
        if (cursor.moveToFirst()) {
            controller = controllerFromCursor(cursor);
            loadLockSlots(controller);
        }
        cursor.close();
        return controller;
    }
    
    /**
     * 获取所有控制器
     */
    public ArrayList<RemoteController> getAllControllers() {
        ArrayList<RemoteController> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest first by created_at. Each controller costs two further queries in loadLockSlots,
        // and registerDeviceId's prefix search takes the first match in this order.
        Cursor cursor = db.query("remote_controllers", null, null, null, null, null, "created_at DESC");
        
        while (cursor.moveToNext()) {
            RemoteController controller = controllerFromCursor(cursor);
            loadLockSlots(controller);
            list.add(controller);
        }
        cursor.close();
        return list;
    }
    
    /**
     * 根据ID获取控制器
     */
    public RemoteController getControllerById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("remote_controllers", null, "id = ?", 
                new String[]{String.valueOf(id)}, null, null, null);
        
        RemoteController controller = null;
        if (cursor.moveToFirst()) {
            controller = controllerFromCursor(cursor);
            loadLockSlots(controller);
        }
        cursor.close();
        return controller;
    }
    
    /**
     * 根据MAC地址查找控制器（通过lock_slots表）
     */
    public RemoteController findControllerByLockMac(String mac) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The MAC is uppercased to match how addLockSlot stores it. MAC is not unique across
        // controllers, and with LIMIT 1 and no ORDER BY only one owning controller is returned.
        Cursor cursor = db.rawQuery(
            "SELECT rc.* FROM remote_controllers rc " +
            "INNER JOIN lock_slots ls ON rc.id = ls.remote_controller_id " +
            "WHERE ls.lock_mac = ? LIMIT 1", 
            new String[]{mac.toUpperCase()}
        );
        
        RemoteController controller = null;
        if (cursor.moveToFirst()) {
            controller = controllerFromCursor(cursor);
            loadLockSlots(controller);
        }
        cursor.close();
        return controller;
    }
    
    /**
     * 添加或更新锁配置
     */
    public boolean addLockSlot(long controllerId, int lockIndex, String lockMac, String lockName,
                               int deviceAttr, int unlockTime, int waitTime, int closeTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("remote_controller_id", controllerId);
        values.put("lock_index", lockIndex);
        // Uppercased on write so lookups by MAC compare one form.
        values.put("lock_mac", lockMac.toUpperCase());
        values.put("lock_name", lockName);
        values.put("device_attr", deviceAttr);
        values.put("unlock_time", unlockTime);
        values.put("wait_time", waitTime);
        values.put("close_time", closeTime);
        // created_at is reset on each call because a replace inserts a fresh row.
        values.put("created_at", System.currentTimeMillis());
        
        // On a clash of (controller, lock_index), CONFLICT_REPLACE deletes the old row and inserts
        // this one with a new id. Example: adding index 2 twice leaves one row holding the second
        // call's MAC and timings. Failure returns -1, so the method returns false and sends no
        // broadcast.
        long id = db.insertWithOnConflict("lock_slots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id > 0) {
            notifyDataChanged("lock_configured", controllerId, null, lockIndex);
        }
        return id > 0;
    }
    
    /**
     * 删除锁配置
     */
    public boolean deleteLockSlot(long controllerId, int lockIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.delete("lock_slots", "remote_controller_id = ? AND lock_index = ?", 
                new String[]{String.valueOf(controllerId), String.valueOf(lockIndex)});
        // Broadcasts only when a slot with that index existed.
        if (rows > 0) {
            notifyDataChanged("lock_deleted", controllerId, null, lockIndex);
        }
        return rows > 0;
    }
    
    /**
     * 清除所有锁配置
     */
    public void clearLockSlots(long controllerId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every slot of the controller in one statement and broadcasts once, and only if
        // at least one row went.
        int rows = db.delete("lock_slots", "remote_controller_id = ?", 
                new String[]{String.valueOf(controllerId)});
        if (rows > 0) {
            notifyDataChanged("all_locks_cleared", controllerId, null, -1);
        }
    }
    
    /**
     * 添加权限
     */
    public boolean addPermission(RemotePermission permission) {
        try {
            // Fields are written verbatim. created_at comes from RemotePermission in seconds,
            // while controller and slot timestamps are in milliseconds.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("remote_controller_id", permission.controllerId);
            values.put("user_id", permission.userId);
            values.put("user_name", permission.userName);
            values.put("role", permission.role);
            values.put("granted_by", permission.grantedBy);
            values.put("created_at", permission.createdAt);
            values.put("starts_at", permission.startsAt);
            values.put("expires_at", permission.expiresAt);
            values.put("lock_scopes", permission.lockScopes);
            
            // Granting again to the same user on the same controller replaces the row, which
            // changes its id. Unlike controller and lock changes, permission changes send no
            // broadcast.
            long id = db.insertWithOnConflict("remote_permissions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (id > 0) {
                // The new row id is written back so the caller's object matches the stored row.
                permission.id = id;
                return true;
            } else {
                android.util.Log.e("RemoteControllerMgr", "addPermission失败: insert返回id=" + id);
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e("RemoteControllerMgr", "addPermission异常", e);
            return false;
        }
    }
    
    /**
     * 获取控制器的所有权限
     */
    public ArrayList<RemotePermission> getPermissions(long controllerId) {
        ArrayList<RemotePermission> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Newest grant first by created_at.
        Cursor cursor = db.query("remote_permissions", null, "remote_controller_id = ?", 
                new String[]{String.valueOf(controllerId)}, null, null, "created_at DESC");
        
        while (cursor.moveToNext()) {
            list.add(permissionFromCursor(cursor));
        }
        cursor.close();
        return list;
    }
    
    /**
     * 删除权限
     */
    public boolean deletePermission(long permissionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.delete("remote_permissions", "id = ?", 
                new String[]{String.valueOf(permissionId)});
        return rows > 0;
    }
    
    /**
     * 获取或创建所有者权限
     */
    public RemotePermission getOrGrantOwner(long controllerId, String userId) {
        // 查找现有权限
        RemotePermission permission = getPermission(controllerId, userId);
        
        // 如果不存在且该控制器没有任何权限，创建所有者权限
        if (permission == null && getPermissions(controllerId).isEmpty()) {
            RemotePermission ownerPermission = new RemotePermission();
            ownerPermission.controllerId = controllerId;
            ownerPermission.userId = userId;
            ownerPermission.userName = userId;
            // The owner row has no lock_scopes and expires_at 0, and hasLockScope returns true for
            // owners anyway.
            ownerPermission.role = "owner";
            ownerPermission.grantedBy = userId;
            if (addPermission(ownerPermission)) {
                return ownerPermission;
            }
        }
        
        return permission;
    }
    
    /**
     * 获取用户在控制器上的权限
     */
    public RemotePermission getPermission(long controllerId, String userId) {
        // The UNIQUE(controller, user_id) pair allows at most one matching row, so only the first
        // is read.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("remote_permissions", null, 
                "remote_controller_id = ? AND user_id = ?", 
                new String[]{String.valueOf(controllerId), userId}, null, null, null);
        
        RemotePermission permission = null;
        if (cursor.moveToFirst()) {
            permission = permissionFromCursor(cursor);
        }
        cursor.close();
        
        return permission;
    }
    
    /**
     * 从Cursor创建RemoteController
     */
    public static RemoteController controllerFromCursor(Cursor cursor) {
        RemoteController controller = new RemoteController();
        // Columns are found by name, so queries like findControllerByLockMac that select rc.* work
        // as well as full-table queries. A NULL integer column reads back as 0.
        controller.controllerId = cursor.getLong(cursor.getColumnIndex("id"));
        controller.deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        controller.deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
        controller.deviceSecret = cursor.getString(cursor.getColumnIndex("device_secret"));
        controller.isOnline = cursor.getInt(cursor.getColumnIndex("is_online")) == 1;
        controller.lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_seen"));
        controller.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        // updated_at is read but not stored on the object.
        cursor.getLong(cursor.getColumnIndex("updated_at"));
        return controller;
    }
    
    /**
     * 加载锁列表
     */
    public void loadLockSlots(RemoteController controller) {
        // The first pass maps each uppercased MAC to its index. Rows come in ascending lock_index
        // order and put overwrites, so if two slots share a MAC the higher index wins. Entries are
        // added to whatever the map already holds.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("lock_slots", new String[]{"lock_index", "lock_mac"}, 
                "remote_controller_id = ?", 
                new String[]{String.valueOf(controller.controllerId)}, null, null, "lock_index ASC");
        
        while (cursor.moveToNext()) {
            int index = cursor.getInt(0);
            String mac = cursor.getString(1);
            // 统一使用 MAC 地址的大写形式作为 key，避免重复
            String normalizedMac = mac.toUpperCase();
            controller.locks.put(normalizedMac, index);
        }
        cursor.close();
        
        // 加载完整的锁配置信息
        ArrayList<PermissionEntry> slots = new ArrayList<>();
        // Second pass reads every column to build full PermissionEntry objects in lock_index order; the
        // row id, controller id and created_at are read but not kept.
        Cursor cursor2 = db.query("lock_slots", null, "remote_controller_id = ?", 
                new String[]{String.valueOf(controller.controllerId)}, null, null, "lock_index ASC");
        while (cursor2.moveToNext()) {
            PermissionEntry slot = new PermissionEntry();
            cursor2.getLong(cursor2.getColumnIndex("id"));
            cursor2.getLong(cursor2.getColumnIndex("remote_controller_id"));
            // In this object flags carries the slot's lock_index and ownerId its MAC.
            // registerDeviceId reads them back with those meanings when copying slots.
            slot.flags = cursor2.getInt(cursor2.getColumnIndex("lock_index"));
            slot.ownerId = cursor2.getString(cursor2.getColumnIndex("lock_mac"));
            slot.name = cursor2.getString(cursor2.getColumnIndex("lock_name"));
            slot.deviceAttr = cursor2.getInt(cursor2.getColumnIndex("device_attr"));
            slot.unlockTime = cursor2.getInt(cursor2.getColumnIndex("unlock_time"));
            slot.waitTime = cursor2.getInt(cursor2.getColumnIndex("wait_time"));
            slot.closeTime = cursor2.getInt(cursor2.getColumnIndex("close_time"));
            cursor2.getLong(cursor2.getColumnIndex("created_at"));
            slots.add(slot);
        }
        cursor2.close();
        // The list is replaced as a whole, unlike the lock map above.
        controller.lockList = slots;
    }
    
    /**
     * 从Cursor创建RemotePermission
     */
    public static RemotePermission permissionFromCursor(Cursor cursor) {
        RemotePermission permission = new RemotePermission();
        permission.id = cursor.getLong(cursor.getColumnIndex("id"));
        permission.controllerId = cursor.getLong(cursor.getColumnIndex("remote_controller_id"));
        permission.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        permission.userName = cursor.getString(cursor.getColumnIndex("user_name"));
        permission.role = cursor.getString(cursor.getColumnIndex("role"));
        permission.grantedBy = cursor.getString(cursor.getColumnIndex("granted_by"));
        permission.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        
        // 安全地获取starts_at字段（可能不存在）
        try {
            // getColumnIndex returns -1 when the column is absent, which leaves startsAt at its
            // default of 0.
            int startsAtIndex = cursor.getColumnIndex("starts_at");
            if (startsAtIndex >= 0) {
                permission.startsAt = cursor.getLong(startsAtIndex);
            }
        } catch (Exception e) {
        }
        
        // 获取expires_at字段
        permission.expiresAt = cursor.getLong(cursor.getColumnIndex("expires_at"));
        
        // 安全地获取lock_scopes字段（可能不存在）
        try {
            // When the column is absent or NULL, lockScopes stays null, which hasLockScope treats
            // as no locks.
            int lockScopesIndex = cursor.getColumnIndex("lock_scopes");
            if (lockScopesIndex >= 0) {
                permission.lockScopes = cursor.getString(lockScopesIndex);
            }
        } catch (Exception e) {
        }
        
        return permission;
    }
    
    /**
     * 根据设备ID注册和查找控制器
     * @param deviceId 设备ID
     * @return 控制器ID
     */
    public long registerDeviceId(String deviceId) {
        // Returns the id of the found or newly created controller, or -1 if creating it failed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long controllerId = 0;
        
        // 先查找是否已存在（精确匹配）
        RemoteController controller = findControllerByDeviceId(deviceId);
        
        // 如果精确匹配不到，尝试查找基于Controller ID的模糊匹配
        if (controller == null && deviceId != null && deviceId.startsWith("YiLa_")) {
            // split drops trailing empty strings. Example: "YiLa_ABC_2" gives parts YiLa, ABC, 2
            // and base "YiLa_ABC"; the code then tries that id exactly, then the newest controller
            // whose id starts with "YiLa_ABC_". "YiLa_" alone splits to one part and gets no
            // fallback.
            String[] parts = deviceId.split("_");
            if (parts.length >= 2) {
                String baseControllerId = parts[0] + "_" + parts[1];
                // 查找是否有匹配的基础ID
                controller = findControllerByDeviceId(baseControllerId);
                if (controller == null) {
                    // 查找是否有以baseControllerId开头的记录
                    java.util.ArrayList<RemoteController> allControllers = getAllControllers();
                    for (RemoteController ctrl : allControllers) {
                        if (ctrl.deviceId != null && ctrl.deviceId.startsWith(baseControllerId + "_")) {
                            controller = ctrl;
                            break;
                        }
                    }
                }
            }
        }
        
        // 如果找不到，注册新的
        if (controller == null) {
            controller = new RemoteController();
            controller.deviceId = deviceId;
            // New controllers get this fixed display name. addController sends the
            // controller_added broadcast.
            controller.deviceName = "蓝牙网关";
            controllerId = addController(controller);
            controller.controllerId = controllerId;
        } else {
            controllerId = controller.controllerId;
            // 如果设备ID不同，更新记录
            if (!deviceId.equals(controller.deviceId)) {
                // 更新设备ID（迁移）
                ContentValues values = new ContentValues();
                values.put("device_id", deviceId);
                db.update("remote_controllers", values, "id = ?", new String[]{String.valueOf(controllerId)});
                controller.deviceId = deviceId;
            }
        }
        
        // 数据合并：自动合并有相同基础Controller ID的重复记录以及PENDING记录
        java.util.ArrayList<RemoteController> allControllers = getAllControllers();
        java.util.ArrayList<Long> duplicateIds = new java.util.ArrayList<>();
        String baseControllerId = null;
        if (deviceId != null && deviceId.startsWith("YiLa_")) {
            String[] parts = deviceId.split("_");
            if (parts.length >= 2) {
                baseControllerId = parts[0] + "_" + parts[1];
            }
        }
        
        for (RemoteController ctrl : allControllers) {
            // Merge candidates are other controllers that share the base prefix, or any
            // YiLa_PENDING_ record, and that have at least one lock slot. Example: current
            // "YiLa_ABC_2"; "YiLa_ABC" with two slots and "YiLa_PENDING_7" with one are merged,
            // "YiLa_XYZ" is not. PENDING records qualify even when the incoming id has no YiLa_
            // prefix.
            if (ctrl.controllerId != controllerId && ctrl.deviceId != null && !ctrl.deviceId.equals(deviceId)) {
                boolean shouldMerge = false;
                
                // 情况1：有相同的baseControllerId前缀
                if (baseControllerId != null && (ctrl.deviceId.equals(baseControllerId)
                        || ctrl.deviceId.startsWith(baseControllerId + "_"))) {
                    shouldMerge = true;
                }
                
                // 情况2：是PENDING状态（YiLa_PENDING_xxx）
                if (ctrl.deviceId.startsWith("YiLa_PENDING_")) {
                    shouldMerge = true;
                }
                
                if (shouldMerge) {
                    // 只合并有锁配置的记录
                    if (ctrl.lockList != null && !ctrl.lockList.isEmpty()) {
                        duplicateIds.add(ctrl.controllerId);
                    }
                }
            }
        }
        
        if (!duplicateIds.isEmpty()) {
            // 合并数据：将锁配置合并到当前记录
            db.beginTransaction();
            try {
                for (long oldId : duplicateIds) {
                    // Each candidate is reloaded from the database rather than taken from the list
                    // above.
                    RemoteController oldCtrl = getControllerById(oldId);
                    if (oldCtrl != null) {
                        // 合并锁配置
                        if (oldCtrl.lockList != null) {
                            for (PermissionEntry lockSlot : oldCtrl.lockList) {
                                // 检查锁是否已经在当前记录中（通过MAC地址去重）
                                RemoteController existingController = findControllerByLockMac(lockSlot.ownerId);
                                // A lock whose MAC already belongs to the current controller is
                                // skipped, and so is a slot whose index the current controller
                                // already uses; otherwise the slot is copied under its old index.
                                if ((existingController == null || existingController.controllerId != controllerId)
                                        && android.database.DatabaseUtils.queryNumEntries(db, "lock_slots", "remote_controller_id = ? AND lock_index = ?",
                                                new String[]{String.valueOf(controllerId), String.valueOf(lockSlot.flags)}) == 0) {
                                    // 如果锁不在当前记录中，则添加
                                    addLockSlot(controllerId, lockSlot.flags, lockSlot.ownerId, 
                                        lockSlot.name, lockSlot.deviceAttr,
                                        lockSlot.unlockTime, lockSlot.waitTime, lockSlot.closeTime);
                                }
                            }
                            
                            // 清除旧记录的锁配置
                            clearLockSlots(oldId);
                            
                            // 删除旧记录（仅删除PENDING记录）
                            if (oldCtrl.deviceId != null && oldCtrl.deviceId.startsWith("YiLa_PENDING_")) {
                                // Only PENDING records lose their row and permissions. Base-prefix
                                // duplicates keep both and end up with no lock slots, including
                                // any slots skipped as duplicates above.
                                deleteController(oldId);
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                android.util.Log.e(TAG, "合并重复记录失败", e);
            } finally {
                db.endTransaction();
            }
        }
        
        return controllerId;
    }
    
    /**
     * 更新控制器在线状态
     */
    public void updateOnlineStatus(String deviceId, boolean online) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put("is_online", online ? 1 : 0);
        values.put("last_seen", System.currentTimeMillis());
        values.put("updated_at", System.currentTimeMillis());
        
        // Exact device_id match first.
        int updatedRows = db.update("remote_controllers", values, "device_id = ?", new String[]{deviceId});
        
        // 如果直接匹配失败，尝试模糊匹配
        if (updatedRows == 0 && deviceId != null && deviceId.startsWith("YiLa_")) {
            String[] parts = deviceId.split("_");
            if (parts.length >= 2) {
                String baseControllerId = parts[0] + "_" + parts[1];
                // Updates every row whose id equals the base or matches base followed by "_" and
                // more. Example: with no "YiLa_ABC_3" row, both "YiLa_ABC" and "YiLa_ABC_1" are
                // marked.
                db.update("remote_controllers", values, 
                    "device_id = ? OR device_id LIKE ?", 
                    new String[]{baseControllerId, baseControllerId + "_%"});
            }
        }
        
        // Resolves the controller id for the broadcast with the same fallback order as
        // registerDeviceId.
        RemoteController controller = findControllerByDeviceId(deviceId);
        if (controller == null && deviceId != null && deviceId.startsWith("YiLa_")) {
            String[] parts = deviceId.split("_");
            if (parts.length >= 2) {
                String baseControllerId = parts[0] + "_" + parts[1];
                controller = findControllerByDeviceId(baseControllerId);
                if (controller == null) {
                    java.util.ArrayList<RemoteController> allControllers = getAllControllers();
                    for (RemoteController ctrl : allControllers) {
                        if (ctrl.deviceId != null && ctrl.deviceId.startsWith(baseControllerId + "_")) {
                            controller = ctrl;
                            break;
                        }
                    }
                }
            }
        }
        // -1 when nothing matched; the broadcast is sent even if no row was updated.
        long controllerId = controller != null ? controller.controllerId : -1;
        notifyDataChanged("controller_status_updated", controllerId, deviceId, -1);
    }
    /**
     * Sends nothing until init has set appContext. setPackage limits delivery to this app's own
     * receivers. The extras are change_type, remote_id, device_id and lock_index, where lock_index
     * is -1 for controller-wide changes. Any exception is logged as a warning and not rethrown.
     */
    public void notifyDataChanged(String remark, long controllerId, String deviceId, int lockIndex) {
        try {
            if (appContext == null) {
                return;
            }
            Intent intent = new Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("change_type", remark);
            intent.putExtra("remote_id", controllerId);
            intent.putExtra("device_id", deviceId);
            intent.putExtra("lock_index", lockIndex);
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            android.util.Log.w("RemoteControllerMgr", "notifyRemoteDataChanged exception: " + e.getMessage());
        }
    }

    /**
     * 检查列是否存在
     */
    public static boolean columnExists(SQLiteDatabase db, String columnName) {
        android.database.Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(remote_permissions)", null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    if (nameIndex >= 0) {
                        String name = cursor.getString(nameIndex);
                        if (columnName.equals(name)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            android.util.Log.w("RemoteControllerMgr", "检查列是否存在时出错: " + e.getMessage());
            // Errors also give false, which makes createTables attempt the ALTER and log its
            // failure.
            return false;
        } finally {
            // Closed on every path, including the early true return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
