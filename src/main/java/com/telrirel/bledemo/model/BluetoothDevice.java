package com.telrirel.bledemo.model;

/**
 * 蓝牙设备实体类
 * 
 * 表示一个蓝牙开锁设备，包含设备的基本信息、连接状态和配置参数。
 * 支持设备配置、权限管理、在线状态和分享功能。
 * 
 * 数据字段说明：
 * - 基本信息: name, address, password, gatewayId
 * - 连接状态: isOnline, lastSeen, batteryLevel
 * - 权限配置: permissionStartsAt, permissionExpiresAt, permissionStatus, permissionBleAllowed
 * - 门锁参数: openTime, waitTime, closeTime, attribute
 * - 功能开关: remoteEnabled, bleEnabled, shared
 * 
 */
public class BluetoothDevice {
    
    /** 设备名称 */
    private String name;

    /** 设备物理地址（MAC地址） */
    private String address;

    /** 密码 */
    private String password;

    /** 所属网关ID（用于远程控制） */
    private String gatewayId;
    
    /** 权限开始时间（Unix时间戳，毫秒） */
    private long permissionStartsAt = 0;

    /** 权限结束时间（Unix时间戳，毫秒） */
    private long permissionExpiresAt = 0;

    /** 使用状态，默认 ACTIVE */
    private String permissionStatus = "ACTIVE";

    /** 权限内是否允许蓝牙 */
    private boolean permissionBleAllowed = false;

    /** 电池电量（-1表示未知） */
    private int batteryLevel = -1;
    
    /** 是否在线 */
    private boolean isOnline = false;

    /** 最后在线时间（Unix时间戳，毫秒） */
    private long lastSeen = 0;
    
    /** 开门动作持续时间（毫秒） */
    private int openTime = 0;

    /** 开门保持时间（毫秒） */
    private int waitTime = 0;

    /** 关门动作持续时间（毫秒） */
    private int closeTime = 0;
    
    /** 门锁属性位图（用于设备状态展示与能力标识） */
    private int attribute = 0;

    /** 设备列表排序值 */
    private int sortOrder = 0;
    
    /** 是否为分享设备 */
    private boolean shared = false;
    
    /** 分享者ID（如果是分享设备） */
    private String ownerId = null;

    /** 是否允许远程控制（通过网关） */
    private boolean remoteEnabled = true;
    
    /** 是否允许蓝牙直连控制 */
    private boolean bleEnabled = true;

    /** 敏感数据是否已同步完成 */
    private boolean sensitiveSynced = true;
    
    /**
     * 默认构造函数
     */
    public BluetoothDevice() { }
    
    /**
     * 获取设备名称
     * @return String 设备名称
     */
    public String getName() {
        return name;
    }
    
    /**
     * 设置设备名称
     * @param name 设备名称
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * 获取设备地址
     * @return String 设备MAC地址
     */
    public String getAddress() {
        return address;
    }

    /**
     * 设置设备地址
     * @param address 设备MAC地址
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * 获取设备密码
     * @return String 密码
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * 设置设备密码
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取网关ID
     * @return String 所属网关ID
     */
    public String getGatewayId() {
        return gatewayId;
    }
    
