/*
 * Holds one battery reading for a lock: the level, where it came from and when it was taken. Its
 * age is derived from the clock on each call.
 */
package app.battery;

/**
 * 电池信息实体类
 * 
 * 封装设备电量信息，包含电量值、时间戳和数据来源
 * 
 * 设计特点：
 * - 时效性：通过时间戳计算数据年龄
 * - 来源追踪：记录数据来源（1=蓝牙、2=缓存、3=服务器）
 */
public final class BatteryInfo {
    public final String lockId;      // 锁ID
    public final int batteryLevel; // 电量百分比
    public final boolean valid;       // 数据是否有效
    
    /**
     * 构造函数
     * 
     * @param lockId 锁ID
     * @param batteryLevel 电量百分比
     * @param source 数据来源（1=BLE、2=CACHE、3=SERVER）
     */
    public BatteryInfo(String lockId, int batteryLevel, int source) {
        this.lockId = lockId;
        this.batteryLevel = batteryLevel;
        // source and timestamp stay mutable so callers can relabel the origin or backdate the
        // reading after construction.
        this.source = source;
        this.timestamp = System.currentTimeMillis();
        // Every instance starts valid, and the constructor offers no way to build an invalid one.
        this.valid = true;
    }

    // 数据来源（1=BLE、2=CACHE、3=SERVER）
    public int source;
    // 电量获取时间戳
    public long timestamp;
    // 最近一次被读取的时间戳
    public long lastAccessTime;

    /**
     * 记录一次读取（缓存的电量被用到设备上时）
     */
    public void markAccessed() {
        // lastAccessTime stays 0 until this is first called.
        lastAccessTime = System.currentTimeMillis();
    }

    
    /**
     * 获取数据年龄（毫秒）
     * 
     * @return 数据获取至今的毫秒数
     */
    public long getAge() {
        // Recomputed on every call, so a timestamp backdated by 300000 ms gives an age of at least
        // 300000.
        return System.currentTimeMillis() - timestamp;
    }
    
    @Override
    public String toString() {
        // Source codes other than 1, 2 or 3 print as the text null.
        return "BatteryInfo{" +
                "lockId='" + lockId + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", timestamp=" + timestamp +
                ", source=" + (source == 1 ? "BLE" : source == 2 ? "CACHE" : source == 3 ? "SERVER" : "null") +
                ", isValid=" + valid +
                ", age=" + getAge() + "ms" +
                '}';
    }
}
