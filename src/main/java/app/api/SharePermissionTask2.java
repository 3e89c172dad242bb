/*
 * Shares a lock with another user as a guest by posting to the permission-sharing endpoint, doing
 * the network call on whatever thread runs it. run() first checks the client, its base URL and the
 * three ids in a fixed order. The first gap it finds is reported through callback.onError, and no
 * request is sent. If all checks pass, it builds the JSON body and posts it. It then reports
 * either the response's data object through onSuccess or an error message through onError.
 */
package app.api;

import android.util.Log;

import app.lock.MultiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharePermissionTask2 implements Runnable
{
    public final ApiRequester permissionApi;
    public final MultiCallback callback;
    public final String lockMac;
    public final String targetUserId;
    public final String currentUserId;
    public final String targetUserName;
    /**
     * Both times are sent unchanged as JSON numbers; run() never compares or validates them.
     */
    public final long expiresAt;
    public final long startsAt;
    public final boolean bleAllowed;
    public final boolean remoteAllowed;
    public SharePermissionTask2(ApiRequester api, MultiCallback cb, String lockMac, String targetUser,
                         String currentUser, String userName, long expiresAt, long startsAt,
                         boolean bleAllowed, boolean remoteAllowed)
    {
        this.permissionApi = api;
        this.callback = cb;
        this.lockMac = lockMac;
        this.targetUserId = targetUser;
        this.currentUserId = currentUser;
        this.targetUserName = userName;
        this.expiresAt = expiresAt;
        this.startsAt = startsAt;
        this.bleAllowed = bleAllowed;
        this.remoteAllowed = remoteAllowed;
    }
    @Override
    public void run()
    {
        try
        {
            // Read once when run() starts, so the task uses the client in place at that moment,
            // not the one present when the task was built.
            ApiClient currentClient = this.permissionApi.client;
            if (currentClient == null)
            {
                Log.e("LockPermissionApi", "API客户端未初始化");
                this.callback.onError("API客户端未初始化");
                return;
            }

            String checkServerAddr = currentClient.baseUrl;
            if (checkServerAddr == null || checkServerAddr.isEmpty())
            {
                Log.e("LockPermissionApi", "API服务器地址未配置");
                this.callback.onError("API服务器地址未配置");
                return;
            }

            if (lockMac == null || lockMac.isEmpty())
            {
                Log.e("LockPermissionApi", "门锁MAC地址为空");
                this.callback.onError("门锁MAC地址不能为空");
                return;
            }

            if (targetUserId == null || targetUserId.isEmpty())
            {
                Log.e("LockPermissionApi", "目标用户ID为空");
                this.callback.onError("目标用户ID不能为空");
                return;
            }

            if (currentUserId == null || currentUserId.isEmpty())
            {
                Log.e("LockPermissionApi", "当前用户ID为空");
                this.callback.onError("当前用户ID不能为空");
                return;
            }

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("lockMac", lockMac);
            jsonParams.put("targetUserId", targetUserId);
            // targetUserName is optional: when it is null the key is left out of the body instead
            // of being sent as null.
            if (targetUserName != null) {
                jsonParams.put("targetUserName", targetUserName);
            }
            // The role is fixed at guest; no constructor argument can change it.
            jsonParams.put("role", "guest");
            jsonParams.put("expiresAt", expiresAt);
            jsonParams.put("startsAt", startsAt);
            // The two flags are sent as 1 or 0, not as JSON booleans.
            jsonParams.put("bleAllowed", bleAllowed ? 1 : 0);
            jsonParams.put("remoteAllowed", remoteAllowed ? 1 : 0);

            String requestUrl = "/api/lock-permissions/share?userId=" + currentUserId;

            ApiResponse response = currentClient.post(requestUrl, jsonParams, true);

            if (response.success && response.code == 200)
            {
                JSONObject respObj = response.toJsonObject();
                // A 200 whose body has success false, or cannot be parsed, logs a warning and
                // falls through to the same error reporting as an HTTP failure.
                if (respObj != null && respObj.optBoolean("success", false))
                {
                    JSONObject dataObj = respObj.optJSONObject("data");
                    this.callback.onSuccess(dataObj);
                    return;
                }
                Log.w("LockPermissionApi", "服务器返回success=false");
            }
            else
            {
                Log.w("LockPermissionApi", "HTTP请求失败: code=" + response.code + ", success=" + response.success);
            }

            JSONObject errorObj = response.toJsonObject();
            String errorMsg = null;
            if (errorObj != null)
            {
                errorMsg = errorObj.optString("message", "分享权限失败");
                Log.e("LockPermissionApi", "服务器错误消息: " + errorMsg);
            }
            else
            {
                Log.e("LockPermissionApi", "无法解析响应JSON，原始响应: " + response.body);
                // Without a JSON body the message depends on the status. Code 0 gives the
                // network-settings text. Any other code, such as 500, gives the server-error text
                // with that code appended.
                errorMsg = response.code == 0 ? "网络连接失败，请检查网络设置" : "服务器响应错误 (状态码: " + response.code + ")";
            }

            Log.e("LockPermissionApi", "✗ 门锁权限分享失败: " + errorMsg + " (状态码: " + response.code + ")");
            this.callback.onError(errorMsg);
        }
        catch (JSONException jsonEx)
        {
            Log.e("LockPermissionApi", "✗ 分享权限请求构建失败", jsonEx);
            this.callback.onError("请求失败，请稍后重试");
        }
        catch (Exception error)
        {
            // Any other failure, including one thrown by the post call, is reported only with the
            // fixed network message; the exception itself goes to the log.
            Log.e("LockPermissionApi", "✗ 分享权限异常", error);
            String errMsg = error.getMessage();
            if ((errMsg != null) && !errMsg.isEmpty()) {
            }
            this.callback.onError("网络连接失败，请稍后重试");
        }
    }
}
