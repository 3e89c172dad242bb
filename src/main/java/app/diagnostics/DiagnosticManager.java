/*
 * Collects diagnostic events (crashes, failed logins, session events and memory-leak suspicions)
 * as timestamped entries in a capped map, and passes cached battery levels on to the main view
 * model and device list. The singleton built from a Context sets up the entry map, per-type crash
 * counters, per-type last crash times and an error logger. The no-arg constructor leaves every
 * field null. The untyped fields are cast wherever they are used: the crash path reads
 * exceptionCounts and activityHolder as maps, while the battery methods read batteryInfo as a
 * BatteryInfoManager and activityHolder as a MainViewUpdater, so an instance can only serve the
 * path its fields were filled for. Each record method adds an entry keyed by a prefix plus the
 * current millisecond time.
 */
package app.diagnostics;

import app.battery.BatteryInfo;
import app.battery.BatteryInfoManager;
import app.battery.BatteryRefreshCallback;
import app.battery.BatteryRefreshTask;
import app.device.cache.BatteryCache;
import app.lock.MultiCallback;
import app.crash.DeviceInfo;
import app.crash.ErrorLogger;
import app.crash.MemoryInfo;
import app.crash.CrashInfo;
import app.bluetooth.BleConnectionState;
import app.device2.DeviceRepositoryViewModel;
import app.lock.LiveDataObserver;
import app.lock.DispatchRunnable;
import app.lock.MainViewUpdater;

