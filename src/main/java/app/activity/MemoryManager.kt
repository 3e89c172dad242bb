/*
 * Reads the app's heap use from Runtime and the system-wide low-memory flag from ActivityManager,
 * ranks it as pressure level 1–4, and turns that into advice and action strings wrapped in a
 * BatteryUploadCallback. cleanup runs GC and deletes the cache directory and a temp folder,
 * reporting megabytes freed. One shared instance comes from getInstance. startMonitoring schedules
 * MemoryCheckTask runs and a history trim on a two-thread pool; stopMonitoring shuts that pool
 * down, and the next start builds a new one. memoryHistory is locked on itself while scoring and
 * trimming, so other writers need the same lock to keep both consistent.
 */
package app.activity

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 内存管理器
 * 功能：监控应用内存使用情况，提供内存清理和优化建议
 */
class MemoryManager constructor(context: Context) {
    
    /**
     * Keeping the application context, not the passed one, keeps this long-lived singleton from
     * holding on to the caller's Activity.
     */
    private val appContext = context.applicationContext
    /**
     * The nullable cast lets a missing service through; sampleMemory then skips the system query
     * and reports lowMemory as false.
     */
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    private val monitorRunning = AtomicBoolean(false)
    private val leakScore = AtomicLong(0L)
    @JvmField
    val memoryHistory = mutableListOf<MemorySnapshot>()

    // 内存监听与当前压力等级（MemoryCheckTask 使用）
    @JvmField
    var listener: MemoryListener? = null

    /**
     * Holds one of the LEVEL_* values, from 1 to 4.
     */
    @JvmField
    var currentLevel = LEVEL_NORMAL

    @JvmField
    val lastCleanupTime = AtomicLong(0L)
    private val gcCount = AtomicLong(0L)
    private val totalGcTime = AtomicLong(0L)
    
    /**
     * This is a var because a shut-down executor rejects new tasks, so startMonitoring must swap
     * in a fresh pool after stopMonitoring.
     */
    private var scheduler = Executors.newScheduledThreadPool(2)
    
    companion object {
        private const val TAG = "MemoryManager"

        // 内存压力等级：1-正常, 2-注意, 3-警告, 4-危险
        const val LEVEL_NORMAL = 1
        const val LEVEL_ATTENTION = 2
        const val LEVEL_WARNING = 3
        const val LEVEL_DANGER = 4

        // Volatile makes a thread that reads instance outside the lock see a fully built manager.
        @Volatile
        private var instance: MemoryManager? = null
        
        /**
         * 获取单例实例
         */
        @JvmStatic
        fun getInstance(context: Context): MemoryManager {
            // The unlocked first check is the fast path. The second check inside the lock stops
            // two threads that both saw null from building two managers. Only the first caller's
            // context is used.
            return instance ?: synchronized(this) {
                instance ?: MemoryManager(context).also { instance = it }
            }
        }
    }
    
    /**
     * 获取内存状态
     */
    fun getMemoryStatus(): BatteryUploadCallback {
        // Any failure yields a zeroed snapshot at LEVEL_NORMAL with empty lists, so callers always
        // get a result.
        return try {
            val memory = sampleMemory()
            val level = pressureLevel(memory)
            val advice = mutableListOf<String>()
            val ecu = mutableListOf<String>()
            
            // advice receives diagnostic lines and ecu receives recommended actions.
            collectAdvice(memory, level, advice, ecu)
            
            // 内存泄漏检测
            try {
                // A failure here is only logged, so the status is still built.
                computeLeakScore()
            } catch (e: Exception) {
                Log.w(TAG, "内存泄漏检查失败", e)
            }
            
            // Copying into new ArrayLists keeps the result separate from the working lists.
            BatteryUploadCallback(memory, level, ArrayList(advice), ArrayList(ecu))
        } catch (e: Exception) {
            Log.e(TAG, "获取内存状态失败", e)
            BatteryUploadCallback(
                MemorySnapshot(0, 0, 0, false),
                LEVEL_NORMAL,
                ArrayList<String>(),
                ArrayList<String>()
            )
        }
    }
    
