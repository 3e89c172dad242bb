package app.permission.share;

/**
 * 远程控制器中一个锁槽位的配置
 */
public final class PermissionEntry {
    // 锁索引
    public int flags;
    // 锁MAC
    public String ownerId;
    // 锁名称
    public String name;
    // 设备属性
    public int deviceAttr;
    public int unlockTime;
    public int waitTime;
    public int closeTime;
}
