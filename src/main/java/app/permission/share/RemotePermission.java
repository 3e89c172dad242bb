/*
 * One user's grant on one controller: role, a validity window in epoch seconds, and an optional
 * comma-separated list of lock indexes that limits which locks a non-owner may open.
 */
package app.permission.share;

/**
 * 权限信息
 */
public final class RemotePermission {
    public long id;
    public long controllerId;
    public String userId;
    public String userName;
    public String role;
    public String grantedBy;
    public long createdAt;
    public long startsAt; // 生效开始时间
    public long expiresAt; // 过期时间（0表示永久）
    public String lockScopes; // 锁范围（逗号分隔的锁索引）
    public boolean active = true;
    
    public RemotePermission() {
        // Epoch seconds, the same unit isExpired compares against.
        this.createdAt = System.currentTimeMillis() / 1000;
        this.expiresAt = 0;
    }
    
    public boolean isExpired() {
        // 0 means no expiry; only expiresAt is checked here.
        if (expiresAt == 0) return false;
        long now = System.currentTimeMillis() / 1000;
        return now > expiresAt;
    }
    
    public boolean isOwner() {
        return "owner".equals(role);
    }
    
    /**
     * 检查用户是否有访问指定锁的权限
     * @param lockIndex 锁索引
     * @return true表示有权限，false表示无权限
     */
    public boolean hasLockScope(int lockIndex) {
        // 所有者拥有所有锁的权限
        if (isOwner()) {
            // Owners pass for every index, whatever lockScopes holds.
            return true;
        }
        // 解析锁范围字符串，检查是否包含指定的锁索引（为空时无权限）
        if (lockScopes != null && !lockScopes.trim().isEmpty()) {
            // Example: "1, 3,x" gives entries 1 and 3 after trimming, and x is skipped.
            // hasLockScope(3) is true and hasLockScope(2) is false, as is any index when the list
            // is null or blank.
            String[] indices = lockScopes.split(",");
            for (String indexStr : indices) {
                try {
                    int idx = Integer.parseInt(indexStr.trim());
                    if (idx == lockIndex) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效的索引
                }
            }
        }
        return false;
    }
}
