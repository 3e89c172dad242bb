/*
 * Holds one of three unrelated kinds of state chosen by mode, stored in the same untyped fields.
 * In mode 1 it caches lock battery info: get checks an in-memory map and then a SharedPreferences
 * JSON copy, dropping entries older than ttlMs, and put writes to both. Other Context modes
 * (getInstance uses 0) time startup stages through two stage-keyed maps and keep Bluetooth devices
 * in a DeviceLruCache. cacheDevices fills that cache and logMemoryUsage may empty it. Each method
 * casts the fields to its own mode's types, so a call made in the wrong mode fails its cast.
 */
package app.device.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.battery.BatteryInfo;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

// 电量信息缓存
public final class BatteryCache {
    private static final String PREF_PREFIX = "battery_";

    /**
     * Created lazily in mode 0 by getInstance.
     */
    public static BatteryCache instance;
    public final int mode;
    public Serializable cache;
    /**
     * SharedPreferences in mode 1, the stage-to-duration map in other Context modes, and read as a
     * String by toString in mode 2.
     */
    public Object prefs;
    // 模式1：缓存有效期；模式0：上次内存检查时间；模式2：时间戳
    public long ttlMs;
    /**
     * Gson in mode 1, a DeviceLruCache in other Context modes, and read as a String by toString in
     * mode 2.
     */
    public Object storage;

    // 蓝牙错误信息（见 toString）
    public BatteryCache() {
        // No other field is set, so toString prints null for the three texts and 0 for the
        // timestamp.
        this.mode = 2;
    }

    /**
     * Mode 1 uses BatteryInfo maps, SharedPreferences, Gson and a 24-hour TTL. Every
     * other mode uses stage-to-Long maps, a DeviceLruCache, and ttlMs as the last memory check
     * time.
     */
    public BatteryCache(Context context, int mode) {
        this.mode = mode;
        // The default branch serves every mode except 1, including the 0 used by getInstance.
        switch (mode) {
            default -> {
                this.cache = new ConcurrentHashMap <String, Long> ();
                this.prefs = new ConcurrentHashMap <String, Long> ();
                new AtomicLong(0);
                this.ttlMs = 0L;
                context.getApplicationContext();
                // Example: a 256 MB heap gives 262144 KB / 8 = 32768, which the cap lowers to
                // 1000.
                int maxSize = Math.min((int) (Runtime.getRuntime().maxMemory() / 1024) / 8, 1000);
                this.storage = new DeviceLruCache(maxSize);
            }
            case 1 -> {
                this.prefs = context.getSharedPreferences("battery_info_cache",
                        Context.MODE_PRIVATE);
                this.storage = new Gson();
                this.cache = new ConcurrentHashMap <String, BatteryInfo> ();
                this.ttlMs = 86_400_000L; // 24小时
            }
        }
    }


