/*
 * Sends an update of one shared lock permission off the UI thread and reports the outcome back on
 * it. run builds a JSON body from the constructor values and PUTs it to the given endpoint through
 * the shared API client. The update counts as done only when the transport succeeds, the code is
 * 200 and the body has success true. On that path it broadcasts a permission-change intent within
 * the app and asks the share manager to resync. Every outcome ends in one runOnUiThread call.
 */
package app.lock;

import android.content.Intent;
import android.util.Log;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.permission.share.PermissionShareManager;
import app.sync.SyncCallback;
import session.SessionManager;

public final class PermissionUpdateTask implements Runnable {

    public final boolean remoteAllowed;
    public final boolean bleAllowed;
    public final long expiresAt;
    public final long startsAt;
    public final PermissionData permissionData;
    public final String endpoint;

    public final SharedPermissionsManageActivity activity;

    public final String targetUserName;

    public PermissionUpdateTask(SharedPermissionsManageActivity sharedPermissionsManageActivity, String targetUserName, boolean remoteAllowed, boolean bleAllowed, long expiresAt, long startsAt, PermissionData permissionData, String endpoint) {
        this.activity = sharedPermissionsManageActivity;
        this.targetUserName = targetUserName;
        this.remoteAllowed = remoteAllowed;
        this.bleAllowed = bleAllowed;
        this.expiresAt = expiresAt;
        this.startsAt = startsAt;
        this.permissionData = permissionData;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        boolean remoteAllowed = this.remoteAllowed;
        boolean bleAllowed = this.bleAllowed;
        long expiresAt = this.expiresAt;
        long startsAt = this.startsAt;
        PermissionData permissionData = this.permissionData;
        String endpoint = this.endpoint;
        int i = SharedPermissionsManageActivity.DEFAULT_CODE;
        SharedPermissionsManageActivity activity = this.activity;
        activity.getClass();
        try {
            JSONObject body = new JSONObject();
            String targetUserName = this.targetUserName;
            // targetUserName is optional; when it is null, the key is left out of the body rather
            // than sent as null.
            if (targetUserName != null) {
                body.put("targetUserName", targetUserName);
            }
            body.put("remoteAllowed", remoteAllowed);
            body.put("bleAllowed", bleAllowed);
            body.put("expiresAt", expiresAt);
            body.put("startsAt", startsAt);
            long id = permissionData.id;
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                activity.runOnUiThread(new PermissionsUiUpdater(activity, 4));
                return;
            }
            // The PUT returns its response synchronously, which is why this task must run on a
            // worker thread.
            ApiResponse apiResponse = apiClient.put(endpoint, body, true);
            int code = apiResponse.code;
            // All three checks must pass: a 200 response whose body is {"success":false} falls
            // through to the failure branch below.
            if (apiResponse.success && code == 200) {
                JSONObject jsonObject = apiResponse.toJsonObject();
                if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                    try {
                        String userId = (String) SessionManager.getInstance().userId;
                        // Without a non-empty user id or a lock MAC, the broadcast and resync are
                        // skipped, but the success UI update still runs.
                        if (userId != null && !userId.isEmpty() && activity.lockMac != null) {
                            // The MAC is upper-cased, so aa:bb:cc:dd:ee:ff becomes
                            // AA:BB:CC:DD:EE:FF, and that form goes to both the broadcast and the
                            // sync callback.
                            String upperCase = activity.lockMac.toUpperCase();
                            Intent intent = new Intent("com.telrirel.bledemo.PERMISSION_CHANGED");
                            // setPackage limits delivery to receivers in this app's own package.
                            intent.setPackage(activity.getPackageName());
                            intent.putExtra("lockMac", upperCase);
                            intent.putExtra("action", "updated");
                            intent.putExtra("needReloadDevices", true);
                            activity.sendBroadcast(intent);
                            PermissionShareManager shareManager = PermissionShareManager.getInstance();
                            if (shareManager != null) {
                                shareManager.syncPermissions(new SyncCallback(4, activity, upperCase));
                            }
                        }
                    } catch (Exception e) {
                        // A failure here is only logged; the server has already reported success,
                        // so the success UI update below still runs.
                        Log.e("SharedPermissionsManage", "清除权限缓存或发送广播失败", e);
                    }
                    activity.runOnUiThread(new PermissionsUiUpdater(activity, 5));
                    return;
                }
            }
            JSONObject jsonObject2 = apiResponse.toJsonObject();
            // The default text is kept when the body cannot be parsed; otherwise the server's
            // message field is used, so {"message":"x"} shows x.
            String optString = "更新权限失败";
            if (jsonObject2 != null) {
                optString = jsonObject2.optString("message", "\u66f4\u65b0\u6743\u9650\u5931\u8d25");
                Log.e("SharedPermissionsManage", "\u66f4\u65b0\u6743\u9650\u5931\u8d25: " + optString + ", 响应: " + jsonObject2.toString());
            } else {
                Log.e("SharedPermissionsManage", "\u66f4\u65b0\u6743\u9650\u5931\u8d25: \u54cd\u5e94\u4e3a\u7a7a, code=" + apiResponse.code);
            }
            activity.runOnUiThread(new SharedPermissionsTask(activity, optString, 3));
        } catch (Exception e2) {
            Log.e("SharedPermissionsManage", "\u66f4\u65b0\u6743\u9650\u5931\u8d25", e2);
            // Any exception, including one from building the JSON or from the network call, ends
            // here with its own UI update mode.
            activity.runOnUiThread(new PermissionsUiUpdater(activity, 6));
        }
    }
}
