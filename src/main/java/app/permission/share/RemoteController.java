package app.permission.share;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 远程控制器（网关）信息
 */
public final class RemoteController {
    public long controllerId;
    public String deviceId;
    public String deviceName;
    public String deviceSecret;
    public boolean isOnline;
    public long lastUpdateTime;
    public long createdAt;
    // 锁MAC（大写）-> 锁索引
    public HashMap<String, Integer> locks = new HashMap<>();
    public ArrayList<PermissionEntry> lockList = new ArrayList<>();

    /**
     * 获取锁在控制器中的索引，未配置时返回-1
     */
    public int getLockIndex(String mac) {
        Integer index = mac == null ? null : locks.get(mac.toUpperCase());
        return index != null ? index : -1;
    }
}
