/*
 * Handles the gateway lookup reply for a lock permission share and either continues the share or
 * falls back. On success it takes the first entry of the "gateways" array. It reads its id from
 * "id", or else from "gateway_id", stores it as the activity's bindingCode and calls
 * sendPermission with the saved share settings. In every other case, a ShareFallbackTask is posted
 * to the UI thread: mode 0 from onCommand, and mode 1 from onSuccess2.
 */
package app.lock;

import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.LockApiCallback;

public final class GatewayResponseHandler implements LockApiCallback {
    public final LockPermissionShareActivity activity;
    public final String recipient;
    public final boolean permanent;
    /**
     * End time of the share, passed unchanged to sendPermission or the fallback.
     */
    public final long endTime;
    public final boolean remote;

    public GatewayResponseHandler(LockPermissionShareActivity activity, String recipient, boolean permanent, long endTime, boolean remote) {
        this.activity = activity;
        this.recipient = recipient;
        this.permanent = permanent;
        this.endTime = endTime;
        this.remote = remote;
    }

    @Override // app.api.LockApiCallback
    public final void onCommand(String str) {
        this.activity.runOnUiThread(new ShareFallbackTask(this, this.remote, this.recipient, this.permanent, this.endTime, 0));
    }

    @Override // app.api.LockApiCallback
    public final void onSuccess2(Object obj) {
        LockPermissionShareActivity lockPermissionShareActivity = this.activity;
        if (obj != null && (obj instanceof JSONObject)) {
            try {
                JSONArray gateways = ((JSONObject) obj).optJSONArray("gateways");
                if (gateways != null && gateways.length() > 0) {
                    // Only the first gateway is used. Any others in the array are ignored.
                    JSONObject jSONObject = gateways.getJSONObject(0);
                    String gatewayId = jSONObject.optString("id");
                    // optString returns "" for a missing key, so an entry without "id" falls back
                    // to "gateway_id".
                    if (TextUtils.isEmpty(gatewayId)) {
                        gatewayId = jSONObject.optString("gateway_id");
                    }
                    if (!TextUtils.isEmpty(gatewayId)) {
                        lockPermissionShareActivity.bindingCode = gatewayId;
                        // The start time is passed as 0L, and the stored settings fill the rest.
                        lockPermissionShareActivity.sendPermission(this.recipient, this.permanent, 0L, this.endTime, this.remote);
                        // The return skips the fallback below once the share has been handed on.
                        return;
                    }
                }
            } catch (Exception e) {
                // A parse error is only logged, then falls through to the fallback.
                Log.e("LockPermissionShare", "解析网关信息失败", e);
            }
        }
        // This is reached for a non-JSONObject result, a missing or empty array, an entry with
        // neither id, or a parse error.
        lockPermissionShareActivity.runOnUiThread(new ShareFallbackTask(this, this.remote, this.recipient, this.permanent, this.endTime, 1));
    }
}