    /**
     * 设置网关ID
     * @param gatewayId 所属网关ID
     */
    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }
    
    /**
     * 获取权限开始时间
     * @return long 权限开始时间（Unix时间戳，毫秒）
     */
    public long getPermissionStartsAt() {
        return permissionStartsAt;
    }
    
    /**
     * 设置权限开始时间
     * @param permissionStartsAt 权限开始时间（Unix时间戳，毫秒）
     */
    public void setPermissionStartsAt(long permissionStartsAt) {
        this.permissionStartsAt = permissionStartsAt;
    }
    
    /**
     * 获取权限结束时间
     * @return long 权限结束时间（Unix时间戳，毫秒）
     */
    public long getPermissionExpiresAt() {
        return permissionExpiresAt;
    }
    
    /**
     * 设置权限结束时间
     * @param permissionExpiresAt 权限结束时间（Unix时间戳，毫秒）
     */
    public void setPermissionExpiresAt(long permissionExpiresAt) {
        this.permissionExpiresAt = permissionExpiresAt;
    }
    
    /**
     * 获取使用状态
     * @return String 使用状态
     */
    public String getPermissionStatus() {
        return permissionStatus;
    }
    
    /**
     * 设置使用状态
     * @param permissionStatus 使用状态
     */
    public void setPermissionStatus(String permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    /**
     * 获取权限内蓝牙控制开关
     * @return true 允许蓝牙控制
     */
    public boolean isPermissionBleAllowed() {
        return permissionBleAllowed;
    }

    /**
     * 设置权限内蓝牙控制开关
     * @param permissionBleAllowed 是否允许蓝牙控制
     */
    public void setPermissionBleAllowed(boolean permissionBleAllowed) {
        this.permissionBleAllowed = permissionBleAllowed;
    }

    /**
     * 获取电池电量
     * @return int 电池电量（ -1表示未知）
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }
    
    /**
     * 设置电池电量
     * @param batteryLevel 电池电量
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    
    /**
     * 获取在线状态
     * @return true 设备在线
     */
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * 设置在线状态
     * @param online 是否在线
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * 获取最后在线时间
     * @return long 最后在线时间（Unix时间戳，毫秒）
     */
    public long getLastSeen() {
        return lastSeen;
    }
    
    /**
     * 设置最后在线时间
     * @param lastOnlineTime 最后在线时间（Unix时间戳，毫秒）
     */
    public void setLastSeen(long lastOnlineTime) {
        this.lastSeen = lastOnlineTime;
    }
    
    /**
     * 获取开门动作持续时间
     * @return int 开门时间（毫秒）
     */
    public int getOpenTime() {
        return openTime;
    }
    
    /**
     * 设置开门动作持续时间
     * @param openTime 开门时间（毫秒）
     */
    public void setOpenTime(int openTime) {
        this.openTime = openTime;
    }
    
    /**
     * 获取开门保持时间
     * @return int 开门保持时间（毫秒）
     */
    public int getWaitTime() {
        return waitTime;
    }
    
    /**
     * 设置开门保持时间
     * @param waitTime 开门保持时间（毫秒）
     */
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }
    
    /**
     * 获取关门动作持续时间
     * @return int 关门时间（毫秒）
     */
    public int getCloseTime() {
        return closeTime;
    }
    
    /**
     * 设置关门动作持续时间
     * @param closeTime 关门时间（毫秒）
     */
    public void setCloseTime(int closeTime) {
        this.closeTime = closeTime;
    }
    
    /**
     * 获取门锁属性位图
     * @return int 属性位图
     */
    public int getAttribute() {
        return attribute;
    }
    
    /**
     * 设置门锁属性位图
     * @param attribute 属性位图
     */
    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }
    
    /**
     * 获取设备列表排序值
     * @return int 排序值
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * 设置设备列表排序值
     * @param sortOrder 排序值
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    /**
     * 判断设备是否共享
     * @return true 设备共享
     */
    public boolean isShared() {
        return shared;
    }
    
    /**
     * 设置设备共享状态
     * @param shared 是否共享
     */
    public void setShared(boolean shared) {
        this.shared = shared;
    }
    
    /**
     * 获取分享者ID
     * @return String 分享者ID
     */
    public String getOwnerId() {
        return ownerId;
    }
    
    /**
     * 设置分享者ID
     * @param ownerId 分享者ID
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
    
    /**
     * 获取远程控制开关
     * @return true 允许远程控制
     */
    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }
    
    /**
     * 设置远程控制开关
     * @param remoteEnabled 是否允许远程控制
     */
    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }
    
    /**
     * 获取蓝牙控制开关
     * @return true 允许蓝牙控制
     */
    public boolean isBleEnabled() {
        return bleEnabled;
    }
    
    /**
     * 设置蓝牙控制开关
     * @param bluetoothEnabled 是否允许蓝牙控制
     */
    public void setBleEnabled(boolean bluetoothEnabled) {
        this.bleEnabled = bluetoothEnabled;
    }

    /**
     * 判断敏感数据是否已同步
     * @return true 已同步完成
     */
    public boolean isSensitiveSynced() {
        return sensitiveSynced;
    }

    /**
     * 标记敏感数据同步状态
     * @param sensitiveSynced 是否已同步
     */
    public void setSensitiveSynced(boolean sensitiveSynced) {
        this.sensitiveSynced = sensitiveSynced;
    }
    
    /**
     * 判断权限在指定时间是否无效（尚未开始或已过期）
     * 
     * @param nowMillis 当前时间（Unix 时间戳，毫秒）
     * @return boolean true-已过期 false-未过期
     */
    public boolean isPermissionExpired(long nowMillis) {
        // A value of 0 disables that bound. The start check subtracts 1. With startsAt=1000,
        // now=999 counts as valid and now=998 counts as not started. The end is exclusive: now
        // equal to expiresAt already counts as expired.
        if (permissionStartsAt > 0 && nowMillis < permissionStartsAt - 1L) {
            return true;
        }
        if (permissionExpiresAt > 0 && nowMillis >= permissionExpiresAt) {
            return true;
        }
        return false;
    }

    /**
     * 比较两个设备是否相等
     * @param obj 比较对象
     * @return true 相等
     */
    @Override
    public boolean equals(Object obj) {
        // Identity is the MAC address alone, compared case-insensitively. Other fields such as
        // name or password do not affect equality.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        BluetoothDevice device = (BluetoothDevice) obj;
        
        // 比较MAC地址（主键）
        if (address == null && device.address == null) return true;
        if (address == null || device.address == null) return false;
        
        return address.equalsIgnoreCase(device.address);
    }
    
    /**
     * 获取哈希码
     * @return int 哈希码
     */
    @Override
    public int hashCode() {
        // Upper-casing before hashing keeps the hash consistent with equalsIgnoreCase: "aa:bb" and
        // "AA:BB" produce the same hash. A null address hashes to 0, matching the null-equality
        // rule.
        if (address == null) return 0;
        return address.toUpperCase().hashCode();
    }
    
    /**
     * 创建新设备对象
     * 用于添加新设备时，设置开锁参数的默认值
     * 
     * @return BluetoothDevice 设置了默认开锁参数的临时设备对象
     */
    public static BluetoothDevice createNewDevice() {
        // These defaults give a full cycle of 650 + 2000 + 650 = 3300 ms for a newly added device.
        // The attribute bitmap starts at 0, with no flags set.
        BluetoothDevice device = new BluetoothDevice();
        device.openTime = 650;
        device.waitTime = 2000;
        device.closeTime = 650;
        device.attribute = 0;
        return device;
    }
}
