/*
 * Supplies a value of one of three kinds for a target object, returned as a raw Object. Kind 0
 * asks the server whether the session user owns the activity's lock and yields a Boolean; kind 1
 * forces a sync on a NetworkMonitor and reports the outcome; any other kind builds an Intent for
 * ScanActivity from a MainActivity. The target must match the kind or the cast throws
 * ClassCastException.
 */
package app.lock;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.activity.NetworkMonitor;
import app.api.ApiClient;
import app.api.ApiResponse;
import app.device3.EditTextHelper;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;
import session.SessionManager;

import java.util.function.Supplier;

import org.json.JSONObject;

public final class SupplierTask implements Supplier {
    public final int kind;
    /**
     * Its type depends on kind: SharedPermissionsManageActivity for 0, NetworkMonitor for 1,
     * MainActivity otherwise.
     */
    public final Object target;

    public SupplierTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                SharedPermissionsManageActivity sharedPermissionsManageActivity = (SharedPermissionsManageActivity) this.target;
                sharedPermissionsManageActivity.getClass();
                try {
                    String str = (String) SessionManager.getInstance().userId;
                    // Returns false early when there is no session user id or the activity's
                    // permissionManager is null, so no request is made.
                    if (TextUtils.isEmpty(str) || sharedPermissionsManageActivity.permissionManager == null) {
                        Log.w("SharedPermissionsManage", "[权限验证] userId为空或lockPermissionApi为null");
                        return false;
                    }
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient == null) {
                        Log.w("SharedPermissionsManage", "[权限验证] ApiClient为null");
                        return false;
                    }
                    // The call returns its response directly, so get() blocks until it completes.
                    ApiResponse request = apiClient.get("/api/lock-permissions/verify-owner?lockMac=" + sharedPermissionsManageActivity.lockMac + "&userId=" + str, true);
                    boolean z = request.success;
                    int i = request.code;
                    String str2 = (String) request.body;
                    // Only a success flag together with code 200 is parsed; any other response is
                    // logged and falls through to false.
                    if (z && i == 200) {
                        JSONObject jsonObject = request.toJsonObject();
                        if (jsonObject != null) {
                            jsonObject.toString();
                            boolean optBoolean = jsonObject.optBoolean("success", false);
                            boolean optBoolean2 = jsonObject.optBoolean("isOwner", false);
                            String optString = jsonObject.optString("lockMac", "");
                            int optInt = jsonObject.optInt("lockId", 0);
                            jsonObject.optBoolean("cached", false);
                            // Empty lockMac with lockId 0 only logs a warning; it does not change
                            // the result.
                            if (TextUtils.isEmpty(optString) && optInt == 0) {
                                Log.w("SharedPermissionsManage", "[权限验证] 警告：后端返回的lockMac和lockId都为空，可能是缓存问题或后端错误");
                            }
                            // Example: {"success":true,"isOwner":true} yields true,
                            // {"success":true} yields false because isOwner defaults to false, and
                            // {"success":false} logs its message and ends at the final false.
                            if (optBoolean) {
                                return Boolean.valueOf(optBoolean2);
                            }
                            Log.w("SharedPermissionsManage", "[权限验证] API返回success=false: " + jsonObject.optString("message", ""));
                        } else {
                            Log.w("SharedPermissionsManage", "[权限验证] JSON响应为null，响应体: " + str2);
                        }
                    } else {
                        Log.w("SharedPermissionsManage", "[权限验证] API调用失败: code=" + i + ", body=" + str2);
                        // A failed body is parsed as JSON only if it starts with an opening brace,
                        // and a parse failure is just logged.
                        if (str2 != null) {
                            try {
                                if (str2.startsWith("{")) {
                                    Log.w("SharedPermissionsManage", "[权限验证] 错误消息: " + new JSONObject(str2).optString("message", ""));
                                }
                            } catch (Exception e) {
                                Log.w("SharedPermissionsManage", "[权限验证] 解析错误响应失败", e);
                            }
                        }
                    }
                } catch (Exception e2) {
                    Log.e("SharedPermissionsManage", "[权限验证] 异步权限验证异常", e2);
                }
                return false;
            case 1:
                NetworkMonitor networkMonitor = (NetworkMonitor) this.target;
                networkMonitor.getClass();
                try {
                    // The retry counter is reset before the sync so a manual sync starts with a
                    // zero retry count.
                    networkMonitor.retryCount.set(0);
                    boolean syncNow = networkMonitor.syncNow();
                    if (syncNow) {
                        networkMonitor.reportResult("手动同步成功", true);
                    } else {
                        Log.w("ShareStatusSyncService", "手动强制同步失败");
                        networkMonitor.reportResult("手动同步失败，请检查网络连接", false);
                    }
                    return Boolean.valueOf(syncNow);
                } catch (Exception e3) {
                    // An exception is reported as a failed result with its message appended, and
                    // the supplier yields false.
                    networkMonitor.reportResult(EditTextHelper.logErrorAndCreateBuilder(e3, "ShareStatusSyncService", "手动强制同步异常", "手动同步异常: ").append(e3.getMessage()).toString(), false);
                    return false;
                }
            default:
                int i2 = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.getClass();
                // The Intent is only built and returned; starting it is left to the caller.
                return new Intent(mainActivity, ScanActivity.class);
        }
    }
}
