/*
 * Handles uncaught exceptions for the app. uncaughtException collects a CrashInfo with thread,
 * exception, stack trace, device, version and memory data. It logs this through the shared
 * ErrorLogger and a file in crashes/, runs the name-based recovery check, calls the optional
 * callback and posts a friendly message to the main thread. It then forwards the throwable to the
 * handler that was default when this object was built. The handling flag lets one crash be
 * processed at a time, and each step catches its own failures so the default handler is still
 * reached.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ble.tasks.TaskRunnable;
import app.device3.EditTextHelper;
import app.diagnostics.SortComparator;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Single process-wide instance, created lazily by getInstance.
     */
    public static CrashHandler instance;
    public final Context appContext;
    /**
     * Captured at construction; uncaughtException forwards every throwable to it after its own
     * steps, and release puts it back. May be null, in which case forwarding is skipped.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final ErrorLogger logger;
    /**
     * True only while uncaughtException runs its steps; the compare-and-set on entry admits one
     * crash at a time.
     */
    public final AtomicBoolean handling = new AtomicBoolean(false);
    /**
     * Optional hook that receives the collected CrashInfo during handling; release clears it.
     */
    public ReportCallback callback;

    public CrashHandler(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // a short-lived context passed in.
        this.appContext =context.getApplicationContext();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.logger = ErrorLogger.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls build one instance; the first caller's context is
     * used and later contexts are ignored.
     */
    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    // 获取异常堆栈跟踪字符串
    public static String stackTraceToString(Throwable throwable) {
        // Prints the full trace, causes included, into an in-memory writer. A null throwable
        // throws here and falls to the catch, which returns fallback text built by EditTextHelper
        // with the failure's message appended.
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            // 如果获取堆栈跟踪失败，返回基本异常信息
            return EditTextHelper.logErrorAndCreateBuilder(e, "CrashHandler", "获取堆栈跟踪失败", "堆栈跟踪获取失败: ").append(e.getMessage())
                    .toString();
        }
    }

    // 尝试恢复应用状态
    public final boolean tryRecover(CrashInfo crashInfo) {
        try {
            // Matching is by substring of the class name, so java.net.SocketTimeoutException and
            // java.util.concurrent.TimeoutException both take the network branch. The three
            // families accepted here are the ones performRecovery accepts, so any other name gives
            // false and the rest return performRecovery's result.
            String exceptionName = crashInfo.exceptionName;

            // 根据异常类型决定是否尝试恢复
            if (exceptionName.contains("OutOfMemoryError")) {
                // 内存不足 - 尝试清理内存
                return performRecovery(crashInfo);
            } else if (exceptionName.contains("NetworkException") ||
                    exceptionName.contains("TimeoutException")) {
                // 网络相关异常
                return performRecovery(crashInfo);
            } else if (exceptionName.contains("IllegalStateException")) {
                // 状态异常
                return performRecovery(crashInfo);
            } else {
                // 其他异常类型，基本无法恢复
                android.util.Log.w("CrashHandler", "无法恢复的异常类型: " + exceptionName);
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "恢复尝试失败", e);
            // An exception during recovery counts as not recovered.
            return false;
        }
    }

    // 清理崩溃日志目录中的旧文件
    public final void cleanOldCrashLogs() {
        // Keeps at most ten entries from crashes/ that pass LogFileFilter(0). A missing directory
        // or a listing error yields an empty array, so nothing is deleted.
        try {
            File[] files;
            try {
                File crashDir = new File(appContext.getFilesDir(), "crashes");
                if (crashDir.exists() && crashDir.isDirectory()) {
                    files = crashDir.listFiles(new LogFileFilter(0));
                } else {
                    files = new File[0];
                }
            } catch (Exception e) {
                android.util.Log.e("CrashHandler", "获取崩溃日志文件失败", e);
                files = new File[0];
            }
            if (files.length > 10) {
                // After sorting with SortComparator(1), the first length minus ten entries are
                // deleted and the last ten kept; with 13 files, indices 0 to 2 are removed.
                Arrays.sort(files, new SortComparator(1));
                // 删除最旧的文件（保留最新的10个）
                for (int i = 0; i < files.length - 10; i++) {
                    // A failed delete is passed over and the loop continues with the next file.
                    if (files[i].delete()) {
                        files[i].getName();
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "清理旧崩溃日志失败", e);
        }
    }

    // 辅助方法：收集崩溃信息
    public final CrashInfo collectCrashInfo(Thread thread, Throwable throwable) {
        // Each part comes from a helper that catches its own failures and returns "Unknown" or
        // zero values, so this outer catch mostly covers failures reading the thread or throwable.
        try {
            String threadName = thread.getName();
            String exceptionName = throwable.getClass().getName();
            String message = throwable.getMessage();
            String stackTrace = stackTraceToString(throwable);

            // 收集设备信息
            DeviceInfo deviceInfo = collectDeviceInfo();

            // 收集应用信息
            String appVersion = getAppVersion();

            // 收集内存信息
            MemoryInfo memoryInfo = collectMemoryInfo();

            return new CrashInfo(threadName, exceptionName, message, stackTrace,
                    deviceInfo, appVersion, memoryInfo);
        } catch (Exception e) {
            // The fallback rebuilds thread, class, message and trace directly and pairs them with
            // placeholder device and memory records.
            android.util.Log.e("CrashHandler", "收集崩溃信息失败", e);
            // 即使收集信息失败，也返回一个基本的CrashInfo对象
            return new CrashInfo(thread.getName(), throwable.getClass().getName(),
                    throwable.getMessage(), stackTraceToString(throwable),
                    new DeviceInfo("Unknown", "Unknown", "Unknown", 0, "Unknown", 0, 0),
                    "Unknown", new MemoryInfo(0, 0, 0, false));
        }
    }

    // 辅助方法：收集设备信息
    public final DeviceInfo collectDeviceInfo() {
        Context context = appContext;

        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String androidVersion = android.os.Build.VERSION.RELEASE;
            int apiLevel = android.os.Build.VERSION.SDK_INT;

            // 获取屏幕分辨率（安全包装）
            String screenResolution = "Unknown";
            try {
                android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Pixel size of the current display metrics, for example "1080x2340".
                screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            } catch (Exception e) {
                android.util.Log.w("CrashHandler", "获取屏幕分辨率失败", e);
            }

            // 获取内存信息（系统内存）
            long totalMemory = 0;
            long availableMemory = 0;
            // System-wide RAM in bytes from ActivityManager; both values stay 0 if the service is
            // absent or the call throws, so a DeviceInfo is still built.
            try {
                android.app.ActivityManager actManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (actManager != null) {
                    android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);
                    totalMemory = memInfo.totalMem;
                    availableMemory = memInfo.availMem;
                }
            } catch (Exception e) {
                android.util.Log.w("CrashHandler", "获取系统内存信息失败", e);
            }

            return new DeviceInfo(manufacturer, model, androidVersion, apiLevel,
                    screenResolution, totalMemory, availableMemory);
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "收集设备信息失败", e);
            return new DeviceInfo("Unknown", "Unknown", "Unknown", 0, "Unknown", 0, 0);
        }
    }

    // 辅助方法：收集内存信息
    public final MemoryInfo collectMemoryInfo() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Heap figures of this VM in bytes: max is the limit the heap may grow to, total is
            // what is currently reserved, and free is the unused part of total, so used heap is
            // total minus free.
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();

            boolean isLowMemory = false;
            try {
                android.app.ActivityManager actManager = (android.app.ActivityManager)
                        appContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (actManager != null) {
                    android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);
                    // lowMemory is the system's own memory-pressure flag, not derived from the
                    // heap figures above.
                    isLowMemory = memInfo.lowMemory;
                }
            } catch (Exception e) {
                android.util.Log.w("CrashHandler", "检查低内存状态失败", e);
            }

            return new MemoryInfo(maxMemory, totalMemory, freeMemory, isLowMemory);
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "收集内存信息失败", e);
            return new MemoryInfo(0, 0, 0, false);
        }
    }

    // 辅助方法：获取应用版本
    public final String getAppVersion() {
        Context context = appContext;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Gives versionName followed by the version code in parentheses, for example "2.1.0
            // (210)". From Android P on, the long version code is used and before that the int
            // versionCode. A failed lookup returns "Unknown".
            return packageInfo.versionName + " (" +
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                            packageInfo.getLongVersionCode() : packageInfo.versionCode) + ")";
        } catch (Exception e) {
            android.util.Log.w("CrashHandler", "获取应用版本失败", e);
            return "Unknown";
        }
    }

    // 手动报告异常（不会触发崩溃）
    public final void reportHandledException(String tag, Throwable throwable) {
        try {
            android.util.Log.w("CrashHandler", "手动处理异常: " + tag, throwable);
            // Handled reports log at level 7 like crashes but write no file, call no callback,
            // show no message and never reach the default handler; only recovery runs.
            logger.log(7, "手动处理异常 [" + tag + "]: " + throwable.getMessage());

            CrashInfo crashInfo = collectCrashInfo(Thread.currentThread(), throwable);
            tryRecover(crashInfo);
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "手动处理异常失败", e);
        }
    }

    // 执行具体的恢复操作
    public final boolean performRecovery(CrashInfo crashInfo) {
        try {
            String exceptionName = crashInfo.exceptionName;
            boolean success = false;

            // Branches mirror tryRecover's substring matching; a name outside these families
            // leaves success false.
            if (exceptionName.contains("OutOfMemoryError")) {
                // 内存不足恢复：建议垃圾回收
                try {
                    System.gc();
                    // 尝试删除缓存目录
                    try {
                        appContext.getCacheDir().delete();
                    } catch (Exception ce) {
                        android.util.Log.w("CrashHandler", "清理缓存失败", ce);
                    }
                    // Success is reported even when cache cleanup throws, because that failure is
                    // caught inside.
                    success = true;
                } catch (Exception e) {
                    android.util.Log.e("CrashHandler", "内存恢复失败", e);
                }
            } else if (exceptionName.contains("NetworkException") ||
                    exceptionName.contains("TimeoutException")) {
                // 网络相关异常视为可恢复
                success = true;
            } else if (exceptionName.contains("IllegalStateException")) {
                // 状态异常视为可恢复
                success = true;
            }

            return success;
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "执行恢复操作失败", e);
            return false;
        }
    }

    // 记录崩溃信息
    public final void logCrash(CrashInfo crashInfo) {
        // Writes one summary line to ErrorLogger, then the full CrashInfo text to a file; a
        // failure in either is caught here.
        try {
            // 记录到日志系统
            logger.log(7, "应用崩溃: " + crashInfo.exceptionName + " - " +
                    crashInfo.message);

            // 保存到文件
            saveCrashToFile(crashInfo);
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "记录崩溃信息失败", e);
        }
    }

    // 保存崩溃信息到文件
    public final void saveCrashToFile(CrashInfo crashInfo) {
        try {
            File crashDir = new File(appContext.getFilesDir(), "crashes");
            // Creates crashes/ on first use; if that fails, nothing is written.
            if (!crashDir.exists() && !crashDir.mkdirs()) {
                android.util.Log.w("CrashHandler", "创建崩溃日志目录失败");
                return;
            }

            // 生成日志文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // Names have one-second resolution, so two saves in the same second share a name and
            // FileWriter truncates the earlier file.
            String fileName = "crash_" + sdf.format(new Date()) + ".log";
            File crashFile = new File(crashDir, fileName);

            // 写入崩溃信息
            try (FileWriter writer = new FileWriter(crashFile)) {
                writer.write(crashInfo.toString());
                writer.flush();
                crashFile.getAbsolutePath();
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions propagate to logCrash's catch.
            android.util.Log.e("CrashHandler", "保存崩溃信息到文件失败", e);
        }
    }

    // 显示用户友好的错误信息
    public final void showUserFriendlyError(CrashInfo crashInfo) {
        // The message is chosen from the exception name and posted to the main looper, so the
        // TaskRunnable runs on the main thread whichever thread crashed.
        try {
            String friendlyMessage = getFriendlyErrorMessage(crashInfo);

            // 在主线程显示错误信息
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 7, friendlyMessage));
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "显示用户友好错误失败", e);
        }
    }

    // 获取用户友好的错误信息
    private String getFriendlyErrorMessage(CrashInfo crashInfo) {
        // Checks run in order by substring; SecurityException gets its own text here although
        // tryRecover treats it as unrecoverable.
        String exceptionName = crashInfo.exceptionName;

        if (exceptionName.contains("OutOfMemoryError")) {
            return "应用内存不足，正在尝试恢复...";
        } else if (exceptionName.contains("NetworkException")) {
            return "网络连接异常，请检查网络设置";
        } else if (exceptionName.contains("TimeoutException")) {
            return "操作超时，请稍后重试";
        } else if (exceptionName.contains("SecurityException")) {
            return "权限不足，请检查应用权限设置";
        } else {
            return "应用遇到异常，正在尝试恢复...";
        }
    }

    // 紧急日志写入（当主要日志系统失败时使用）
    public final void writeEmergencyLog(Throwable originalException, Exception handlingException) {
        // Called from uncaughtException's catch; needs no CrashInfo and writes both traces into
        // crashes/, so they are kept even when collection or logging failed.
        try {
            File emergencyDir = new File(appContext.getFilesDir(), "crashes");
            if (!emergencyDir.exists()) {
                emergencyDir.mkdirs();
            }

            // A millisecond timestamp names the file, keeping it apart from the crash_ files.
            String fileName = "emergency_crash_" + System.currentTimeMillis() + ".log";
            File emergencyFile = new File(emergencyDir, fileName);

            try (FileWriter writer = new FileWriter(emergencyFile)) {
                writer.write("=== 紧急崩溃日志 ===\n");
                writer.write("时间: " + new Date() + "\n");
                writer.write("原始异常: " + originalException.toString() + "\n");
                writer.write("处理异常: " + handlingException.toString() + "\n");
                writer.write("\n=== 原始异常堆栈 ===\n");
                originalException.printStackTrace(new PrintWriter(writer));
                writer.write("\n=== 处理异常堆栈 ===\n");
                handlingException.printStackTrace(new PrintWriter(writer));
                writer.flush();
            }

            android.util.Log.e("CrashHandler", "紧急崩溃日志已写入: " + emergencyFile.getAbsolutePath());
        } catch (Exception e) {
            android.util.Log.e("CrashHandler", "写入紧急崩溃日志也失败", e);
        }
    }

    /** Unregisters this handler: the handler that was the default before it is put back. */
    public final void release() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        // Cleared so any later crash through this instance skips the hook.
        callback = null;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // ========== 第一步：防止重复处理 ==========
        if (!handling.compareAndSet(false, true)) {
            android.util.Log.w("CrashHandler", "崩溃处理已在进行中，跳过重复处理");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
            return;
        }

        // Order matters: the CrashInfo must exist before logging, recovery, callback and message
        // use it. Recovery's result is ignored and never stops forwarding.
        try {
            // ========== 第二步：记录崩溃基础信息 ==========
            android.util.Log.e("CrashHandler", "捕获到未处理异常", throwable);

            // ========== 第三步：收集崩溃详细信息 ==========
            CrashInfo crashInfo = collectCrashInfo(thread, throwable);

            // ========== 第四步：记录到日志系统 ==========
            logCrash(crashInfo);

            // ========== 第五步：尝试恢复应用状态 ==========
            tryRecover(crashInfo);

            // ========== 第六步：调用用户回调（如果设置） ==========
            if (callback != null) {
                // Callback errors are contained so the user message and forwarding still happen.
                try {
                    callback.onResult(crashInfo);
                } catch (Exception e) {
                    android.util.Log.e("CrashHandler", "崩溃回调执行失败", e);
                }
            }

            // ========== 第七步：显示用户友好提示 ==========
            showUserFriendlyError(crashInfo);

        } catch (Exception e) {
            // Only Exception is caught; an Error thrown during handling skips the emergency log
            // but still passes through finally.
            android.util.Log.e("CrashHandler", "处理崩溃时发生异常", e);

            // 紧急日志：即使其他所有处理都失败，也要尝试记录最基本的信息
            writeEmergencyLog(throwable, e);

        } finally {
            // ========== 第八步：清理资源并交给系统处理 ==========
            handling.set(false);

            // The flag is reset before forwarding, and forwarding runs on every path, including
            // after the emergency log.
            if (defaultHandler != null) {
                // 让系统默认处理器处理后续逻辑（如终止进程）
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
