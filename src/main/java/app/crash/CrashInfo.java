package app.crash;

/**
 * 崩溃信息
 */
public final class CrashInfo {
    public final String threadName;
    public final String exceptionName;
    public final String message;
    public final String stackTrace;
    public final DeviceInfo deviceInfo;
    public final String appVersion;
    public final MemoryInfo memoryInfo;
    public final long timestamp;

    public CrashInfo(String threadName, String exceptionName, String message, String stackTrace,
                     DeviceInfo deviceInfo, String appVersion, MemoryInfo memoryInfo) {
        this.threadName = threadName;
        this.exceptionName = exceptionName;
        this.message = message;
        this.stackTrace = stackTrace;
        this.deviceInfo = deviceInfo;
        this.appVersion = appVersion;
        this.memoryInfo = memoryInfo;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "崩溃时间: " + timestamp + "\n线程: " + threadName + "\n异常: " + exceptionName
                + "\n消息: " + message + "\n应用版本: " + appVersion
                + "\n\n设备信息:\n" + deviceInfo + "\n\n内存信息:\n" + memoryInfo
                + "\n\n堆栈跟踪:\n" + stackTrace;
    }
}
