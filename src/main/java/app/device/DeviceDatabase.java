/*
 * Stores lock devices in one SQLite table keyed by address and converts rows to and from
 * BluetoothDevice objects. Callers get the shared helper through getInstance. getDevice and
 * getAllDevices both turn cursor rows into objects through readDevice. insertDevice, updateDevice,
 * updateSortOrders and deleteDevice uppercase the address before matching. List position comes
 * from the sort order: insertDevice assigns one past the current maximum through
 * findUniqueSortOrder, and updateSortOrders renumbers devices by list index. onUpgrade adds the
 * schema's columns one at a time, so readDevice tolerates absent optional columns but rejects rows
 * that lack the timing or attribute columns.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public final class DeviceDatabase extends SQLiteOpenHelper {
    /**
     * Column names shared by onCreate, onUpgrade, readDevice and every write below. The address
     * column is the primary key, so each stored spelling is unique, but addresses that differ only
     * in letter case count as distinct rows.
     */
    private static final String TABLE_NAME = "devices";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PASSWORD = "password";
    private static final String COLUMN_OPEN_TIME = "open_time";
    private static final String COLUMN_WAIT_TIME = "wait_time";
    private static final String COLUMN_CLOSE_TIME = "close_time";
    private static final String COLUMN_ATTRIBUTE = "attribute";
    private static final String COLUMN_SORT_ORDER = "sort_order";
    private static final String COLUMN_IS_SHARED = "is_shared";
    private static final String COLUMN_OWNER_ID = "owner_id";
    private static final String COLUMN_REMOTE_ENABLED = "remote_enabled";
    private static final String COLUMN_BLE_ENABLED = "ble_enabled";
    private static final String COLUMN_SENSITIVE_SYNCED = "sensitive_synced";
    private static final String COLUMN_PERMISSION_STARTS_AT = "permission_starts_at";
    private static final String COLUMN_PERMISSION_EXPIRES_AT = "permission_expires_at";
    private static final String COLUMN_PERMISSION_STATUS = "permission_status";
    private static final String COLUMN_PERMISSION_BLE_ALLOWED = "permission_ble_allowed";
    private static final String COLUMN_GATEWAY_ID = "gateway_id";
    private static final String COLUMN_BATTERY_LEVEL = "battery_level";
    private static final String TAG = "DeviceDatabaseHelper";
    /**
     * Holds the helper that getInstance creates; it stays null until the first call.
     */
    public static DeviceDatabase instance;

    /**
     * 获取数据库实例（单例模式）
     */
    public static synchronized DeviceDatabase getInstance(Context context) {
        if (instance == null) {
            // Passing the application context means the cached helper keeps no reference to the
            // caller's context. Version 8 is the schema version onUpgrade migrates to, so raising
            // it needs a matching block there.
            instance = new DeviceDatabase(context.getApplicationContext(), "yila_devices.db", null, 8);
        }
        return instance;
    }

    /**
     * The name and version passed here decide which file is opened and whether onCreate or
     * onUpgrade runs on first access.
     */
    public DeviceDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 查找唯一的sortOrder值
     * 使用SQL查询查找最大值，最大值+1即为候选值，冲突时重试
     *
     * @param db 数据库实例
     * @return 唯一的sortOrder值
     */
    public static int findUniqueSortOrder(SQLiteDatabase db) {
        // Each of the ten rounds queries the maximum and then checks the candidate. A collision is
        // followed by a 10 ms sleep, so the loop waits at most about 100 ms before it falls back.
        final int maxRetries = 10; // 最大重试次数
        int attempt = 0;

        while (attempt < maxRetries) {
            // 使用SQL查询查找当前最大值
            Cursor cursor = null;
            // Reset each round. If the stored maximum is Integer.MAX_VALUE, adding 1 below wraps
            // to Integer.MIN_VALUE.
            int maxSortOrder = 0;
            try {
                // The maximum is queried again every round, so the candidate reflects rows that
                // other writers inserted since the previous round.
                cursor = db.rawQuery("SELECT MAX(" + COLUMN_SORT_ORDER + ") FROM " + TABLE_NAME, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // MAX over an empty table yields NULL, which getInt reads as 0, so the first
                    // device gets candidate 1. A failed query also leaves 0 here.
                    maxSortOrder = cursor.getInt(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "获取最大sort_order值失败，使用默认值", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            // 使用最大值+1作为新的sort_order值
            int candidate = maxSortOrder + 1;

            // 验证该值是否在数据库中已存在（双重检查）
            if (!sortOrderExists(db, candidate)) {
                // 值不存在，可以安全使用
                return candidate;
            }

            // 如果值已存在，说明有并发插入，增加延迟后重试
            attempt++;
            Log.w(TAG, "sort_order值冲突: " + candidate + "，重试第 " + attempt + " 次");

            try {
                Thread.sleep(10); // 短暂延迟，避免立即重试导致再次冲突
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops retrying. Control then
                // falls through to the timestamp fallback instead of reporting an error.
                Thread.currentThread().interrupt();
                Log.w(TAG, "获取唯一sort_order值时被中断");
                break;
            }
        }

        // 如果重试多次后仍然失败，使用基于时间戳的方案作为后备
        long timestamp = System.currentTimeMillis();
        // The remainder lies in 0 through Integer.MAX_VALUE - 1, so the int cast keeps it
        // non-negative. Unlike the loop's candidate, this value is not checked against existing
        // rows.
        int fallbackValue = (int) (timestamp % Integer.MAX_VALUE);
        Log.w(TAG, "无法获取唯一sort_order值，使用时间戳后备方案: " + fallbackValue);
        return fallbackValue;
    }

    /**
     * 检查sortOrder值是否已存在
     */
    public static boolean sortOrderExists(SQLiteDatabase db, int sortOrder) {
        Cursor cursor = null;
        try {
            // Counts rows holding this exact sort order. findUniqueSortOrder and insertDevice
            // treat any count above zero as a collision.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME +
                            " WHERE " + COLUMN_SORT_ORDER + " = ?",
                    new String[]{String.valueOf(sortOrder)});
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "检查sort_order是否存在时出错: " + sortOrder, e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Reached only after an exception. Reporting true makes findUniqueSortOrder retry and, if
        // errors persist, end on its timestamp fallback; it also makes insertDevice reassign an
        // order the caller supplied.
        return true; // 如果查询失败，假设已存在，使用后备方案
    }

    /**
     * 从Cursor读取设备信息
     */
    public static BluetoothDevice readDevice(Cursor cursor) {
        // Reads the cursor's current row without moving the cursor, so callers must position it
        // first. Columns looked up with getColumnIndex are skipped when absent, leaving whatever
        // the new object holds. Missing timing or attribute columns throw IllegalStateException
        // instead, which getDevice turns into a null result and getAllDevices into a list cut
        // short at that row.
        BluetoothDevice device = new BluetoothDevice();

        // address列是PRIMARY KEY，使用getColumnIndexOrThrow()快速失败
        // 如果列不存在或数据库损坏，立即抛出异常，避免创建无效的设备对象
        device.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS)));

        // name列在CREATE TABLE中允许NULL，但为了UI显示友好，如果为NULL则设置为空字符串
        int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        if (nameIndex >= 0) {
            String name = cursor.getString(nameIndex);
            device.setName(name != null ? name : "");
        }

        // password列作为可选字段使用getColumnIndex()，如果列不存在或为NULL也继续处理
        int passwordIndex = cursor.getColumnIndex(COLUMN_PASSWORD);
        if (passwordIndex >= 0) {
            device.setPassword(cursor.getString(passwordIndex));
        }

        // 时间相关字段（openTime、waitTime、closeTime）在CREATE TABLE中有DEFAULT值，通常应该存在
        // 但为了逻辑完整性，如果列不存在则抛出异常，避免设置默认值可能导致数据不一致
        // 如果列不存在，说明表结构有问题，应该抛出异常
        int openTimeIndex = cursor.getColumnIndex(COLUMN_OPEN_TIME);
        if (openTimeIndex >= 0) {
            int openTime = cursor.getInt(openTimeIndex);
            // 【关键验证】验证从数据库读取的openTime值是否有效
            if (openTime <= 0) {
                // Non-positive timings are only logged, never corrected, and are still stored on
                // the device. The schema defaults of 500, 2000 and 2000 apply only when an insert
                // omits these columns, which insertDevice never does.
                Log.e(TAG, "【数据异常】数据库中的openTime值无效: " + openTime +
                        ", lockMac=" + device.getAddress());
            }
            device.setOpenTime(openTime);
        } else {
            // 如果列不存在，说明表结构有问题，抛出异常而不是设置默认值
            Log.e(TAG, "【严重错误】数据库表缺少COLUMN_OPEN_TIME字段！lockMac=" + device.getAddress());
            throw new IllegalStateException("数据库表缺少COLUMN_OPEN_TIME字段");
        }

        int waitTimeIndex = cursor.getColumnIndex(COLUMN_WAIT_TIME);
        if (waitTimeIndex >= 0) {
            int waitTime = cursor.getInt(waitTimeIndex);
            // 【关键验证】验证从数据库读取的waitTime值是否有效
            if (waitTime <= 0) {
                Log.e(TAG, "【数据异常】数据库中的waitTime值无效: " + waitTime +
                        ", lockMac=" + device.getAddress());
            }
            device.setWaitTime(waitTime);
        } else {
            // 如果列不存在，说明表结构有问题，抛出异常而不是设置默认值
            Log.e(TAG, "【严重错误】数据库表缺少COLUMN_WAIT_TIME字段！lockMac=" + device.getAddress());
            throw new IllegalStateException("数据库表缺少COLUMN_WAIT_TIME字段");
        }

        int closeTimeIndex = cursor.getColumnIndex(COLUMN_CLOSE_TIME);
        if (closeTimeIndex >= 0) {
            int closeTime = cursor.getInt(closeTimeIndex);
            // 【关键验证】验证从数据库读取的closeTime值是否有效
            if (closeTime <= 0) {
                Log.e(TAG, "【数据异常】数据库中的closeTime值无效: " + closeTime +
                        ", lockMac=" + device.getAddress());
            }
            device.setCloseTime(closeTime);
        } else {
            // 如果列不存在，说明表结构有问题，抛出异常而不是设置默认值
            Log.e(TAG, "【严重错误】数据库表缺少COLUMN_CLOSE_TIME字段！lockMac=" + device.getAddress());
            throw new IllegalStateException("数据库表缺少COLUMN_CLOSE_TIME字段");
        }

        // attribute列在CREATE TABLE中有DEFAULT值，如果列不存在则抛出异常
        int attributeIndex = cursor.getColumnIndex(COLUMN_ATTRIBUTE);
        if (attributeIndex >= 0) {
            // Unlike the timings, attribute gets no range check. Any stored integer is accepted,
            // including the schema default 0.
            device.setAttribute(cursor.getInt(attributeIndex));
        } else {
            // 如果列不存在，说明表结构有问题，抛出异常而不是设置默认值
            Log.e(TAG, "【严重错误】数据库表缺少COLUMN_ATTRIBUTE字段！lockMac=" + device.getAddress());
            throw new IllegalStateException("数据库表缺少COLUMN_ATTRIBUTE字段");
        }

        // sortOrder列在CREATE TABLE中有DEFAULT值，使用getColumnIndex()检查列是否存在
        int sortOrderIndex = cursor.getColumnIndex(COLUMN_SORT_ORDER);
        if (sortOrderIndex >= 0) {
            device.setSortOrder(cursor.getInt(sortOrderIndex));
        }

        // is_shared列在CREATE TABLE中有DEFAULT值（DEFAULT 0），使用getColumnIndex()检查列是否存在
        int isSharedIndex = cursor.getColumnIndex(COLUMN_IS_SHARED);
        if (isSharedIndex >= 0) {
            // Only the stored value 1 maps to true; any other integer, such as 2 or -1, reads as
            // false. The later flag columns follow the same rule.
            device.setShared(cursor.getInt(isSharedIndex) == 1);
        }

        // owner_id列在CREATE TABLE中允许NULL，作为可选字段使用getColumnIndex()
        int ownerIdIndex = cursor.getColumnIndex(COLUMN_OWNER_ID);
        if (ownerIdIndex >= 0) {
            device.setOwnerId(cursor.getString(ownerIdIndex));
        }

        // remote_enabled列在CREATE TABLE中有DEFAULT值（DEFAULT 1），使用getColumnIndex()检查列是否存在
        int remoteEnabledIndex = cursor.getColumnIndex(COLUMN_REMOTE_ENABLED);
        if (remoteEnabledIndex >= 0) {
            device.setRemoteEnabled(cursor.getInt(remoteEnabledIndex) == 1);
        }

        // ble_enabled列在CREATE TABLE中有DEFAULT值（DEFAULT 1），使用getColumnIndex()检查列是否存在
        int bleEnabledIndex = cursor.getColumnIndex(COLUMN_BLE_ENABLED);
        if (bleEnabledIndex >= 0) {
            device.setBleEnabled(cursor.getInt(bleEnabledIndex) == 1);
        }

        // sensitive_synced列在CREATE TABLE中有DEFAULT值（DEFAULT 1），使用getColumnIndex()检查列是否存在
        int sensitiveSyncedIndex = cursor.getColumnIndex(COLUMN_SENSITIVE_SYNCED);
        if (sensitiveSyncedIndex >= 0) {
            device.setSensitiveSynced(cursor.getInt(sensitiveSyncedIndex) == 1);
        }

        // permission_starts_at列在CREATE TABLE中有DEFAULT值（DEFAULT 0），使用getColumnIndex()检查列是否存在
        int permissionStartsAtIndex = cursor.getColumnIndex(COLUMN_PERMISSION_STARTS_AT);
        if (permissionStartsAtIndex >= 0) {
            // Permission times are read with getLong, so values beyond the int range are kept
            // intact.
            device.setPermissionStartsAt(cursor.getLong(permissionStartsAtIndex));
        }

        // permission_expires_at列在CREATE TABLE中有DEFAULT值（DEFAULT 0），使用getColumnIndex()检查列是否存在
        int permissionExpiresAtIndex = cursor.getColumnIndex(COLUMN_PERMISSION_EXPIRES_AT);
        if (permissionExpiresAtIndex >= 0) {
            device.setPermissionExpiresAt(cursor.getLong(permissionExpiresAtIndex));
        }

        // permission_status列在CREATE TABLE中有DEFAULT值（DEFAULT 'ACTIVE'），使用getColumnIndex()检查列是否存在
        int permissionStatusIndex = cursor.getColumnIndex(COLUMN_PERMISSION_STATUS);
        if (permissionStatusIndex >= 0) {
            device.setPermissionStatus(cursor.getString(permissionStatusIndex));
        }

        // permission_ble_allowed列在CREATE TABLE中有DEFAULT值（DEFAULT 0），使用getColumnIndex()检查列是否存在
        int permissionBleAllowedIndex = cursor.getColumnIndex(COLUMN_PERMISSION_BLE_ALLOWED);
        if (permissionBleAllowedIndex >= 0) {
            device.setPermissionBleAllowed(cursor.getInt(permissionBleAllowedIndex) == 1);
        }

        // gateway_id列在CREATE TABLE中允许NULL，作为可选字段使用getColumnIndex()
        int gatewayIdIndex = cursor.getColumnIndex(COLUMN_GATEWAY_ID);
        if (gatewayIdIndex >= 0) {
            device.setGatewayId(cursor.getString(gatewayIdIndex));
        }

        int batteryLevelIndex = cursor.getColumnIndex(COLUMN_BATTERY_LEVEL);
        if (batteryLevelIndex >= 0) {
            // Battery level is copied as stored. onCreate and the version 8 upgrade default it to
            // -1 for rows written without a value.
            device.setBatteryLevel(cursor.getInt(batteryLevelIndex));
        }

        return device;
    }

    /**
     * 检查设备是否存在（只查询COUNT）
     * 忽略大小写比较MAC地址
     */
    public final boolean hasDevice(String lockMac) {
        // A null or empty address returns false before any query runs, the same result as an
        // absent device.
        if (lockMac == null || lockMac.isEmpty()) {
            Log.e(TAG, "设备地址无效");
            return false;
        }

        Cursor cursor = null;
        try {
            // 使用UPPER()函数进行忽略大小写的比较
            String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE UPPER(" + COLUMN_ADDRESS + ") = ?";
            // Uppercasing both the column and the argument matches rows stored in any letter case.
            // getDevice and deleteDevice instead compare the stored value exactly with the
            // uppercased argument, so a row stored in lowercase is found here but not there.
            cursor = getReadableDatabase().rawQuery(sql,
                    new String[]{lockMac.toUpperCase()});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "检查设备是否存在错误", e);
            // Query errors also return false, so callers cannot tell a failure from an absent
            // device.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * 根据MAC地址获取设备信息
     * 地址转换为大写后进行匹配
     */
    public final BluetoothDevice getDevice(String lockMac) {
        if (lockMac == null || lockMac.isEmpty()) {
            Log.e(TAG, "设备地址无效");
            return null;
        }

        Cursor cursor = null;
        BluetoothDevice device = null;
        try {
            // Passing null for the columns selects every column, which readDevice needs for its
            // required timing and attribute columns.
            cursor = getReadableDatabase()
                    .query(TABLE_NAME, null, COLUMN_ADDRESS + " = ?",
                            new String[]{lockMac.toUpperCase()}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; the primary key allows at most one row with this
                // exact spelling.
                device = readDevice(cursor);
            } else {
                Log.w(TAG, "【数据库读取设备】未找到设备: lockMac=" + lockMac.toUpperCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "根据地址获取设备错误", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Null covers invalid input, no match and a read error alike; each case is logged.
        return device;
    }

    /**
     * 更新设备信息
     */
    public final boolean updateDevice(BluetoothDevice device) {
        if (device == null || device.getAddress() == null || device.getAddress().isEmpty()) {
            Log.e(TAG, "设备参数无效");
            return false;
        }

        // This is a partial update. A null name, a null or empty password, a non-positive sort
        // order, and a null owner, status or gateway leave those columns untouched. Timings,
        // attribute, flags, permission times and battery level are always written.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        // 规范化 MAC 地址为大写格式（确保 PRIMARY KEY 匹配）
        String normalizedAddress = device.getAddress().toUpperCase();

        // 只更新传入的字段，如果字段为null则跳过，避免覆盖现有数据
        if (device.getName() != null) {
            values.put(COLUMN_NAME, device.getName());
        }
        String password = device.getPassword();
        if (password != null && !password.isEmpty()) {
            values.put(COLUMN_PASSWORD, password);
        }

        // 关键配置字段总是更新
        values.put(COLUMN_OPEN_TIME, device.getOpenTime());
        values.put(COLUMN_WAIT_TIME, device.getWaitTime());
        values.put(COLUMN_CLOSE_TIME, device.getCloseTime());
        values.put(COLUMN_ATTRIBUTE, device.getAttribute());

        // 排序字段：如果设置了值则更新，否则保持原值不变
        // 注意：这里不使用 findUniqueSortOrder 自动分配
        if (device.getSortOrder() > 0) {
            // Skipped for 0 and negatives, so an order of 0 assigned by updateSortOrders stays as
            // stored and is not rewritten here.
            values.put(COLUMN_SORT_ORDER, device.getSortOrder());
        }
        // Booleans are stored as 1 or 0, matching readDevice's test for exactly 1.
        values.put(COLUMN_IS_SHARED, device.isShared() ? 1 : 0);

        // owner_id字段：如果设备对象中有值则使用，否则保持原值不变
        if (device.getOwnerId() != null) {
            values.put(COLUMN_OWNER_ID, device.getOwnerId());
        }

        values.put(COLUMN_REMOTE_ENABLED, device.isRemoteEnabled() ? 1 : 0);
        values.put(COLUMN_BLE_ENABLED, device.isBleEnabled() ? 1 : 0);
        values.put(COLUMN_SENSITIVE_SYNCED, device.isSensitiveSynced() ? 1 : 0);
        // Written unconditionally, so a device object that never loaded these values overwrites
        // the stored ones with whatever it holds.
        values.put(COLUMN_PERMISSION_STARTS_AT, device.getPermissionStartsAt());
        values.put(COLUMN_PERMISSION_EXPIRES_AT, device.getPermissionExpiresAt());

        // permission_status字段：如果设备对象中有值则使用，否则保持原值不变
        String permissionStatus = device.getPermissionStatus();
        if (permissionStatus != null) {
            values.put(COLUMN_PERMISSION_STATUS, permissionStatus);
        }

        values.put(COLUMN_PERMISSION_BLE_ALLOWED, device.isPermissionBleAllowed() ? 1 : 0);

        // gateway_id字段：如果设备对象中有值则使用，否则保持原值不变
        if (device.getGatewayId() != null) {
            values.put(COLUMN_GATEWAY_ID, device.getGatewayId());
        }

        values.put(COLUMN_BATTERY_LEVEL, device.getBatteryLevel());

        // 使用事务确保原子性
        db.beginTransaction();
        try {
            // 构建 WHERE 子句，使用规范化后的地址
            String whereClause = COLUMN_ADDRESS + " = ?";

            // 执行更新操作
            int rowsAffected = db.update(TABLE_NAME, values, whereClause,
                    new String[]{normalizedAddress});

            // Zero rows means no stored address equals the uppercased one. Returning from inside
            // the try still runs endTransaction, which commits only after
            // setTransactionSuccessful.
            if (rowsAffected > 0) {
                // 事务成功，提交
                db.setTransactionSuccessful();
                return true;
            } else {
                // 如果 affected rows = 0，说明 WHERE 条件没有匹配到记录
                Log.e(TAG, "【数据库更新失败】lockMac=" + normalizedAddress +
                        ", attr=" + device.getAttribute() +
                        ", 影响行数=" + rowsAffected +
                        " (设备可能不存在)");

                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "更新设备失败", e);
            // An exception leaves the transaction unmarked, so endTransaction rolls the update
            // back.
            return false;
        } finally {
            // 确保事务正确关闭
            db.endTransaction();
        }
    }

    /**
     * 批量更新设备排序顺序
     *
     * @param lockMacs 设备地址列表（按新顺序排列）
     * @return 是否成功
     */
    public final boolean updateSortOrders(List<String> lockMacs) {
        // A null list fails, but an empty list commits nothing and returns true.
        if (lockMacs == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // 使用索引作为sort_order值，确保按列表顺序排列
            for (int i = 0; i < lockMacs.size(); i++) {
                // The sort order is the list index, so skipped null or empty entries still use up
                // an index: the list [A, null, B] stores A as 0 and B as 2.
                String lockMac = lockMacs.get(i);
                if (lockMac != null && !lockMac.isEmpty()) {
                    // 规范化 MAC 地址为大写格式，确保匹配
                    String normalizedAddress = lockMac.toUpperCase();
                    String whereClause = COLUMN_ADDRESS + " = ?";
                    ContentValues cv = new ContentValues();
                    // sort_order从0开始，保持顺序
                    cv.put(COLUMN_SORT_ORDER, i);
                    // The affected-row count is ignored, so an address with no stored row is
                    // passed over silently and the call still succeeds.
                    db.update(TABLE_NAME, cv, whereClause, new String[]{normalizedAddress});
                }
            }
            // All updates commit together. An exception partway through rolls back every earlier
            // renumbering made in this call.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "更新设备排序失败", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 插入新设备
     */
    public final boolean insertDevice(BluetoothDevice device) {
        // The device must not be null. This check calls getAddress without a guard and sits
        // outside the try, so a null device throws to the caller.
        if (device.getAddress() == null || device.getAddress().isEmpty()) {
            Log.e(TAG, "设备参数无效");
            return false;
        }

        // The sort-order lookups below run on this same writable connection inside the
        // transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();

            // 规范化 MAC 地址为大写，确保 PRIMARY KEY 一致性（避免大小写导致的唯一性问题）
            String normalizedAddress = device.getAddress().toUpperCase();

            // 基本字段
            values.put(COLUMN_ADDRESS, normalizedAddress);
            values.put(COLUMN_NAME, device.getName());
            values.put(COLUMN_PASSWORD, device.getPassword());
            values.put(COLUMN_OPEN_TIME, device.getOpenTime());
            values.put(COLUMN_WAIT_TIME, device.getWaitTime());
            values.put(COLUMN_CLOSE_TIME, device.getCloseTime());
            values.put(COLUMN_ATTRIBUTE, device.getAttribute());

            // sortOrder处理：如果device已有sortOrder则直接使用，否则自动分配唯一值
            int sortOrder = device.getSortOrder();
            // A non-positive order is replaced by findUniqueSortOrder's result; for example,
            // existing orders 1, 2 and 5 give 6. A positive order is kept unless another row
            // already holds it.
            if (sortOrder <= 0) {
                // 设置默认的sortOrder值为数据库中最大值+1，使新设备显示在最后面
                // 确保使用唯一的sortOrder值，避免多个设备使用相同值导致排序问题
                sortOrder = findUniqueSortOrder(db);
                // Writes the chosen order back so the caller sees the stored value. The device
                // keeps this value even if the insert below then fails.
                device.setSortOrder(sortOrder);
            } else {
                // 检查sortOrder是否已存在，如果存在则重新分配唯一值
                if (sortOrderExists(db, sortOrder)) {
                    Log.w(TAG, "指定的sort_order值已存在冲突: " + sortOrder + "，重新分配唯一值");
                    sortOrder = findUniqueSortOrder(db);
                    device.setSortOrder(sortOrder);
                }
            }
            values.put(COLUMN_SORT_ORDER, sortOrder);

            // 分享、开闭锁及权限相关字段
            values.put(COLUMN_IS_SHARED, device.isShared() ? 1 : 0);
            values.put(COLUMN_OWNER_ID, device.getOwnerId());
            values.put(COLUMN_REMOTE_ENABLED, device.isRemoteEnabled() ? 1 : 0);
            values.put(COLUMN_BLE_ENABLED, device.isBleEnabled() ? 1 : 0);
            values.put(COLUMN_SENSITIVE_SYNCED, device.isSensitiveSynced() ? 1 : 0);
            values.put(COLUMN_PERMISSION_STARTS_AT, device.getPermissionStartsAt());
            values.put(COLUMN_PERMISSION_EXPIRES_AT, device.getPermissionExpiresAt());
            // Nullable fields are written even when null, so an insert stores null instead of the
            // column default. For permission_status that means null rather than 'ACTIVE'.
            values.put(COLUMN_PERMISSION_STATUS, device.getPermissionStatus());
            values.put(COLUMN_PERMISSION_BLE_ALLOWED, device.isPermissionBleAllowed() ? 1 : 0);
            values.put(COLUMN_GATEWAY_ID, device.getGatewayId());
            values.put(COLUMN_BATTERY_LEVEL, device.getBatteryLevel());

            // 插入设备
            long id = db.insert(TABLE_NAME, null, values);
            // insert returns -1 instead of throwing on failure, for example when this uppercased
            // address is already stored. The transaction is then rolled back.
            if (id == -1) {
                Log.e(TAG, "新增设备失败: 数据库插入返回-1");
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "新增设备失败", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取所有设备
     */
    public final ArrayList<BluetoothDevice> getAllDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Orders by sort order, then name, then address, so devices sharing a sort order still
            // appear in a fixed sequence.
            cursor = getReadableDatabase()
                    .query(TABLE_NAME, null, null, null, null, null,
                            COLUMN_SORT_ORDER + " ASC, " + COLUMN_NAME + " ASC, " + COLUMN_ADDRESS + " ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // If readDevice throws on a row, the catch below ends the loop and the method
                    // returns the devices read up to that point.
                    devices.add(readDevice(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "获取设备列表失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Never null; an error yields an empty or partial list.
        return devices;
    }

    /**
     * 删除设备
     * 使用规范化的大写 MAC 地址进行匹配，确保与存储时一致
     */
    public final boolean deleteDevice(String lockMac) {
        if (lockMac == null || lockMac.isEmpty()) {
            Log.e(TAG, "设备地址无效");
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // 规范化 MAC 地址为大写格式，确保匹配
            String normalizedAddress = lockMac.toUpperCase();
            String whereClause = COLUMN_ADDRESS + " = ?";
            // Removes only a row whose stored address equals the uppercased argument.
            int deletedRows = db.delete(TABLE_NAME, whereClause, new String[]{normalizedAddress});
            // False covers both an absent device and a caught database error, which
            // deleteDeviceWithRetry cannot tell apart.
            return deletedRows > 0;
        } catch (Exception e) {
            // 记录详细的错误信息，帮助区分是数据库错误还是其他问题
            Log.e(TAG, "删除设备失败: lockMac=" + lockMac +
                    ", error=" + e.getMessage() +
                    ", cause=" + (e.getCause() != null ? e.getCause().getMessage() : "null"), e);
            return false;
        }
    }

    /**
     * 带重试机制的设备删除方法
     * 用于处理删除设备时可能出现的临时错误（如数据库锁等）
     */
    public final boolean deleteDeviceWithRetry(String lockMac) {
        if (lockMac == null || lockMac.isEmpty()) {
            Log.e(TAG, "设备地址无效");
            return false;
        }

        // deleteDevice also reports an absent device as false, so a missing address goes through
        // all three attempts. It waits 100 ms and then 200 ms, about 300 ms in total, before
        // returning false.
        final int maxRetries = 3;
        for (int i = 0; i < maxRetries; i++) {
            try {
                boolean success = deleteDevice(lockMac);
                if (success) {
                    return true;
                }
                // 删除失败时，除最后一次外均延迟后重试
                if (i < maxRetries - 1) {
                    // 短暂延迟后重试（可能是临时错误）
                    try {
                        Thread.sleep(100 * (i + 1)); // 递增延迟：100ms, 200ms
                    } catch (InterruptedException e) {
                        // An interrupt abandons the remaining attempts and returns false with the
                        // interrupt flag restored.
                        Thread.currentThread().interrupt();
                        Log.w(TAG, "删除设备重试被中断: lockMac=" + lockMac);
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "删除设备重试失败: lockMac=" + lockMac + ", retry=" + i + ", error=" + e.getMessage(), e);

                // 如果不是最后一次重试，继续尝试
                if (i < maxRetries - 1) {
                    try {
                        Thread.sleep(100 * (i + 1)); // 递增延迟
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }

        Log.e(TAG, "删除设备失败（已重试" + maxRetries + "次）: lockMac=" + lockMac);
        return false;
    }

    /**
     * 清理数据库中的重复 MAC 地址记录
     * 保留 sort_order 最小的记录，删除其他重复记录
     *
     * @return 删除的重复记录数量
     */
    public final int removeDuplicateDevices() {
        // Duplicates here are addresses equal after uppercasing, such as 'ab:cd' and 'AB:CD',
        // which the case-sensitive primary key lets coexist.
        Cursor cursor = null;
        int deletedCount = 0;
        try {
            // 查询所有重复的 MAC 地址（忽略大小写）
            String sql = "SELECT UPPER(" + COLUMN_ADDRESS + ") as mac_upper, COUNT(*) as count " +
                    "FROM " + TABLE_NAME + " " +
                    "GROUP BY UPPER(" + COLUMN_ADDRESS + ") " +
                    "HAVING COUNT(*) > 1";

            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String macUpper = cursor.getString(cursor.getColumnIndexOrThrow("mac_upper"));
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    Log.w(TAG, "发现重复门锁记录: MAC=" + macUpper + ", 数量=" + count);
                    // Each group of n rows adds n - 1; for example, three case variants of one
                    // address add 2. The total is counted before any delete and returned
                    // unchanged, even if the cleanup below rolls back.
                    deletedCount += (count - 1); // 每个重复地址删除 (count - 1) 条记录
                } while (cursor.moveToNext());

                // 关闭 cursor，然后开始数据库事务
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                if (deletedCount > 0) {
                    Log.w(TAG, "发现 " + deletedCount + " 个重复门锁记录，开始清理...");

                    // Counting used the readable handle. The deletes use the writable one, and the
                    // groups are queried again inside the transaction before anything is removed.
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    try {
                        // 首先收集所有重复的 MAC 地址，避免在遍历过程中修改数据库
                        List<String> duplicateMacs = new ArrayList<>();
                        String duplicateSql = "SELECT UPPER(" + COLUMN_ADDRESS + ") as mac_upper " +
                                "FROM " + TABLE_NAME + " " +
                                "GROUP BY UPPER(" + COLUMN_ADDRESS + ") " +
                                "HAVING COUNT(*) > 1";
                        cursor = db.rawQuery(duplicateSql, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                duplicateMacs.add(cursor.getString(cursor.getColumnIndexOrThrow("mac_upper")));
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }

                        // 为每个重复的 MAC 地址，保留 sort_order 最小的，删除其他的
                        for (String macUpper : duplicateMacs) {

                            // 获取该 MAC 地址的所有记录（忽略大小写）
                            String checkSql = "SELECT " + COLUMN_ADDRESS + " " +
                                    "FROM " + TABLE_NAME + " " +
                                    "WHERE UPPER(" + COLUMN_ADDRESS + ") = ? " +
                                    "ORDER BY " + COLUMN_SORT_ORDER + " ASC";

                            // Rows come back in ascending sort order, so the first row read is the
                            // one kept.
                            cursor = db.rawQuery(checkSql, new String[]{macUpper});
                            if (cursor != null && cursor.moveToFirst()) {
                                // 保留第一条（sort_order 最小的），删除其他的
                                boolean isFirst = true;
                                do {
                                    if (!isFirst) {
                                        String addressToDelete = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS));
                                        Log.w(TAG, "删除重复门锁记录: " + addressToDelete + " (MAC=" + macUpper + ")");
                                        // Deletes by the exact stored spelling, so only that one
                                        // variant goes and the kept row is untouched.
                                        db.delete(TABLE_NAME, COLUMN_ADDRESS + " = ?", new String[]{addressToDelete});
                                    }
                                    isFirst = false;
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }

                        // Marked successful only after every group is processed. An exception
                        // skips this, so endTransaction discards all deletes and the outer catch
                        // logs the error.
                        db.setTransactionSuccessful();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                        db.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查重复门锁记录失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Returns 0 when no duplicates exist or when the first query fails.
        return deletedCount;
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // 启用 WAL 模式（Write-Ahead Logging）以提升性能和减少锁冲突
        // 仅在数据库可写入时启用 WAL 模式
        try {
            // The Android helper calls onConfigure on every open, before onCreate, onUpgrade and
            // onOpen.
            if (!db.isReadOnly()) {
                db.enableWriteAheadLogging();
            }
        } catch (Exception e) {
            // 如果启用WAL模式失败，记录日志但不影响后续操作
            // WAL模式只是性能优化，不是必须的
            Log.w(TAG, "启用 WAL 模式失败: " + e.getMessage());
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // Defines the full version 8 schema directly, so fresh installs never pass through
            // onUpgrade. Any column added later has to be added both here and in onUpgrade.
            String createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ADDRESS + " TEXT PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_PASSWORD + " TEXT, " +
                    COLUMN_OPEN_TIME + " INTEGER DEFAULT 500, " +
                    COLUMN_WAIT_TIME + " INTEGER DEFAULT 2000, " +
                    COLUMN_CLOSE_TIME + " INTEGER DEFAULT 2000, " +
                    COLUMN_ATTRIBUTE + " INTEGER DEFAULT 0, " +
                    COLUMN_SORT_ORDER + " INTEGER DEFAULT 0, " +
                    COLUMN_IS_SHARED + " INTEGER DEFAULT 0, " +
                    COLUMN_OWNER_ID + " TEXT, " +
                    COLUMN_REMOTE_ENABLED + " INTEGER DEFAULT 1, " +
                    COLUMN_BLE_ENABLED + " INTEGER DEFAULT 1, " +
                    COLUMN_SENSITIVE_SYNCED + " INTEGER DEFAULT 1, " +
                    COLUMN_PERMISSION_STARTS_AT + " INTEGER DEFAULT 0, " +
                    COLUMN_PERMISSION_EXPIRES_AT + " INTEGER DEFAULT 0, " +
                    COLUMN_PERMISSION_STATUS + " TEXT DEFAULT 'ACTIVE', " +
                    COLUMN_PERMISSION_BLE_ALLOWED + " INTEGER DEFAULT 0, " +
                    COLUMN_GATEWAY_ID + " TEXT, " +
                    COLUMN_BATTERY_LEVEL + " INTEGER DEFAULT -1" +
                    ")";
            db.execSQL(createTable);
        } catch (Exception e) {
            // Errors are only logged, leaving the database without the table; later queries then
            // fail inside the methods' own catch blocks.
            Log.e(TAG, "创建设备表错误", e);
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // 设置 busy timeout，失败时忽略错误
        // 使用 rawQuery 执行 PRAGMA，并立即读取结果
        Cursor cursor = null;
        try {
            // busy_timeout makes SQLite wait up to 5000 ms for a lock held by another connection
            // before it reports the database as busy.
            cursor = db.rawQuery("PRAGMA busy_timeout = 5000", null);
            // 读取查询结果，确保 PRAGMA 语句执行完成
            if (cursor != null) {
                cursor.moveToFirst(); // 触发执行并完成读取
            }
        } catch (Exception e) {
            // 如果设置超时失败，记录日志但不影响后续操作
            Log.w(TAG, "设置 busy_timeout 失败: " + e.getMessage());
        } finally {
            // 立即关闭 Cursor
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Blocks run cumulatively from the stored version; for example, upgrading from 4 runs the
        // blocks for below 5, 6, 7 and 8. Each ALTER has its own catch, so a failed ALTER is only
        // logged and the remaining columns are still added.
        try {
            // 数据库版本升级逻辑（在单个try-catch中处理，避免代码重复）
            if (oldVersion < 3) {
                // 从版本3开始添加排序字段
                try {
                    // SQLite's ADD COLUMN gives existing rows the DEFAULT, so upgraded rows read
                    // as sort order 0 until they are renumbered.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_SORT_ORDER + " INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Log.w(TAG, "添加sort_order列失败（可能已存在）: " + e.getMessage());
                }
            }

            if (oldVersion < 4) {
                // 从版本4开始添加分享和开闭锁功能字段
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_IS_SHARED + " INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Log.w(TAG, "添加is_shared列失败: " + e.getMessage());
                }

                try {
                    // owner_id has no default, so existing rows read null, and updateDevice keeps
                    // them null until an owner is supplied.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_OWNER_ID + " TEXT");
                } catch (Exception e) {
                    Log.w(TAG, "添加owner_id列失败: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_REMOTE_ENABLED + " INTEGER DEFAULT 1");
                } catch (Exception e) {
                    Log.w(TAG, "添加remote_enabled列失败: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_BLE_ENABLED + " INTEGER DEFAULT 1");
                } catch (Exception e) {
                    Log.w(TAG, "添加ble_enabled列失败: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_SENSITIVE_SYNCED + " INTEGER DEFAULT 1");
                } catch (Exception e) {
                    Log.w(TAG, "添加sensitive_synced列失败: " + e.getMessage());
                }
            }

            if (oldVersion < 5) {
                // 从版本5开始添加权限详细信息字段
                // 使用try-catch捕获异常，避免因列已存在导致升级失败
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_PERMISSION_STARTS_AT + " INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Log.w(TAG, "添加permission_starts_at列失败（可能已存在）: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_PERMISSION_EXPIRES_AT + " INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Log.w(TAG, "添加permission_expires_at列失败（可能已存在）: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_PERMISSION_STATUS + " TEXT DEFAULT 'ACTIVE'");
                } catch (Exception e) {
                    Log.w(TAG, "添加permission_status列失败（可能已存在）: " + e.getMessage());
                }

                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_PERMISSION_BLE_ALLOWED + " INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Log.w(TAG, "添加permission_ble_allowed列失败（可能已存在）: " + e.getMessage());
                }
            }

            if (oldVersion < 6) {
                // 从版本6开始添加网关ID字段
                // 使用try-catch捕获异常，避免因列已存在导致升级失败
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_GATEWAY_ID + " TEXT");
                } catch (Exception e) {
                    Log.w(TAG, "添加gateway_id列失败（可能已存在）: " + e.getMessage());
                }
            }

            if (oldVersion < 7) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_GATEWAY_ID + " TEXT");
                } catch (Exception e) {
                    Log.w(TAG, "添加gateway_id列失败（已存在）: " + e.getMessage());
                }
            }

            if (oldVersion < 8) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_BATTERY_LEVEL + " INTEGER DEFAULT -1");
                } catch (Exception e) {
                    Log.w(TAG, "添加battery_level列失败（可能已存在）: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "升级设备表错误", e);
            // 如果升级失败，尝试重建表（谨慎处理）
            try {
                // Dropping the table discards every stored device. onCreate then rebuilds the
                // empty version 8 table, and a failure there is ignored.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            } catch (Exception ex) {
                // 忽略重建失败
            }
        }
    }
}