    /**
     * Synchronized so that concurrent first calls create only one instance. The context passed on
     * later calls is ignored.
     */
    public static synchronized BatteryCache getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryCache(context, 0);
        }
        return instance;
    }

    // 缓存设备列表信息
    public void cacheDevices(ArrayList<BluetoothDevice> newDevices) {
        if (newDevices.isEmpty()) {
            return;
        }

        // Null devices and devices without an address are skipped. Keys are uppercased, so
        // addresses that differ only in letter case share one entry, and the later put replaces
        // the earlier one.
        for (BluetoothDevice device : newDevices) {
            if (device == null || device.getAddress() == null) {
                continue;
            }

            // 使用MAC地址作为缓存key
            String cacheKey = device.getAddress().toUpperCase();
            ((DeviceLruCache) storage).put(cacheKey, device);
        }
    }

    // 清空设备缓存
    public void clear() {
        ((DeviceLruCache) storage).evictAll();
    }

    // 检查内存使用情况并在必要时清理缓存
    public void logMemoryUsage() {
        long currentTime = System.currentTimeMillis();

        // Runs at most once per 60 s, with ttlMs holding the last check time. It starts at 0, so
        // the first call always proceeds.
        if (currentTime - this.ttlMs < 60_000L) { // 60 秒
            return;
        }

        this.ttlMs = currentTime;

        Runtime runtime = Runtime.getRuntime();
        long maxMemoryMb = runtime.maxMemory() / 1024 / 1024;
        long totalMemoryMb = runtime.totalMemory() / 1024 / 1024;
        long freeMemoryMb = runtime.freeMemory() / 1024 / 1024;
        long usedMemoryMb = totalMemoryMb - freeMemoryMb;

        // Usage is measured against the maximum heap, after integer division to MB. Example: 180
        // MB used of 256 MB gives 70.3%, which is below both thresholds.
        double memoryUsagePercent = (double) usedMemoryMb / maxMemoryMb * 100;

        String.format("内存使用: %dMB/%dMB (%.1f%%), 总分配: %dMB",
                        usedMemoryMb,
                        maxMemoryMb,
                        memoryUsagePercent,
                        totalMemoryMb);

        // 内存使用过高警告
        if (memoryUsagePercent > 80.0) {
            // Above 80% a warning is logged, and above 90% the device cache is also emptied.
            Log.w("PerformanceMonitor",
                    "内存使用过高: " + memoryUsagePercent + "%，建议清理缓存");

            // 自动清理
            if (memoryUsagePercent > 90.0) {
                Log.w("PerformanceMonitor", "内存使用严重过高，自动清理设备缓存");
                ((DeviceLruCache) storage).evictAll();
            }
        }
    }

    // 清理单个锁的电量缓存
    public void removeCached(String lockId) {
        if (lockId == null) {
            return;
        }

        // Removes the entry from both the map and preferences. Any failure is logged, not thrown.
        try {
            ((ConcurrentHashMap<String, BatteryInfo>) cache).remove(lockId);
            ((SharedPreferences) prefs).edit()
                    .remove(PREF_PREFIX + lockId)
                    .apply();
        } catch (Exception e) {
            Log.e("BatteryInfoCache",
                    "清理过期缓存失败: lockId=" + lockId,
                    e);
        }
    }

    // 记录初始化完成
    public void logInitDuration(String stage) {
        // A missing start time is only logged, and nothing is recorded for that stage.
        Long startTimeObj = ((ConcurrentHashMap<String, Long>) cache).get(stage);
        if (startTimeObj == null) {
            Log.w("PerformanceMonitor", "未找到初始化开始时间: " + stage);
            return;
        }

        long duration = System.currentTimeMillis() - startTimeObj;
        ((ConcurrentHashMap<String, Long>) prefs).put(stage, duration);

        // 分析初始化性能
        long targetTime = 1000; // 默认1秒
        // The target comes from the first keyword that matches, checked in this order. Example: a
        // stage named "Core Sensitive" gets 200 ms.
        if (stage.contains("Infrastructure") || stage.contains("基础设施")) {
            targetTime = 100; // 基础设施初始化应在100ms内
        } else if (stage.contains("Core") || stage.contains("核心功能")) {
            targetTime = 200; // 核心功能初始化应在200ms内
        } else if (stage.contains("Sensitive") || stage.contains("敏感功能")) {
            targetTime = 500; // 敏感功能初始化应在500ms内
        }

        // Either way the stage is then removed from cache, so a second call for it finds no start
        // time.
        if (duration > targetTime) {
            Log.w("PerformanceMonitor",
                    String.format("初始化超时: %s, 耗时: %dms, 目标: %dms",
                            stage,
                            duration,
                            targetTime));
        } else {
            String.format("初始化完成: %s, 耗时: %dms, 目标: %dms",
                    stage,
                    duration,
                    targetTime);
        }

        // 清理已完成的记录
        ((ConcurrentHashMap<String, Long>) cache).remove(stage);
    }

    // 获取单个锁的电量缓存
    public BatteryInfo get(String lockId) {
        if (lockId == null) {
            return null;
        }
        
        ConcurrentHashMap<String, BatteryInfo> memoryCache = (ConcurrentHashMap<String, BatteryInfo>) cache;
        try {
            // 首先检查内存缓存
            BatteryInfo memoryInfo = memoryCache.get(lockId);

            // A fresh memory entry is returned directly. An expired one falls through to
            // preferences and is not removed here.
            if (memoryInfo != null && !isExpired(memoryInfo)) {
                return memoryInfo;
            }

            // 检查持久化存储
            SharedPreferences sharedPrefs = (SharedPreferences) prefs;
            String cachedJson = sharedPrefs.getString(PREF_PREFIX + lockId, null);
            
            if (cachedJson != null) {
                Gson jsonUtils = (Gson) storage;
                BatteryInfo cachedInfo = jsonUtils.fromJson(cachedJson, BatteryInfo.class);
                
                // A fresh stored copy is loaded back into memory. An expired one is deleted from
                // both stores through removeCached, and null is returned.
                if (cachedInfo != null && !isExpired(cachedInfo)) {
                    // 更新内存缓存
                    memoryCache.put(lockId, cachedInfo);
                    cachedInfo.getAge();
                    return cachedInfo;
                } else if (cachedInfo != null) {
                    cachedInfo.getAge();
                    removeCached(lockId);
                }
            }
        } catch (JsonSyntaxException e) {
            // Unparseable JSON is deleted so later reads stop failing on it. Other errors are only
            // logged, and get returns null.
            Log.e("BatteryInfoCache",
                "解析缓存的电量信息失败: lockId=" + lockId,
                e);
            removeCached(lockId);
        } catch (Exception e) {
            Log.e("BatteryInfoCache",
                "检索电量信息失败: lockId=" + lockId,
                e);
        }

        return null;
    }

    // 判断缓存是否超过有效期
    private boolean isExpired(BatteryInfo info) {
        // Example with the 24-hour TTL: a timestamp 25 h old counts as expired, and one 23 h old
        // does not.
        return System.currentTimeMillis() - info.timestamp > ttlMs;
    }
    
    public void put(String lockId, BatteryInfo batteryInfo) {
        // Only a null lockId is rejected here. A null batteryInfo reaches ConcurrentHashMap.put,
        // whose NullPointerException is logged by the catch below.
        if (lockId == null) {
            Log.w("BatteryInfoCache", "存储电量信息失败：lockId或batteryInfo为null");
            return;
        }
        
        try {
            // 存入内存
            ((ConcurrentHashMap<String, BatteryInfo>) cache).put(lockId, batteryInfo);
            
            // 持久化存储
            Gson jsonUtils = (Gson) storage;
            // Serializing through an explicit JsonWriter applies the settings below. An
            // IOException is wrapped as JsonIOException and then logged by the outer catch.
            StringWriter stringWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(stringWriter);
                jsonWriter.setHtmlSafe(jsonUtils.htmlSafe());
                // The writer is strict and omits null fields; htmlSafe is copied from
                // the Gson instance.
                jsonWriter.setLenient(false);
                jsonWriter.setSerializeNulls(false);
                jsonUtils.toJson(batteryInfo, BatteryInfo.class, jsonWriter);
                jsonWriter.flush();
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            String jsonString = stringWriter.toString();
            
            ((SharedPreferences) prefs).edit()
                .putString(PREF_PREFIX + lockId, jsonString)
                .apply();
        } catch (Exception e) {
            Log.e("BatteryInfoCache",
                "存储电量信息失败: lockId=" + lockId,
                e);
        }
    }


    /**
     * In mode 2, returns the state of this Bluetooth error.
     *
     * @return the state of this Bluetooth error, or the default description in other modes.
     */
    @Override
    public String toString() {
        // Only mode 2 formats the fields as an error record; every other mode uses
        // Object.toString.
        switch (mode) {
            case 2:
                return "BluetoothError{"
                        + "deviceId='"
                        + (String) cache
                        + '\''
                        + ", errorCode='"
                        + (String) prefs
                        + '\''
                        + ", errorMessage='"
                        + (String) storage
                        + '\''
                        + ", timestamp="
                        + ttlMs
                        + '}';
            default:
                return super.toString();
        }
    }
}
