/*
 * Builds a lock create-or-update payload from the fields captured at construction, POSTs it to the
 * locks endpoint for the owner, and reports through a LockApiCallback. Each path out of run,
 * whether success, server failure or exception, removes the request tag from the PermissionManager
 * before invoking the callback.
 */
package app.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;

/**
 * 创建或更新门锁后台任务。
 */
public final class LockCreateOrUpdateTask implements Runnable {
    public final LockApi service;
    public final String mac;
    public final String lockName;
    public final String password;
    public final int deviceAttr;
    public final int unlockTime;
    public final int waitTime;
    public final int closeTime;
    public final String ownerId;
    /**
     * Nullable; it is sent only when it lies in 1–5.
     */
    public final Integer battery;
    public final PermissionManager loader;
    /**
     * Key under which the PermissionManager tracks this request; run removes it on every outcome.
     */
    public final String tag;
    public final LockApiCallback callback;

    public LockCreateOrUpdateTask(LockApi service, String lockMac, String lockName, String password, int deviceAttr, int unlockTime, int waitTime, int closeTime, String ownerId, Integer battery, PermissionManager loader, String requestTag, LockApiCallback callback) {
        this.service = service;
        this.mac = lockMac;
        this.lockName = lockName;
        this.password = password;
        this.deviceAttr = deviceAttr;
        this.unlockTime = unlockTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
        this.ownerId = ownerId;
        this.battery = battery;
        this.loader = loader;
        this.tag = requestTag;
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
        PermissionManager permissionManager = loader;
        String requestTag = tag;
        LockApiCallback lockApiCallback = callback;
        LockApi lockApi = service;
        lockApi.getClass();
        String loggedMac = null;
        try {
            JSONObject requestData = new JSONObject();
            // Copied into a variable declared outside the try, so both catch blocks can include
            // the MAC in their logs.
            loggedMac = lockMac;
            requestData.put("lockMac", lockMac);
            String lockName = this.lockName;
            if (lockName != null) {
                requestData.put("lockName", lockName);
            }
            String password = this.password;
            // The password is sent as originalPassword only when it is exactly six ASCII digits.
            // For example, "123456" is included, while "12345" or "12a456" are dropped without any
            // error.
            if (password != null && password.length() == 6 && password.matches("^[0-9]{6}$")) {
                requestData.put("originalPassword", password);
            }
            requestData.put("deviceAttr", deviceAttr);
            requestData.put("unlockTime", unlockTime);
            requestData.put("waitTime", waitTime);
            requestData.put("closeTime", closeTime);
            // With org.json, putting a null value removes the key, so a null ownerId leaves the
            // field out of the body.
            requestData.put("ownerId", ownerId);
            Integer battery = this.battery;
            // Out-of-range or null battery values are left out rather than rejected.
            if (battery != null && battery.intValue() >= 1 && battery.intValue() <= 5) {
                requestData.put("battery", battery);
            }
            String url = "/api/locks?userId=" + ownerId;
            requestData.toString();
            ApiResponse apiResponse = lockApi.client.post(url, requestData, true);
            int code = apiResponse.code;
            // Success needs transport success, code 200, and a body whose success flag is true.
            if (apiResponse.success && code == 200) {
                JSONObject responseJson = apiResponse.toJsonObject();
                if (responseJson != null && responseJson.optBoolean("success", false)) {
                    permissionManager.removeRequest(requestTag);
                    lockApiCallback.onSuccess2(responseJson.optJSONObject("data"));
                    return;
                }
            }
            // Falls back to the default text when the body does not parse or has no message. When
            // the body does parse, the full body is logged.
            String errorMessage = "操作失败";
            JSONObject errorBody = apiResponse.toJsonObject();
            if (errorBody != null) {
                errorMessage = errorBody.optString("message", "操作失败");
                Log.e("LockApi", "门锁创建/更新失败: " + errorMessage + ", 响应: " + errorBody.toString());
            } else {
                Log.e("LockApi", "门锁创建/更新失败: 响应为空, code=" + code);
            }
            // A 403 only adds a warning log; the message passed to onCommand stays the server's or
            // the default.
            if (code == 403) {
                Log.w("LockApi", "门锁创建/更新被拒绝: 权限错误 (403)");
            }
            permissionManager.removeRequest(requestTag);
            lockApiCallback.onCommand(errorMessage);
        } catch (JSONException e) {
            Log.e("LockApi", LogUtil.concat("创建/更新门锁请求构建失败: lockMac=", loggedMac, ", ownerId=", ownerId), e);
            permissionManager.removeRequest(requestTag);
            lockApiCallback.onCommand("请求失败，请稍后重试");
        } catch (Exception e) {
            Log.e("LockApi", LogUtil.concat("创建/更新门锁请求异常: lockMac=", loggedMac, ", ownerId=", ownerId), e);
            permissionManager.removeRequest(requestTag);
            lockApiCallback.onCommand("网络连接失败，请稍后重试");
        }
    }
}
