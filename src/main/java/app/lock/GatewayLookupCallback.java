/*
 * Receives the result of a gateway lookup made before sharing lock permission. On a usable
 * response, the first gateway's id becomes the activity's bindingCode and the stored share
 * parameters go straight to sendPermission. On a command message, a null or non-JSON result, no
 * gateways, no id, or a parse error, a ShareResultTask is posted to the UI thread. That task
 * toasts when bound is set, otherwise sends without a gateway, and then re-enables the share
 * button.
 */
package app.lock;

import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.LockApiCallback;

public final class GatewayLookupCallback implements LockApiCallback {

    public final LockPermissionShareActivity activity;

    public final String address; // 门锁地址

    public final boolean shared;

    public final long startTime;

    public final long endTime;

    /**
     * When true, the failure path shows a toast instead of sending the permission.
     */
    public final boolean bound;

    public GatewayLookupCallback(LockPermissionShareActivity activity, String address, boolean shared, long startTime, long endTime, boolean bound) {
        this.activity = activity;
        this.address = address;
        this.shared = shared;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bound = bound;
    }

    @Override
    public final void onCommand(String message) {
        ShareResultTask task = new ShareResultTask(this, this.bound, this.address, this.shared, this.startTime, this.endTime, 0);
        this.activity.runOnUiThread(task);
    }

    @Override
    public final void onSuccess2(Object result) {
        if (result != null && result instanceof JSONObject) {
            try {
                JSONObject responseJson = (JSONObject) result;
                JSONArray gateways = responseJson.optJSONArray("gateways");
                // Only the first gateway is used; an empty or missing array falls through to the
                // failure task.
                if (gateways != null && gateways.length() > 0) {
                    JSONObject firstGateway = gateways.getJSONObject(0);
                    String gatewayId = firstGateway.optString("id");
                    // optString returns an empty string for a missing key, so an absent or empty
                    // "id" makes it fall back to "gateway_id".
                    if (TextUtils.isEmpty(gatewayId)) {
                        gatewayId = firstGateway.optString("gateway_id");
                    }

                    if (!TextUtils.isEmpty(gatewayId)) {
                        this.activity.bindingCode = gatewayId;
                        this.activity.sendPermission(this.address, this.shared, this.startTime, this.endTime, this.bound);
                        return;
                    }
                }
            } catch (Exception e) {
                // The error is logged and control falls through to the failure task below.
                Log.e("LockPermissionShare", "解析网关信息失败", e);
            }
        }

        // Kind 1 behaves the same as kind 0 in ShareResultTask.
        ShareResultTask task = new ShareResultTask(this, this.bound, this.address, this.shared, this.startTime, this.endTime, 1);
        this.activity.runOnUiThread(task);
    }
}
