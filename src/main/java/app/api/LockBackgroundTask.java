/*
 * Runs one of two background lock requests, chosen by kind: kind 0 asks the server whether a lock
 * is available to a user, and any other kind sends a battery level update. The availability branch
 * writes its answer into the DeviceListManager's boolean array and counts down its latch, so a
 * thread waiting on that latch can read it. When that branch throws, it retries on a new thread
 * with a higher attempt count. The battery branch reports through a LockApiCallback: onSuccess2
 * for the returned data, onCommand for validation and server failure messages.
 */
package app.api;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.ErrorLogger;
import app.device3.EditTextHelper;
import app.storage.DeviceListManager;
import app.util.LogUtil;

/**
 * 锁 API 内部后台任务封装。
 */
public final class LockBackgroundTask implements Runnable {
    /**
     * Set to 0 by the availability constructor and 1 by the battery constructor; run treats every
     * non-zero value as the battery update.
     */
    public final int kind;
    public final Object target;
    public final String mac;
    public final String userId;
    /**
     * Holds the retry count for kind 0 and the battery value for kind 1.
     */
    public final int level;
    /**
     * Stored untyped and cast in run according to kind: DeviceListManager for kind 0,
     * LockApiCallback otherwise.
     */
    public final Object callback;

    /** 可用性检查 */
    public LockBackgroundTask(PermissionManager permissionManager, String lockMac, String userId, int retryCount, DeviceListManager callback) {
        // retryCount is the number of attempts already made, so a task built with 0 is attempt 1.
        kind = 0;
        target = permissionManager;
        mac = lockMac;
        this.userId = userId;
        level = retryCount;
        this.callback = callback;
    }

