/*
 * Sends one password-change request for a lock through the client held in the shared ApiHolder and
 * reports the outcome to a RemotePasswordCallback. The lock MAC, gateway, user and both passwords
 * are fixed at construction and posted as a single JSON body when run() executes. A confirmed
 * success hands the response's "data" object to handleMsgIdResponse, and every other outcome goes
 * to onCommand with a message string.
 */
package app.api;

import android.util.Log;

import app.lock.callback.RemotePasswordCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordTask implements Runnable {
    public final ApiHolder apiHolder;
    public final RemotePasswordCallback callback;
    public final String lockMac;
    public final String gatewayId;
    public final String newPassword;
    public final String oldPassword;
    public final String userId;

    public ChangePasswordTask(ApiHolder apiHolder, String lockMac, String gatewayId, String userId, String oldPassword, String newPassword, RemotePasswordCallback remotePasswordCallback) {
        this.apiHolder = apiHolder;
        this.lockMac = lockMac;
        this.gatewayId = gatewayId;
        this.userId = userId;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        callback = remotePasswordCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String lockMac = this.lockMac;
        String gatewayId = this.gatewayId;
        String userId = this.userId;
        String oldPassword = this.oldPassword;
        String newPassword = this.newPassword;
        final RemotePasswordCallback remotePasswordCallback = this.callback;
        // Any exception in this block, including one thrown by the callback itself, ends in
        // onCommand rather than escaping run().
        try {
            final JSONObject data = new org.json.JSONObject();
            data.put("lockMac", lockMac);
            data.put("gatewayId", gatewayId);
            data.put("userId", userId);
            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
            final ApiResponse resp = this.apiHolder.client.post("/api/change-password", data, true);
            // Success needs the transport flag, HTTP 200 and the body's own "success" flag. A 200
            // response whose body says false falls through to the failure path.
            if (resp.success && resp.code == 200) {
                final JSONObject json = resp.toJsonObject();
                if (json != null && json.optBoolean("success", false)) {
                    remotePasswordCallback.handleMsgIdResponse(json.optJSONObject("data"));
                    return;
                }
            }
            final JSONObject json = resp.toJsonObject();
            // The server's "message" is used when the body parses, and the fixed fallback text is
            // used when it does not or has no message.
            final String message = json != null ? json.optString("message", "修改密码失败") : "修改密码失败";
            Log.e("ChangePasswordApi", message);
            remotePasswordCallback.onCommand(message);
        } catch (final JSONException exception) {
            Log.e("ChangePasswordApi", "请求构建失败", exception);
            remotePasswordCallback.onCommand("请求失败，请稍后重试");
        } catch (final Exception exception) {
            Log.e("ChangePasswordApi", "请求异常", exception);
            remotePasswordCallback.onCommand("网络连接失败，请稍后重试");
        }
    }
}
