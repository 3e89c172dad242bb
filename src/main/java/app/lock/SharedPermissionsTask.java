/*
 * Runs the shared permissions screen's network calls and their UI follow-ups, chosen by action
 * code. message carries either text to show or a request path. Action 2 deletes the permission at
 * that path, and any unmatched code loads the permission list from it. Both wait on ApiClient and
 * post results through runOnUiThread to UiTaskRunnable, PermissionsUiUpdater or this class with
 * code 1 or 4. Codes 0, 1, 3 and 4 show toasts and change views, so they belong on the UI thread.
 */
package app.lock;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.api.ApiResponse;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPermissionsManageActivity 共享权限管理界面的 runnable task
 */
public final class SharedPermissionsTask implements Runnable {

    public final SharedPermissionsManageActivity activity;
    /**
     * Text to show for codes 0, 1, 3 and 4; the request path for code 2 and for the list-loading
     * branch.
     */
    public final String message;
    public final int action;

    public SharedPermissionsTask(SharedPermissionsManageActivity activity, String message, int action) {
        this.activity = activity;
        this.message = message;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // An empty message skips the toast, but the list is still refreshed.
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(activity, "状态同步失败: " + message, Toast.LENGTH_SHORT).show();
                }
                // 即使检查失败，也尝试刷新权限列表
                activity.refreshPermissions();
                break;
            case 1:
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                // The error state shows the empty view, hides the list and stops the
                // pull-to-refresh spinner if that layout exists.
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.recyclerView.setVisibility(View.GONE);
                SwipeRefreshLayout swipeRefreshLayout = activity.swipeRefresh;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
            case 2:
                // 删除权限，message 为请求路径
                try {
                    ApiClient apiClient = ApiClient.getInstance();
                    // With no client, PermissionsUiUpdater code 7 handles the case and no request
                    // is sent.
                    if (apiClient == null) {
                        activity.runOnUiThread(new PermissionsUiUpdater(activity, 7));
                        return;
                    }

                    ApiResponse response = apiClient.delete(message, true);

                    // Success needs transport success, HTTP 200 and a true success flag in the
                    // body. Any other result posts code 4 with a message.
                    if (response.success && response.code == 200) {
                        JSONObject jsonObject = response.toJsonObject();
                        if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                            // 广播设备更新事件，让相关界面刷新
                            try {
                                Intent refreshIntent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                                // Limiting the broadcast to this app's package keeps the
                                // devices-updated event inside the app.
                                refreshIntent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(refreshIntent);
                            } catch (Exception e) {
                                // A broadcast failure is only logged, and the deletion is still
                                // reported as done.
                                Log.e("SharedPermissionsManage", "发送权限撤销广播失败", e);
                            }

                            activity.runOnUiThread(new PermissionsUiUpdater(activity, 8));
                        } else {
                            // 删除失败
                            String errorMessage = "";
                            // The default text depends on role: owners get the cancel-share text
                            // and others the delete-permission text. A server message replaces
                            // either one.
                            if (activity.isOwner) {
                                errorMessage = "取消分享失败";
                            } else {
                                errorMessage = "删除权限失败";
                            }
                            JSONObject errorJson = response.toJsonObject();
                            if (errorJson != null) {
                                errorMessage = errorJson.optString("message", errorMessage);
                            }
                            final String finalErrorMessage = errorMessage;
                            activity.runOnUiThread(new SharedPermissionsTask(activity, finalErrorMessage, 4));
                        }
                    } else {
                        // 删除失败，尝试从响应中获取错误信息
                        String errorMessage = "";
                        if (activity.isOwner) {
                            errorMessage = "取消分享失败";
                        } else {
                            errorMessage = "删除权限失败";
                        }
                        JSONObject errorJson = response.toJsonObject();
                        if (errorJson != null) {
                            errorMessage = errorJson.optString("message", errorMessage);
                        }
                        final String finalErrorMessage = errorMessage;
                        activity.runOnUiThread(new SharedPermissionsTask(activity, finalErrorMessage, 4));
                    }
                } catch (Exception e) {
                    Log.e("SharedPermissionsManage", "删除权限失败", e);
                    // Any exception during the delete is passed to PermissionsUiUpdater code 9.
                    activity.runOnUiThread(new PermissionsUiUpdater(activity, 9));
                }
                break;
            case 3:
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                // Shows the delete failure text built in code 2.
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            default:
                // 加载已分享权限，message 为请求路径
                JSONArray permissionsArray = null;
                try {
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient == null) {
                        activity.runOnUiThread(new PermissionsUiUpdater(activity, 0));
                        return;
                    }

                    ApiResponse response = apiClient.get(message, true);

                    if (response.success && response.code == 200) {
                        JSONObject jsonObject = response.toJsonObject();
                        if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                            // A missing data array is passed to UiTaskRunnable code 2 as null.
                            permissionsArray = jsonObject.optJSONArray("data");
                            if (permissionsArray != null) {
                                permissionsArray.length();
                            }

                            final JSONArray finalPermissionsArray = permissionsArray;
                            // 数据拉取完成后，切回主线程再更新UI
                            activity.runOnUiThread(new UiTaskRunnable(activity, 2, finalPermissionsArray));
                            return;
                        }
                    }

                    // Reached for every unsuccessful result, including a 200 whose body lacks
                    // success true. A 403 is logged with the current isOwner value and sent to
                    // PermissionsUiUpdater code 1. Other codes post code 1 of this class with the
                    // server message or the default text.
                    if (response.code == 403) {
                        Log.w("SharedPermissionsManage", "[权限列表] 获取权限列表返回403，当前isOwner=" + activity.isOwner + "，重新验证权限");

                        // 重新验证设备权限
                        activity.runOnUiThread(new PermissionsUiUpdater(activity, 1));
                    } else {
                        // 请求失败，尝试从响应中获取错误信息
                        String errorMessage = "获取权限列表失败";
                        JSONObject errorJson = response.toJsonObject();
                        if (errorJson != null) {
                            errorMessage = errorJson.optString("message", errorMessage);
                        }
                        final String errorMessageFinal = errorMessage;
                        activity.runOnUiThread(new SharedPermissionsTask(activity, errorMessageFinal, 1));
                    }
                } catch (Exception e) {
                    Log.e("SharedPermissionsManage", "加载已分享权限失败", e);
                    // Any exception during loading is passed to PermissionsUiUpdater code 2.
                    activity.runOnUiThread(new PermissionsUiUpdater(activity, 2));
                }
                break;
        }
    }
}
