/*
 * Binds or unbinds a gateway against the lock server when run, choosing by mode: 0 sends a DELETE
 * and any other value sends a POST. Both branches count a call as done only when the transport
 * reports success, the status is 200 and the JSON body has success true. Anything else becomes a
 * message taken from the body's message field, or a fixed fallback, and is handed to
 * callback.onCommand.
 */
package app.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayBindingTask implements Runnable
{
    /**
     * Only 0 selects unbinding. The value is never range-checked, so every other int, such as 1 or
     * -1, falls through to the default binding branch.
     */
    public final int mode;

    public final LockApi api;
    public final String targetId;
    public final String lockId;
    public final String userId;
    public final LockApiCallback callback;

    public GatewayBindingTask(LockApi api, String targetId, String lockId, String userId, LockApiCallback callback, int mode)
    {
        this.mode = mode;
        this.api = api;
        this.targetId = targetId;
        this.lockId = lockId;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0:
                // mode 0 → 解除网关关联
                try
                {
                    // Here targetId fills the lock segment and lockId the gateway segment. The
                    // binding branch does the reverse: lockId is the lock and targetId is sent as
                    // gatewayId.
                    String path2 = "/api/locks/" + targetId + "/gateways/" + lockId + "?userId=" + userId;
                    ApiResponse res = api.client.delete(path2, true);

                    if (res.success && res.code == 200) {
                        JSONObject json = res.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            // Unbinding returns no payload, so the success callback gets null.
                            callback.onSuccess2(null);
                            return;
                        }
                    }

                    String error = "取消关联失败";
                    JSONObject errorJson = res.toJsonObject();
                    if (errorJson != null) {
                        error = errorJson.optString("message", "取消关联失败");
                    }
                    Log.e("LockApi", error);
                    callback.onCommand(error);

                } catch (Exception e) {
                    Log.e("LockApi", "请求异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                break;

            default:
                // 其他 mode → 添加网关关联
                try {
                    JSONObject body = new JSONObject();
                    body.put("gatewayId", targetId);

                    String path = "/api/locks/" + lockId + "/gateways?userId=" + userId;

                    ApiResponse res = api.client.post(path, body, true);

                    if (res.success && res.code == 200) {
                        JSONObject json = res.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            // Passes the response's data object, which optJSONObject yields as
                            // null when data is absent or is not an object.
                            callback.onSuccess2(json.optJSONObject("data"));
                            return;
                        }
                    }

                    String error = "关联失败";
                    JSONObject errorJson = res.toJsonObject();
                    if (errorJson != null) {
                        error = errorJson.optString("message", "关联失败");
                    }
                    Log.e("LockApi", error);
                    callback.onCommand(error);

                } catch (JSONException e) {
                    // This catch sits before the general one, so a failure while building the body
                    // gets its own message instead of the network one.
                    Log.e("LockApi", "请求构建失败", e);
                    callback.onCommand("请求失败，请稍后重试");
                } catch (Exception e) {
                    Log.e("LockApi", "请求异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                break;
        }
    }
}
