/*
 * Carries four string-keyed maps parsed from server sync data, three boolean and one string, which
 * DeviceSyncCallback passes to applyUserInfo.
 */
package app.device2;

import java.util.HashMap;

/**
 * 同步结果解析容器
 */
public final class SyncResultMaps {
    public final HashMap<String, Boolean> remoteAllowed = new HashMap<>();
    public final HashMap<String, Boolean> permissions = new HashMap<>();
    public final HashMap<String, String> gateways = new HashMap<>();
    public final HashMap<String, Boolean> remotePermissions = new HashMap<>();
}
