package app.flags;

/**
 * 基础设施可选功能开关
 */
public final class FlagHolder {
    // 内存管理功能
    public boolean isMemoryManagementEnabled;
    // 崩溃日志功能
    public boolean isCrashLoggerEnabled;
    // 设备管理功能（自动内存管理）
    public boolean isDeviceFeatureEnabled;
    // 诊断功能
    public boolean isDiagnosticEnabled;
}
