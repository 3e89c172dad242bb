/*
 * Posts one unlock-log record to the server on a worker thread: the lock, an optional gateway, the
 * user, the unlock type and result, and an optional error. The client is the handler's target,
 * cast to ApiClient. A successful post reports nothing; only failures reach the callback, through
 * onCommand with a message.
 */
package app.api;

import android.util.Log;

import app.lock.sync.ResponseHandler;
import app.memory.ApiResult;

import org.json.JSONObject;

public final class UnlockLogTask implements Runnable {
    public final ResponseHandler api;
    public final String lockMac;
    public final String userId;
    public final String unlockType;
    public final String unlockResult;
    public final String errorMessage;
    public final ApiResult callback;
    public final String gatewayId;

    public UnlockLogTask(ResponseHandler api, String lockMac, String gatewayId, String userId,
                          String unlockType, String unlockResult, String errorMessage,
                          ApiResult callback) {
        this.api = api;
        this.lockMac = lockMac;
        this.userId = userId;
        this.unlockType = unlockType;
        this.unlockResult = unlockResult;
        this.errorMessage = errorMessage;
        this.callback = callback;
        this.gatewayId = gatewayId;
    }

    @Override
    public void run() {
        String lockMac = this.lockMac;
        String userId = this.userId;
        String unlockType = this.unlockType;
        String unlockResult = this.unlockResult;
        String errorMessage = this.errorMessage;
        ApiResult callback = this.callback;
        ResponseHandler api = this.api;
        String gatewayId = this.gatewayId;

        try {
            JSONObject json = new JSONObject();
            json.put("lockMac", lockMac);
            if (gatewayId != null) json.put("gatewayId", gatewayId);
            json.put("userId", userId);
            json.put("unlockType", unlockType);
            json.put("unlockResult", unlockResult);
            if (errorMessage != null) json.put("errorMessage", errorMessage);

            Thread.currentThread().getName();
            // If target is not an ApiClient the cast throws ClassCastException, which the general
            // catch reports as a network failure.
            ApiResponse response = ((ApiClient) api.target).post("/api/unlock-logs", json, true);

            // Success needs three conditions: the transport flag, HTTP 200, and a true success
            // field in the body. A 200 reply whose success field is false is treated as a failure.
            if (response.success && response.code == 200) {
                JSONObject data = response.toJsonObject();
                if (data != null && data.optBoolean("success", false)) {
                    data.optJSONObject("data");
                    return;
                }
            }

            String msg = "记录开锁日志失败";
            JSONObject data = response.toJsonObject();
            if (data != null) {
                // When the body parses as JSON, the server's message replaces the default text.
                msg = data.optString("message", "记录开锁日志失败");
            }
            Log.e("UnlockLogApi", msg);
            callback.onCommand(msg);

        } catch (Exception e) {
            // Any exception, including errors while building the JSON, is reported with one
            // generic network message.
            Log.e("UnlockLogApi", "请求异常", e);
            callback.onCommand("网络连接失败，请稍后重试");
        }
    }
}
