/*
 * Sends a PUT that updates an existing lock's name and timing settings, addressed by MAC in the
 * path and owner in the query. Results go to a LockCallback: onSuccess2 with the response's data
 * object, or onCommand with a message. Unlike the create task, it sends no password, battery or
 * owner field and clears no request tag.
 */
package app.api;

import android.util.Log;

import settings.LockCallback;

import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新门锁设置后台任务。
 */
public final class LockSettingsUpdateTask implements Runnable {
    public final LockApi service;
    public final String mac;
    public final String lockName;
    public final int deviceAttr;
    public final int unlockTime;
    public final int waitTime;
    public final int closeTime;
    public final String ownerId;
    /**
     * Receives exactly one call per run, either onSuccess2 or onCommand.
     */
    public final LockCallback callback;

    public LockSettingsUpdateTask(LockApi service, String mac, String lockName, int deviceAttr, int unlockTime, int waitTime, int closeTime, String ownerId, LockCallback callback) {
        this.service = service;
        this.mac = mac;
        this.lockName = lockName;
        this.deviceAttr = deviceAttr;
        this.unlockTime = unlockTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
        this.ownerId = ownerId;
        this.callback = callback;
    }

    @Override
    public void run() {
        String lockMac = mac;
        int deviceAttr = this.deviceAttr;
        int unlockTime = this.unlockTime;
        int waitTime = this.waitTime;
        int closeTime = this.closeTime;
        String ownerId = this.ownerId;
        LockCallback lockCallback = callback;
        LockApi lockApi = service;
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("lockMac", lockMac);
            String lockName = this.lockName;
            // lockName is sent only when non-null, while the four timing values are always sent.
            if (lockName != null) {
                requestData.put("lockName", lockName);
            }
            requestData.put("deviceAttr", deviceAttr);
            requestData.put("unlockTime", unlockTime);
            requestData.put("waitTime", waitTime);
            requestData.put("closeTime", closeTime);
            String url = "/api/locks/" + lockMac + "?userId=" + ownerId;
            requestData.toString();
            ApiResponse apiResponse = lockApi.client.put(url, requestData, true);
            int code = apiResponse.code;
            // Success needs transport success, code 200, and a body whose success flag is true.
            if (apiResponse.success && code == 200) {
                JSONObject responseJson = apiResponse.toJsonObject();
                if (responseJson != null && responseJson.optBoolean("success", false)) {
                    lockCallback.onSuccess2(responseJson.optJSONObject("data"));
                    return;
                }
            }
            // The message is chosen in order: the default text, then the server's message, then a
            // fixed text for 403 or 404. For example, a 404 with a server message still reports
            // "门锁不存在".
            String errorMessage = "更新设置失败";
            JSONObject errorBody = apiResponse.toJsonObject();
            if (errorBody != null) {
                errorMessage = errorBody.optString("message", "更新设置失败");
                Log.e("LockApi", "更新门锁设置失败: " + errorMessage + ", 响应: " + errorBody.toString());
            } else {
                Log.e("LockApi", "更新门锁设置失败: 响应为空, code=" + code);
            }
            if (code == 403) {
                errorMessage = "没有权限修改此门锁设置";
                Log.w("LockApi", "更新门锁设置被拒绝: 权限错误 (403)");
            } else if (code == 404) {
                errorMessage = "门锁不存在";
                Log.w("LockApi", "更新门锁设置失败: 门锁不存在 (404)");
            }
            lockCallback.onCommand(errorMessage);
        } catch (JSONException e) {
            Log.e("LockApi", LogUtil.concat("更新门锁设置请求构建失败: lockMac=", lockMac, ", ownerId=", ownerId), e);
            lockCallback.onCommand("请求失败，请稍后重试");
        } catch (Exception e) {
            Log.e("LockApi", LogUtil.concat("更新门锁设置请求异常: lockMac=", lockMac, ", ownerId=", ownerId), e);
            lockCallback.onCommand("网络连接失败，请稍后重试");
        }
    }
}
