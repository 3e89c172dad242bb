/*
 * Sends device requests through a shared ApiClient: a throttled, asynchronous device-list request
 * and a synchronous upload of one lock slot's configuration. requestDeviceList admits a request
 * only if PermissionManager's canExecute and tryStartRequest both accept its key. It then hands
 * the work, with that key, to a DeviceListTask on a new thread. The public client field is also
 * used by ApiTask when it registers a device.
 */
package app.api;

import app.memory.ApiResult;

import android.util.Log;

import org.json.JSONObject;

/**
 * 设备API接口
 * 处理设备列表、注册设备
 */
public final class DeviceApi {
    private static final String TAG = "DeviceApi";
    public final ApiClient client;
    
    public DeviceApi(ApiClient client) {
        this.client = client;
    }
    
    /**
     * 请求设备列表
     * @param ownerId 拥有者ID（用户名）
     * @param includeFavoriteDevices 是否包含收藏用户创建的设备
     */
    @SuppressWarnings("unused")
    public void requestDeviceList(final String ownerId, final boolean includeFavoriteDevices, final ResultCallback callback) {
        // 使用统一的权限管理器
        PermissionManager permissionManager = PermissionManager.getInstance();
        // The key joins owner and flag, so each owner-and-flag pair is throttled and deduplicated
        // separately.
        String requestKey = PermissionManager.joinKeys("getDeviceList", ownerId, String.valueOf(includeFavoriteDevices));
        // canExecute is checked before tryStartRequest. Either rejection reports through onCommand
        // on the caller's thread and starts no thread.
        if (!permissionManager.canExecute(2000L, requestKey)) {
            callback.onCommand("请求过于频繁，请稍后再试");
            return;
        }
        if (!permissionManager.tryStartRequest(requestKey)) {
            callback.onCommand("请求正在进行中");
            return;
        }
        // DeviceListTask receives the negation of includeFavoriteDevices along with the request
        // key.
        new Thread(new DeviceListTask(this, ownerId, !includeFavoriteDevices, callback, permissionManager, requestKey)).start();
    }
    
    /**
     * 保存门锁配置到服务器
     */
    @SuppressWarnings("unused")
    public void saveLockConfig(String deviceId, String ownerId, int slotNumber, String lockName,
                              String lockMac, byte[] lockPassword, int deviceAttr,
                              int unlockTime, int waitTime, int closeTime, final ApiResult callback) {
        try {
            // 将唯一密码转换为字符串（十六进制）
            StringBuilder uniquePasswordStr = new StringBuilder();
            // Hex-encodes at most the first 16 bytes as two uppercase digits each, with negative
            // bytes shown unsigned, so {0x0A, (byte)0xFF} gives 0AFF. A null array throws and ends
            // in the catch below.
            for (int i = 0; i < lockPassword.length && i < 16; i++) {
                uniquePasswordStr.append(String.format("%02X", lockPassword[i]));
            }
            
            JSONObject data = new JSONObject();
            data.put("slotIndex", slotNumber);
            if (lockName != null) {
                data.put("lockName", lockName);
            }
            data.put("lockMac", lockMac);
            data.put("passwordMd5", uniquePasswordStr.toString());
            data.put("deviceAttr", deviceAttr);
            data.put("unlockTime", unlockTime);
            data.put("waitTime", waitTime);
            data.put("closeTime", closeTime);
            
            // deviceId goes into the path and ownerId into the query string.
            String path = "/api/devices/" + deviceId + "/locks?userId=" + ownerId;
            
            ApiResponse response = client.post(path, data, true);
            
            // A 200 whose JSON body does not have success true is still treated as a failure
            // below.
            boolean isSuccess = response.success && response.code == 200;
            
            if (isSuccess) {
                JSONObject responseData = response.toJsonObject();
                if (responseData != null && responseData.optBoolean("success", false)) {
                    responseData.optJSONObject("data");
                    return;
                }
            }
            
            // 即使 HTTP 状态码是 200，也要检查 JSON 响应中的 success 字段
            String errorMsg = "保存门锁配置失败";
            JSONObject errorData = response.toJsonObject();
            if (errorData != null) {
                errorMsg = errorData.optString("message", "保存门锁配置失败");
            }
            Log.w(TAG, "保存门锁配置到服务器失败: " + errorMsg);
            callback.onFailure(errorMsg);
            
        } catch (Exception e) {
            // Any exception, whether from building the body or from the request, reports a generic
            // message through onFailure.
            Log.e(TAG, "保存门锁配置请求构建失败", e);
            callback.onFailure("请求失败，请稍后重试");
        }
    }
}
