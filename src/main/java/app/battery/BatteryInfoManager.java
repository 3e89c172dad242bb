package app.battery;

import android.app.Activity;
import android.util.Log;

import app.api.BackgroundTask2;
import app.api.RequestCallback;
import app.device.cache.BatteryCache;
import app.lock.DeviceInfo;
import app.lock.DeviceStore;
import app.lock.MultiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Two roles. As the battery manager it holds the BLE store, the persisted cache, the running
 * refresh requests and the listener told about results. Built with a kind it is the share-status
 * callback of one lock on the permission center, turning the lock's permission list
 * into "已分享" or "未分享".
 */
public final class BatteryInfoManager implements RequestCallback {
    public final int kind;
    // 电量管理
    public DeviceStore store;
    public BatteryCache cache;
    public MultiCallback callbacks;
    public Object listener;
    public ExecutorService executor;
    public final ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
    public final ConcurrentHashMap pendingQueries = new ConcurrentHashMap();
    // 分享状态查询
    public Object activity;
    public String userId;
    public String token;
    public String lockMac;
    public DeviceInfo deviceInfo;

    public BatteryInfoManager(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCommand(String error) {
        Log.w("LockPermissionCenter", "查询门锁分享状态失败: lockMac=" + lockMac + ", error=" + error);
    }

    @Override
    public void onSuccess2(Object data) {
        boolean shared = false;
        JSONArray permissions = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("permissions") : null;
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                JSONObject permission = permissions.optJSONObject(i);
                // 其他用户的有效权限即为已分享
                if (permission != null && !permission.optString("user_id").equals(userId)
                        && "ACTIVE".equals(permission.optString("status", "ACTIVE"))) {
                    shared = true;
                    break;
                }
            }
        }
        String status = shared ? "已分享" : "未分享";
        ((Activity) activity).runOnUiThread(new BackgroundTask2(this, deviceInfo, status, lockMac, userId));
    }
}
