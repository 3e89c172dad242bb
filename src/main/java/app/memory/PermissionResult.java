/*
 * Carries the outcome of a permission check in public mutable fields, filled either by the two
 * factories or directly. A new instance reports no owner, source FALLBACK and a not-yet-checked
 * message.
 */
package app.memory;

/**
 * 权限检查结果实体类
 * 用于封装权限检查的完整结果信息
 */
public final class PermissionResult {
    public boolean isOwner = false;
    public boolean localTableFound = false;
    public boolean verified = false;
    public String source = "FALLBACK";
    public String message = "未进行权限检查";
    public Exception error;

    /**
     * 创建异常情况的结果
     */
    public static PermissionResult failure(String reason, Exception e) {
        // Leaves localTableFound and verified at false and keeps the cause in error.
        PermissionResult result = new PermissionResult();
        result.isOwner = false;
        result.source = "FALLBACK";
        result.message = reason;
        result.error = e;
        return result;
    }

    /**
     * 创建普通结果
     */
    public static PermissionResult of(String source, String reason, boolean isOwner) {
        PermissionResult result = new PermissionResult();
        result.isOwner = isOwner;
        result.source = source;
        result.message = reason;
        return result;
    }

    @Override
    public String toString() {
        // Prints localTableFound and verified under different labels, and shows only the error's
        // message rather than the exception itself.
        return "PermissionCheckResult{" +
                "isOwner=" + isOwner +
                ", hasRemoteControllerPermission=" + localTableFound +
                ", isActualLockOwner=" + verified +
                ", source='" + source + '\'' +
                ", reason='" + message + '\'' +
                ", exception=" + (error != null ? error.getMessage() : "null") +
                '}';
    }
}
