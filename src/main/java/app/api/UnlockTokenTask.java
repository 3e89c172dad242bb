/*
 * Requests an unlock token for one slot of a device and reports the token data or a failure
 * message to an UnlockTokenCallback. It posts through the DeviceApi's client and returns the
 * body's "data" object only when the response is confirmed successful.
 */
package app.api;

import app.unlock.UnlockTokenCallback;

import org.json.JSONObject;

public final class UnlockTokenTask implements Runnable {
    public final DeviceApi api;
    public final UnlockTokenCallback callback;
    public final String deviceId;
    public final int slotIndex;

    public UnlockTokenTask(DeviceApi api, String deviceId, int slotIndex, UnlockTokenCallback callback) {
        this.api = api;
        this.deviceId = deviceId;
        this.slotIndex = slotIndex;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String deviceId = this.deviceId;
        int slotIndex = this.slotIndex;
        final UnlockTokenCallback callback = this.callback;
        try {
            // The slot goes in the query string and the POST body is an empty JSON object, so the
            // device and slot are identified by the URL alone.
            String url = "/api/devices/" + deviceId + "/unlock-token?slotIndex=" + slotIndex;
            final ApiResponse resp = this.api.client.post(url, new JSONObject(), true);
            if (resp.success && resp.code == 200) {
                final JSONObject json = resp.toJsonObject();
                if (json != null && json.optBoolean("success", false)) {
                    callback.onSuccess(json.optJSONObject("data"));
                    return;
                }
            }
            final JSONObject json = resp.toJsonObject();
            callback.onFailure(json != null ? json.optString("message", "获取令牌失败") : "获取令牌失败");
        } catch (final Exception exception) {
            callback.onFailure("网络连接失败，请稍后重试");
        }
    }
}