import android.content.Context;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class DiagnosticManager {

    /**
     * Stays null until the first getInstance call and is then reused for the rest of the process.
     */
    public static DiagnosticManager instance;

    // 诊断数据存储
    public Object entries;

    /**
     * recordMemoryLeak casts this to ErrorLogger and skips error logging when it is null.
     */
    public Object reporter;

    // 异常统计
    public Object exceptionCounts;//各异常类型的发生次数
    public Object activityHolder;//最近的崩溃时间；电量场景下为主界面更新器
    public Object batteryInfo;     // 单线程执行器；电量场景下为电量信息管理器
    public BleConnectionState connectionState; // 电量场景下的蓝牙管理器（蓝牙读取电量用）

    /**
     * Builds the state the crash and record methods cast: entries keyed by entry key, crash counts
     * and last crash times keyed by exception name. batteryInfo gets an ExecutorService here,
     * while the battery methods cast batteryInfo to BatteryInfoManager, so those methods need the
     * field reassigned first.
     */
    public DiagnosticManager(Context context) {
        // 以下调用的结果未被使用
        context.getApplicationContext();
        context.getApplicationContext();
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        // 初始化日志记录器
        this.reporter = ErrorLogger.getInstance(context);
        this.batteryInfo = Executors.newSingleThreadExecutor();
        this.entries = new ConcurrentHashMap<String, DiagnosticEntry>();
        this.exceptionCounts = new ConcurrentHashMap<String, AtomicInteger>();
        this.activityHolder = new ConcurrentHashMap<String, AtomicLong>();

    }

    /**
     * 获取单例，首次调用时创建
     */
    public synchronized static DiagnosticManager getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance; the context passed on any later call is ignored.
        if (instance == null)
            instance = new DiagnosticManager(context);

        return instance;
    }

    /**
     * 添加诊断条目
     * 使用key保证唯一性，相同key会覆盖（避免重复记录）
     */
    public void addEntry(DiagnosticEntry entry) {
        // The unchecked cast needs entries to be the map set by the Context constructor; after the
        // no-arg constructor it is null and the put throws NullPointerException.
        ConcurrentHashMap<String, DiagnosticEntry> entries = (ConcurrentHashMap<String, DiagnosticEntry>) this.entries;
        // 使用key保证唯一性
        entries.put(entry.key, entry);
        
        // 限制诊断条目数量，避免内存占用过大
        if (entries.size() > 100) {
            try {
                // 找出最旧的记录并删除
                ArrayList<DiagnosticEntry> list = new ArrayList<DiagnosticEntry>(entries.values());
                // Kind 0 orders entries by timestamp, oldest first, so the front of the list holds
                // the entries to drop.
                list.sort(new SortComparator(0));
                // Trimming cuts the map back to 90 entries: at 101 entries removeCount is 11, so
                // the 11 oldest are removed by key.
                int removeCount = list.size() - 90; // 保留最新的90条
                for (int i = 0; i < removeCount && i < list.size(); i++) {
                    entries.remove(list.get(i).key);
                }
            } catch (Exception e) {
                // A trimming failure is logged and swallowed; the new entry stays, and the map can
                // remain above the cap until the next add.
                Log.e("DiagnosticManager", "清理旧记录失败", e);
            }
        }
    }

    /**
     * 用缓存的电量信息更新所有设备的电量
     * @param items 设备列表
     */
    public void updateBatteryLevels(ArrayList<BluetoothDevice> items) {
        // A null or empty list returns before the adapter refresh, so no UI work is dispatched.
        if (items == null || items.isEmpty()) {
            return;
        }

        items.size();

        // Devices that are null or have a null address are skipped entirely.
        for (BluetoothDevice item : items) {
            if (item != null && item.getAddress() != null) {
                // 使用设备地址作为 lockId（统一转换为大写）
                String deviceKey = item.getAddress().toUpperCase();
                // This cast sits outside the try, so a batteryInfo that is not a
                // BatteryInfoManager throws to the caller.
                BatteryInfoManager batteryManager = (BatteryInfoManager) this.batteryInfo;
                BatteryInfo batteryInfo = null;
                if (deviceKey != null) {
                    try {
                        // The lookup uses the uppercased address, so "aa:bb" is looked up as
                        // "AA:BB"; readings cached under a lowercase key are not found here.
                        BatteryInfo cached = ((BatteryCache) batteryManager.cache).get(deviceKey);
                        if (cached != null) {
                            cached.getAge();
                            batteryInfo = cached;
                        }
                    } catch (Exception e) {
                        // A failed lookup is logged and the device keeps its current level.
                        Log.e("BatteryInfoManager", "获取缓存电量信息失败: lockId=".concat(deviceKey), e);
                    }
                }

                // Only devices that have a cached reading are updated; the others are left as they
                // are.
                if (batteryInfo != null) {
                    batteryInfo.markAccessed();
                    item.setBatteryLevel(batteryInfo.batteryLevel);

                    // 同步到 ViewModel
                    MainViewUpdater d = ((MainViewUpdater)activityHolder);
                    // activityHolder may be null, in which case only the device object is updated
                    // and the view model is not.
                    if (d != null) {
                        DeviceRepositoryViewModel viewModel = d.activity.mainViewModel;
                        if (viewModel != null && deviceKey != null) {
                            viewModel.updateBattery(batteryInfo.batteryLevel, deviceKey);
                        }
                    }
                }
            }
        }
        // 通知适配器更新
        MainViewUpdater updater = ((MainViewUpdater)activityHolder);
        // The refresh is posted once after the loop, even if no device had a cached level, as long
        // as the list was non-empty and the adapter exists.
        if (updater != null && updater.activity.deviceAdapter != null) {
            // runOnUiThread moves the adapter work onto the main thread, because this method may
            // be called from any thread.
            updater.activity.runOnUiThread(new DispatchRunnable(22, updater));
        }
    }

    /**
     * 记录崩溃事件
     */
    public void recordCrash(CrashInfo crashData) {
        // All steps share one try, so any failure is logged and the rest of the recording is
        // skipped.
        try {
            String safeExceptionType = crashData.exceptionName;
            
            long now = System.currentTimeMillis();
            
            // 更新异常发生次数（原子操作）
            AtomicInteger counter = ((ConcurrentHashMap<String, AtomicInteger>)exceptionCounts).computeIfAbsent(safeExceptionType, new FactoryFunction(0));
            // computeIfAbsent creates the counter through FactoryFunction kind 0 at most once per
            // type, so concurrent crashes of one type increment the same AtomicInteger; a null
            // exceptionName makes it throw NullPointerException, and nothing is recorded.
            counter.incrementAndGet();
            
            // 记录最后发生时间（原子操作）
            ((ConcurrentHashMap<String, AtomicLong>)activityHolder).put(safeExceptionType, new AtomicLong(now));
            
            // toString on a null deviceInfo or memoryInfo throws here, after the count and last
            // time were already written, so such a crash is counted but gets no entry.
            JSONObject dataJson = new JSONObject();
            dataJson.put("exceptionType", safeExceptionType);
            dataJson.put("exceptionMessage", crashData.message);
            dataJson.put("threadName", crashData.threadName);
            dataJson.put("deviceInfo", crashData.deviceInfo.toString());
            dataJson.put("memoryInfo", crashData.memoryInfo.toString());
            dataJson.put("appVersion", crashData.appVersion);

            classifySeverity(crashData);

            // 添加诊断条目（使用唯一key避免覆盖）
            String entryKey = "crash_" + now;
            // The key is crash_ plus the millisecond time, for example crash_1000; two crashes in
            // the same millisecond share a key, and addEntry lets the second replace the first.
            DiagnosticEntry entry = new DiagnosticEntry(entryKey);
            addEntry(entry);
            
            counter.get();
            
        } catch (Exception e) {
            Log.e("DiagnosticManager", "记录崩溃事件失败", e);
        }
    }
    
    /**
     * 记录登录失败事件
     * @param data 错误信息，可为空
     */
    public void record(String data) {
        // A null data value only leaves errorMessage out; the entry is still added.
        try {
            // 记录详细信息到日志
            JSONObject dataJson = new JSONObject();
            dataJson.put("success", false);
            dataJson.put("timestamp", System.currentTimeMillis());
            
            if (data != null) {
                dataJson.put("errorMessage", data);
            }
            
            // 添加诊断条目
            DiagnosticEntry entry = new DiagnosticEntry("login_" + System.currentTimeMillis());
            // The key comes from its own currentTimeMillis call and the entry's timestamp from
            // another call, so the two can differ by a millisecond.
            addEntry(entry);
            
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers never see exceptions from this
            // method.
            Log.e("DiagnosticManager", "记录登录事件失败", e);
        }
    }
    
    /**
     * 记录会话事件
     * @param duration 持续时间
     * @param occurrence 事件类型
     */
    public void recordEvent(long duration, String occurrence) {
        // Events of any type share the session_ key prefix, so two events in the same millisecond
        // overwrite each other.
        try {
            // 记录详细信息到日志
            JSONObject dataJson = new JSONObject();
            dataJson.put("eventType", occurrence);
            dataJson.put("duration", duration);
            dataJson.put("timestamp", System.currentTimeMillis());
            
            // 添加诊断条目
            DiagnosticEntry entry = new DiagnosticEntry("session_" + System.currentTimeMillis());
            // The entry keeps only the key and its creation time.
            addEntry(entry);
            
        } catch (Exception e) {
            Log.e("DiagnosticManager", "记录会话事件失败", e);
        }
    }
    
    /**
     * 记录内存泄漏怀疑事件
     * @param suspicionScore 怀疑分数（0-100）
     */
    public void recordMemoryLeak(long suspicionScore) {

            // 评估严重程度
            String severity = "LOW";
            // Thresholds are checked from the highest down: 95 gives CRITICAL, 75 HIGH, 55 MEDIUM
            // and 49 LOW; scores outside 0–100 are not rejected, so 150 is CRITICAL and -5 is LOW.
            if (suspicionScore >= 90) {
                severity = "CRITICAL";
            } else if (suspicionScore >= 70) {
                severity = "HIGH";
            } else if (suspicionScore >= 50) {
                severity = "MEDIUM";
            }
            
            try {
                // 记录详细信息到日志
                JSONObject leakData = new JSONObject();
                leakData.put("suspicionScore", suspicionScore);
                leakData.put("timestamp", System.currentTimeMillis());
                
                // 收集内存信息
                Runtime runtime = Runtime.getRuntime();
                long maxMemory = runtime.maxMemory();
                long totalMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                // Heap in use is the heap allocated so far minus its free part, for example 256 MB
                // total with 56 MB free gives 200 MB used.
                long usedMemory = totalMemory - freeMemory;
                
                // Integer division truncates to whole megabytes, so 1.9 MB reports as 1.
                leakData.put("maxMemoryMB", maxMemory / (1024 * 1024));
                leakData.put("usedMemoryMB", usedMemory / (1024 * 1024));
                // This is headroom up to maxMemory rather than freeMemory: with a 512 MB maximum
                // and 200 MB used it reports 312.
                leakData.put("freeMemoryMB", (maxMemory - usedMemory) / (1024 * 1024));
                // The guard avoids dividing by zero; the ratio is 0 when maxMemory is not
                // positive.
                leakData.put("usageRatio", maxMemory > 0 ? (double) usedMemory / maxMemory : 0);

                // 添加诊断条目（使用唯一key）
                String entryKey = "memory_leak_" + System.currentTimeMillis();
                DiagnosticEntry entry = new DiagnosticEntry(entryKey);
                addEntry(entry);

                // 输出诊断信息
                Log.w("DiagnosticManager", "内存泄漏怀疑已记录: 分数=" + suspicionScore + ", 严重程度=" + severity);
                
                // 分数高时写入错误日志
                if (suspicionScore > 80) {
                    // Only scores strictly above 80 reach the error log, so 80 is rated HIGH but
                    // not logged, while 81 is.
                    ErrorLogger logger = (ErrorLogger) reporter;
                    // reporter is null after the no-arg constructor; logging is then skipped
                    // without error.
                    if (logger != null) {
                        logger.log(Log.ERROR,
                                "疑似内存泄漏，怀疑分数: " + suspicionScore);
                    }
                }
                
            } catch (Exception e) {
                Log.e("DiagnosticManager", "记录内存泄漏怀疑失败", e);
            }

    }
    
    /**
     * 请求电量信息
     * @param lockId 设备锁ID
     */
    public void requestBatteryInfo(String lockId) {
        // A null lockId returns without starting a request or attaching any callback.
        if (lockId == null) {
            return;
        }
        BatteryInfoManager manager = (BatteryInfoManager) batteryInfo;
        // pending maps each lockId to the future of its latest refresh, so repeated requests can
        // find a refresh that is still running.
        ConcurrentHashMap pending = (ConcurrentHashMap) manager.pendingRequests;
        CompletableFuture future = (CompletableFuture) pending.get(lockId);
        // 没有进行中的请求时才发起新的请求
        if (future == null || future.isDone()) {
            // A new refresh runs on the manager's executor only when there is no future or the
            // previous one has finished; a running refresh is reused, so concurrent requests for
            // one lockId share it.
            future = CompletableFuture.supplyAsync(new BatteryRefreshTask(0, manager, lockId), (ExecutorService) manager.executor);
            pending.put(lockId, future);
            future.whenComplete(new MultiCallback(manager, 2, lockId));
        }
        // This callback is attached on every call, whether the future is new or reused, so each
        // request gets its own completion callback.
        future.whenComplete(new BatteryRefreshCallback(lockId));
    }
    
    /**
     * 更新电量信息
     * @param battery 电量百分比 (0-100)
     * @param lockId 设备锁ID
     */
    public void updateBatteryInfo(int battery, String lockId) {
        // Readings outside 0–100 are dropped without logging, so 101 or -1 return at once.
        if (battery >= 0 && battery <= 100) {
            BatteryInfoManager manager = (BatteryInfoManager) batteryInfo;
            if (battery >= 0 && battery <= 100) {
                try {
                    // The reading is cached under lockId exactly as given, while
                    // updateBatteryLevels looks up uppercased addresses, so callers must pass
                    // uppercase ids for the two to match.
                    BatteryInfo info = new BatteryInfo(lockId, battery, 1);
                    ((BatteryCache) manager.cache).put(lockId, info);
                    // With no listener the cache is still updated, but the view model is not told.
                    LiveDataObserver listener = (LiveDataObserver) manager.listener;
                    if (listener != null) {
                        int level = info.batteryLevel;
                        // The view model is reached through listener.manager, which must be a
                        // DiagnosticManager whose activityHolder is a MainViewUpdater.
                        MainViewUpdater updater = (MainViewUpdater) ((DiagnosticManager) listener.manager).activityHolder;
                        if (updater != null) {
                            DeviceRepositoryViewModel viewModel = updater.activity.mainViewModel;
                            if (viewModel != null) {
                                viewModel.updateBattery(level, lockId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The cache put may already have happened when a later step fails.
                    Log.e("BatteryInfoManager", "更新蓝牙电量信息失败: lockId=".concat(lockId), e);
                }
            } else {
                Log.w("BatteryInfoManager", "无效的蓝牙电量信息: lockId=" + lockId + ", battery=" + battery);
            }
        }
    }

    /**
     * 按异常类型判断严重程度
     * @param exception 崩溃数据
     */
    public static String classifySeverity(CrashInfo exception) {
        // OutOfMemoryError, StackOverflowError -> CRITICAL
        // NullPointerException, IllegalStateException -> HIGH
        // NetworkException, TimeoutException -> MEDIUM
        String type = exception.exceptionName;
        // Lowercasing makes matching case-insensitive and by substring, so
        // java.lang.OutOfMemoryError matches; exceptionName must not be null.
        type = type.toLowerCase();
        
        // Branches are checked from most to least severe, and the first match wins; for example
        // java.net.SocketTimeoutException contains timeoutexception, so it is MEDIUM.
        if (type.contains("outofmemoryerror") || type.contains("stackoverflowerror")) {
            return "CRITICAL";
        } else if (type.contains("nullpointerexception") || type.contains("illegalstateexception")) {
            return "HIGH";
        } else if (type.contains("networkexception") || type.contains("timeoutexception")) {
            return "MEDIUM";
        }
        // Any name that matches none of the branches, such as IllegalArgumentException, is LOW.
        return "LOW";
    }

    /**
     * Leaves every field null; callers must fill the fields that the methods they use will cast.
     */
    public DiagnosticManager() {}

}