    /**
     * 启动内存监控
     */
    fun startMonitoring() {
        // compareAndSet makes a second start while running only log a warning, so tasks are never
        // scheduled twice.
        if (monitorRunning.compareAndSet(false, true)) {
            // stopMonitoring shut the pool down; the next login screen starts monitoring again.
            if (scheduler.isShutdown) scheduler = Executors.newScheduledThreadPool(2)
            // Mode 0 runs at once and then every 30 s. Mode 1 first runs at 30 s, and the history
            // trim first runs at 5 minutes, so all three tasks share two threads.
            scheduler.scheduleAtFixedRate(
                MemoryCheckTask(this, 0),
                0,
                30000,  // 30秒检查一次
                TimeUnit.MILLISECONDS
            )

            // 内存泄漏检查
            scheduler.scheduleAtFixedRate(
                MemoryCheckTask(this, 1),
                30000,
                30000,
                TimeUnit.MILLISECONDS
            )
            
            scheduler.scheduleAtFixedRate(
                Runnable { cleanupHistory() },
                300000,  // 5分钟后开始
                300000,  // 每5分钟清理一次
                TimeUnit.MILLISECONDS
            )
        } else {
            Log.w(TAG, "内存监控已在运行中")
        }
    }
    
    /**
     * 停止内存监控
     */
    fun stopMonitoring() {
        // Only a call that flips running from true to false shuts down; calling while stopped does
        // nothing.
        if (monitorRunning.compareAndSet(true, false)) {
            scheduler.shutdown()
            try {
                // Waits up to 5 s for running tasks before interrupting them. If this thread is
                // interrupted, the pool is forced down and the interrupt flag is restored.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow()
                }
            } catch (e: InterruptedException) {
                scheduler.shutdownNow()
                Thread.currentThread().interrupt()
            }
        }
    }
    
    /**
     * 清理内存
     */
    fun cleanup(): Long {
        return try {
            // Sampled before the first GC, so the heap difference at the end includes what GC
            // freed.
            val memoryBefore = sampleMemory()
            
            // 调用GC
            System.gc()
            // With the second sleep, cleanup blocks its caller for at least 200 ms.
            Thread.sleep(100) // 等待GC完成
            
            // 清理应用缓存
            var clearedCache = 0L
            try {
                val cacheDir = appContext.cacheDir
                if (cacheDir != null && cacheDir.exists()) {
                    val sizeBefore = directorySize(cacheDir)
                    deleteRecursive(cacheDir)
                    // deleteRecursive removes the cache directory itself, so it is recreated for
                    // later writes.
                    cacheDir.mkdirs() // 重新创建目录
                    val sizeAfter = directorySize(cacheDir)
                    // Integer division truncates. For example, 5,500,000 bytes removed / 1,048,576
                    // gives 5 MB, and anything under 1 MB counts as 0.
                    clearedCache = (sizeBefore - sizeAfter) / (1024 * 1024)
                }
            } catch (e: Exception) {
                Log.e(TAG, "清理应用缓存失败", e)
            }
            
            // 清理临时文件
            var clearedFiles = 0L
            try {
                // Unlike the cache, the temp folder is not recreated, and its whole earlier size
                // counts as cleared.
                val tempDir = File(appContext.filesDir, "temp")
                if (tempDir.exists()) {
                    val sizeBefore = directorySize(tempDir)
                    deleteRecursive(tempDir)
                    clearedFiles = sizeBefore / (1024 * 1024)
                }
            } catch (e: Exception) {
                Log.e(TAG, "清理临时文件失败", e)
            }
            
            // 计算总清理量
            val totalCleared = clearedCache + clearedFiles
            
            // 再次调用GC
            System.gc()
            Thread.sleep(100)
            
            val memoryAfter = sampleMemory()
            // Reports the larger of disk MB removed and heap MB dropped. With 3 MB of files and
            // heap going 120→110, the result is 10; if the heap grew, the file figure is used.
            Math.max(totalCleared, memoryBefore.usedMb - memoryAfter.usedMb)
        } catch (e: Exception) {
            Log.e(TAG, "内存清理失败", e)
            0L
        }
    }
    
    /**
     * 收集内存样本
     */
    fun sampleMemory(): MemorySnapshot {
        return try {
            val runtime = Runtime.getRuntime()
            val maxMemoryBytes = runtime.maxMemory()
            // used counts only allocated heap, while free is measured against the max heap, so it
            // includes unallocated headroom. With max 256, total 100 and free 20 MB, used is 80
            // and free is 176.
            val usedBytes = runtime.totalMemory() - runtime.freeMemory()
            val maxMemory = maxMemoryBytes / (1024 * 1024)
            val usedMemory = usedBytes / (1024 * 1024)
            val freeMemory = (maxMemoryBytes - usedBytes) / (1024 * 1024)
            
            // 获取系统内存信息
            var lowMemory = false
            // lowMemory describes the whole device, not this app's heap.
            if (activityManager != null) {
                try {
                    val memoryInfo = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(memoryInfo)
                    lowMemory = memoryInfo.lowMemory
                } catch (e: Exception) {
                    Log.w(TAG, "获取系统内存信息失败", e)
                }
            }
            
            MemorySnapshot(usedMemory, freeMemory, maxMemory, lowMemory)
        } catch (e: Exception) {
            Log.e(TAG, "收集内存样本失败", e)
            MemorySnapshot(0, 0, 0, false)
        }
    }
    
    /**
     * 计算内存压力等级
     */
    fun pressureLevel(sample: MemorySnapshot): Int {
        // Order matters: system low memory outranks any ratio. A ratio of 0.95 gives WARNING, 0.85
        // gives ATTENTION and 0.5 gives NORMAL.
        return when {
            sample.lowMemory -> LEVEL_DANGER
            sample.usageRatio >= 0.9 -> LEVEL_WARNING
            sample.usageRatio >= 0.8 -> LEVEL_ATTENTION
            else -> LEVEL_NORMAL
        }
    }
    
    /**
     * 收集优化建议
     */
    fun collectAdvice(sample: MemorySnapshot, signalLeve: Int, advice: MutableList<String>, ecu: MutableList<String>) {
        // A value outside 1–4 adds nothing here, but the two checks below still run.
        when (signalLeve) {
            LEVEL_NORMAL -> {
                ecu.add("内存使用正常")
            }
            LEVEL_ATTENTION -> {
                advice.add("内存使用率较高 (%.1f%%)".format(sample.usageRatio * 100))
                ecu.add("适当清理缓存")
                ecu.add("监控内存使用趋势")
            }
            LEVEL_WARNING -> {
                advice.add("内存使用率过高 (%.1f%%)".format(sample.usageRatio * 100))
                ecu.add("执行内存清理")
                ecu.add("减少内存密集型操作")
                ecu.add("检查是否有内存泄漏")
            }
            LEVEL_DANGER -> {
                advice.add("系统内存严重不足，应用可能随时被终止")
                ecu.add("立即清理缓存和释放资源")
                ecu.add("关闭不必要的功能")
                ecu.add("考虑重启应用")
            }
        }
        
        // These checks ignore the level, so a NORMAL sample with 40 MB free still gets a warning
        // and an extra action.
        if (sample.freeMb < 50) {
            advice.add("可用内存不足 (${sample.freeMb} MB)")
            ecu.add("清理应用缓存")
        }
        
        if (sample.totalMb < 512) {
            advice.add("设备内存配置较低 (${sample.totalMb} MB)")
            ecu.add("启用内存优化模式")
        }
    }
    
    /**
     * 计算内存泄漏评分
     */
    fun computeLeakScore(): Long {
        synchronized(memoryHistory) {
            // With fewer than 10 samples, the score is 0 and no scoring is done.
            if (memoryHistory.size < 10) return 0
            
            var score = 0L
            // subList is a live view of the newest 20 entries or fewer, so it is read only while
            // the lock is held.
            val recentHistory = memoryHistory.subList(
                Math.max(0, memoryHistory.size - 20),
                memoryHistory.size
            )
            
            // 检查内存使用趋势
            if (recentHistory.size >= 10) {
                val first = recentHistory[0].usedMb
                val last = recentHistory[recentHistory.size - 1].usedMb
                // Only the window's ends are compared, not steady growth. 100→160 MB adds 30,
                // 100→130 adds 15, and 100→110 adds nothing.
                val trend = last - first
                
                // 如果内存使用持续增长
                if (trend > 50) score += 30
                else if (trend > 20) score += 15
            }
            
            // 检查低内存事件
            val lowMemCount = recentHistory.count { it.lowMemory }
            // More than 80% is required; with 20 samples that means 17 or more low-memory entries.
            if (lowMemCount > recentHistory.size * 0.8) {
                score += 25
            }
            
            // 检查内存使用率的波动
            val avgUsage = recentHistory.map { it.usageRatio }.average()
            // This is population variance of the usage ratio. Below 0.01 (spread under about 0.1)
            // adds 20, and all three additions together reach at most 75 before the cap of 100.
            val usageVariance = recentHistory.map { 
                (it.usageRatio - avgUsage) * (it.usageRatio - avgUsage) 
            }.average()
            
            // 内存使用率稳定，可能存在泄漏
            if (usageVariance < 0.01) {
                score += 20
            }
            
            // 读取调试内存信息（结果未使用）
            try {
                Debug.getMemoryInfo(Debug.MemoryInfo())
            } catch (e: Exception) {
                Log.w(TAG, "获取GC信息失败", e)
            }
            
            return Math.min(score, 100L)
        }
    }
    
    /**
     * 清理历史记录
     */
    private fun cleanupHistory() {
        try {
            synchronized(memoryHistory) {
                // 只保留最近的100条记录
                if (memoryHistory.size > 100) {
                    // Trims anything beyond 100 if the list grew past the cap added in
                    // MemoryCheckTask.
                    val removeCount = memoryHistory.size - 100
                    // Removes from the front, so the oldest entries go and the newest 100 stay.
                    // For example, 130 entries lose the first 30.
                    repeat(removeCount) {
                        memoryHistory.removeAt(0)
                    }
                }
            }
            
            Log.v(TAG, "历史记录清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "历史记录清理失败", e)
        }
    }
    
    /**
     * 计算目录大小
     */
    fun directorySize(dir: File): Long {
        // If an exception occurs partway, the partial sum so far is returned, and an unreadable
        // directory whose listFiles is null adds 0.
        var size = 0L
        try {
            if (dir.isDirectory) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file in files) {
                        size += if (file.isDirectory) {
                            directorySize(file)
                        } else {
                            file.length()
                        }
                    }
                }
            } else {
                // Passing a plain file returns its own length.
                size = dir.length()
            }
        } catch (e: Exception) {
            Log.w(TAG, "计算目录大小失败: ${dir.path}", e)
        }
        return size
    }
    
    /**
     * 递归删除目录
     */
    fun deleteRecursive(dir: File) {
        try {
            // Children are removed first, since File.delete does not remove a non-empty directory.
            // A failed delete returns false and is not reported.
            if (dir.isDirectory) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file in files) {
                        deleteRecursive(file)
                    }
                }
            }
            dir.delete()
        } catch (e: Exception) {
            Log.w(TAG, "删除目录失败: ${dir.path}", e)
        }
    }
}
