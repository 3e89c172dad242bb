/*
 * Shares a device permission with another user as a guest, on a worker thread. It builds a JSON
 * request, posts it through the requester's client, and reports the response's data object through
 * onSuccess2 or an error message through onCommand on the callback. Every path through run ends
 * with a call on the callback.
 */
package app.api;

import android.util.Log;

import app.crash.DiagnosticContext;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharePermissionTask implements Runnable {
    public final ApiRequester api;
    public final String deviceId;
    public final String targetUserId;
    public final String targetUserName;
    public final String lockScopes;
    public final boolean bleAllowed;
    public final String userId;
    public final DiagnosticContext callback;

    public SharePermissionTask(ApiRequester api, String deviceId, String targetUserId,
                                String targetUserName, String lockScopes,
                                boolean bleAllowed, String userId,
                                DiagnosticContext callback) {
        this.api = api;
        this.deviceId = deviceId;
        this.targetUserId = targetUserId;
        this.targetUserName = targetUserName;
        this.lockScopes = lockScopes;
        this.bleAllowed = bleAllowed;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void run() {
        String deviceId = this.deviceId;
        String targetUserId = this.targetUserId;
        String targetUserName = this.targetUserName;
        String lockScopes = this.lockScopes;
        boolean bleAllowed = this.bleAllowed;
        String userId = this.userId;
        DiagnosticContext callback = this.callback;
        ApiRequester api = this.api;

        try {
            JSONObject request = new JSONObject();
            request.put("deviceId", deviceId);
            request.put("targetUserId", targetUserId);
            // Optional fields that are null are left out of the request.
            if (targetUserName != null) request.put("targetUserName", targetUserName);
            request.put("role", "guest");
            if (lockScopes != null) request.put("lockScopes", lockScopes);
            // expiresAt of 0 and remoteAllowed of 1 are sent on every share; only bleAllowed
            // varies, sent as 1 or 0.
            request.put("expiresAt", 0L);
            request.put("bleAllowed", bleAllowed ? 1 : 0);
            request.put("remoteAllowed", 1);

            // A null userId becomes an empty query value, so the request is still sent.
            String path = "/api/permissions/share?userId="
                    + URLEncoder.encode(userId == null ? "" : userId, "UTF-8");
            request.toString();

            ApiResponse response = api.client.post(path, request, true);
            int code = response.code;

            // Success needs all three conditions: the transport flag, HTTP 200, and a body whose
            // own success field is true. For example, a 200 reply with success false falls through
            // to the error path.
            if (response.success && code == 200) {
                JSONObject json = response.toJsonObject();
                if (json != null && json.optBoolean("success", false)) {
                    callback.onSuccess2(json.optJSONObject("data"));
                    return;
                }
            }

            String errorMsg = "分享权限失败";
            JSONObject json = response.toJsonObject();
            if (json != null) {
                // When the body parses as JSON, the server's message field replaces the default
                // error text.
                errorMsg = json.optString("message", "分享权限失败");
            }
            Log.e("PermissionApi", "权限分享失败: " + errorMsg + " (状态码: " + response.code + ")");
            callback.onCommand(errorMsg);

        } catch (JSONException e) {
            // Only a JSONException, such as one raised while building the request, lands here;
            // other failures go to the general handler below.
            Log.e("PermissionApi", "分享权限请求构建失败", e);
            callback.onCommand("请求失败，请稍后重试");
        } catch (Exception e) {
            Log.e("PermissionApi", "分享权限异常", e);
            callback.onCommand("网络连接失败，请稍后重试");
        }
    }
}
