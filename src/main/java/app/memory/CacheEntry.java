/*
 * Pairs a permission check result with the wall-clock time in milliseconds at which the entry was
 * built, so a cache reader can measure how old the entry is.
 */
package app.memory;

/**
 * 缓存条目类
 * 用于存储带有创建时间戳的权限检查结果
 */
public final class CacheEntry {
    
    /**
     * 缓存的权限检查结果
     */
    public final PermissionResult result;
    
    /**
     * 缓存创建时的时间戳（毫秒）
     */
    public final long timestamp;
    
    /**
     * 构造函数，创建新的缓存条目
     * 
     * @param result 要缓存的权限检查结果
     */
    public CacheEntry(PermissionResult result) {
        this.result = result;
        this.timestamp = System.currentTimeMillis();
    }
}
