/*
 * Fetches the device list for one user, optionally only devices the user owns, and passes the JSON
 * array to the ResultCallback or a failure message to onCommand. The request is registered under a
 * tag in a PermissionManager. run() removes that tag when it finishes, whatever the outcome.
 */
package app.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceListTask implements Runnable {
    public final DeviceApi api;
    public final ResultCallback callback;
    public final boolean ownerOnly;
    public final String requestTag;
    public final String userId;
    public final PermissionManager tracker;

    public DeviceListTask(DeviceApi api, String userId, boolean ownerOnly, ResultCallback callback, PermissionManager tracker, String requestTag) {
        this.api = api;
        this.userId = userId;
        this.ownerOnly = ownerOnly;
        this.callback = callback;
        this.tracker = tracker;
        this.requestTag = requestTag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String uid = this.userId;
        final ResultCallback cb = this.callback;
        final PermissionManager trk = this.tracker;
        final String tag = this.requestTag;
        try {
            String url = "/api/devices?userId=" + uid;
            if (ownerOnly) {
                // The owner filter is added only when the flag is true. A false flag leaves the
                // parameter out rather than sending false.
                url = url + "&ownerOnly=true";
            }
            ApiResponse resp = api.client.get(url, true);
            if (resp.success && resp.code == 200) {
                JSONObject json = resp.toJsonObject();
                if (json != null && json.optBoolean("success", false)) {
                    JSONArray devices = json.optJSONArray("data");
                    // A missing or non-array "data" becomes an empty array, so onSuccess2 never
                    // receives null.
                    if (devices == null) {
                        devices = new JSONArray();
                    }
                    devices.length();
                    cb.onSuccess2(devices);
                    return;
                }
                // This branch covers HTTP 200 whose body lacks success=true. The log records the
                // code and transport flag to tell it apart from a non-200 failure.
                String msg = json != null ? json.optString("message", "获取设备列表失败") : "获取设备列表失败";
                Log.e("DeviceApi", "获取设备列表失败: " + msg + ", code=" + resp.code + ", success=" + resp.success);
                cb.onCommand(msg);
                return;
            }
            int code = resp.code;
            // The HTTP-code text is the default. For example, a 500 response with an empty or
            // missing "message" reports text ending in "HTTP 500", while any non-empty server
            // message replaces it.
            String errMsg = "获取设备列表失败: HTTP " + code;
            JSONObject errorJson = resp.toJsonObject();
            if (errorJson != null) {
                String serverMessage = errorJson.optString("message", "");
                if (!serverMessage.isEmpty()) {
                    errMsg = serverMessage;
                }
            }
            Log.e("DeviceApi", errMsg);
            cb.onCommand(errMsg);
        } catch (Exception exception) {
            Log.e("DeviceApi", "获取设备列表异常", exception);
            cb.onCommand("网络连接失败，请稍后重试");
        } finally {
            // Running in finally removes the tag on success, failure and exception alike, so the
            // tracker does not keep a finished request.
            trk.removeRequest(tag);
        }
    }
}