    /** 更新电量后台请求 */
    public LockBackgroundTask(LockApi api, int battery, LockApiCallback callback, String lockMac, String userId) {
        kind = 1;
        target = api;
        level = battery;
        this.callback = callback;
        mac = lockMac;
        this.userId = userId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String lockMac = mac;
                String userId = this.userId;
                int retryCount = level;
                DeviceListManager callback = (DeviceListManager) this.callback;
                PermissionManager permissionManager = (PermissionManager) target;
                // The manager's store is used as the ErrorLogger for the diagnostic (level 7) and
                // exception (level 4) logs.
                ErrorLogger errorLogger = (ErrorLogger) permissionManager.store;
                try {
                    String url = "/api/locks/check-availability-v2?mac=" + lockMac;
                    if (userId != null && !userId.isEmpty()) {
                        url = url + "&userId=" + userId;
                    }
                    // Used only in the diagnostic text; for example, retryCount 1 logs
                    // attemptCount=2.
                    final int currentAttempt = retryCount + 1;
                    ApiResponse apiResponse = ((ApiClient) permissionManager.payload).get(url, true);
                    // A transport failure or non-200 code is handed to retryAvailabilityCheck
                    // along with the response and callback, and this task stops.
                    if (!apiResponse.success || apiResponse.code != 200) {
                        permissionManager.retryAvailabilityCheck(lockMac, userId, retryCount, apiResponse, callback);
                        return;
                    }
                    JSONObject responseJson = apiResponse.toJsonObject();
                    // A 200 response whose body is missing or has success false takes the same
                    // retry hand-off.
                    if (responseJson == null || !responseJson.optBoolean("success", false)) {
                        permissionManager.retryAvailabilityCheck(lockMac, userId, retryCount, apiResponse, callback);
                        return;
                    }
                    ParseResult parseAvailabilityResponse = PermissionManager.parseAvailability(responseJson);
                    // Availability comes from the parsed result's success flag. Its message only
                    // feeds the diagnostic log. The flag goes into slot 0 of the callback's array
                    // before the latch is counted down, so a thread released by the latch reads
                    // the final value.
                    boolean isAvailable = parseAvailabilityResponse.success;
                    if (!isAvailable) {
                        System.currentTimeMillis();
                        String diagnosticMessage = String.format("设备可用性诊断: lockMac=%s, userId=%s, errorType=%s, errorDetails=%s, attemptCount=%d",
                                lockMac, userId, "DEVICE_OCCUPIED", (String) parseAvailabilityResponse.message, Integer.valueOf(currentAttempt));
                        errorLogger.log(7, diagnosticMessage);
                    }
                    ((boolean[]) callback.data)[0] = isAvailable;
                    ((CountDownLatch) callback.source).countDown();
                } catch (Exception e) {
                    Exception exc = e;
                    // failureMessage is built now but reported only when no further retry is
                    // started.
                    String failureMessage = EditTextHelper.logErrorAndCreateBuilder(exc, "DeviceAvailabilityService", "设备可用性检查异常", "网络连接失败: ").append(exc.getMessage()).toString();
                    String errorLogMessage = LogUtil.builder("设备可用性检查异常: lockMac=", lockMac, ", error=").append(exc.getMessage()).toString();
                    errorLogger.log(4, errorLogMessage);
                    // 最多重试两次，每次间隔一秒
                    if (retryCount < 2) {
                        try {
                            // The sleep runs on this thread before the next attempt's thread
                            // starts. Returning keeps onFailure from firing. Starting from
                            // retryCount 0, the counts run 0, 1, 2, and at 2 the failure is
                            // reported.
                            Thread.sleep(1000L);
                            new Thread(new LockBackgroundTask(permissionManager, lockMac, userId, retryCount + 1, callback)).start();
                            return;
                        } catch (InterruptedException interrupted) {
                            // The interrupt flag is restored and the failure is reported at once
                            // instead of retrying.
                            Thread.currentThread().interrupt();
                            System.currentTimeMillis();
                            exc.getMessage();
                            callback.onFailure(failureMessage);
                            return;
                        }
                    }
                    System.currentTimeMillis();
                    exc.getMessage();
                    // With retries used up, the outcome goes through onFailure rather than the
                    // boolean array and latch.
                    callback.onFailure(failureMessage);
                }
                break;
            }
            default: {
                String lockMac = mac;
                String userId = this.userId;
                LockApi api = (LockApi) target;
                api.getClass();
                LockApiCallback callback = (LockApiCallback) this.callback;
                int battery = level;
                String errorMessage = null;
                try {
                    // The range is checked before any request is built; for example, 0 or 6 goes
                    // straight to onCommand with no network call.
                    if (battery < 1 || battery > 5) {
                        callback.onCommand("电量值必须在1-5之间");
                        return;
                    }
                    JSONObject requestData = new JSONObject();
                    requestData.put("battery", battery);
                    String url = "/api/locks/" + lockMac + "/battery?userId=" + userId;
                    ApiResponse response = api.client.put(url, requestData, true);
                    int code = response.code;
                    // Success needs transport success, code 200, and a body with success true.
                    // onSuccess2 gets the "data" object, which is null when that key is absent or
                    // not an object.
                    if (response.success && code == 200) {
                        JSONObject responseJson = response.toJsonObject();
                        if (responseJson != null && responseJson.optBoolean("success", false)) {
                            JSONObject lockData = responseJson.optJSONObject("data");
                            callback.onSuccess2(lockData);
                            return;
                        }
                    }
                    // The default text is replaced by the server's "message" field whenever the
                    // body parses as JSON.
                    errorMessage = "更新电量信息失败";
                    JSONObject errorBody = response.toJsonObject();
                    if (errorBody != null) {
                        errorMessage = errorBody.optString("message", "更新电量信息失败");
                    }
                    Log.w("LockApi", "更新电量信息失败: " + errorMessage + ", code=" + code);
                    callback.onCommand(errorMessage);
                } catch (JSONException e) {
                    Log.e("LockApi", "请求构建失败", e);
                    return;
                } catch (Exception e) {
                    // Any other exception reaches the callback with the generic update-failed
                    // text.
                    Log.e("LockApi", "请求异常", e);
                    callback.onCommand("更新电量信息失败");
                }
                break;
            }
        }
    }
}
