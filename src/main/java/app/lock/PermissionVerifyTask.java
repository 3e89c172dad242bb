/*
 * Runs the recovery step after a permission check fails, chosen by mode, and logs the error under
 * one tag. Modes 0 and 2 drop the screen to non-owner mode. Mode 1 retries through
 * refreshPermissions. Any other mode keeps the previous owner state and stops the pull-to-refresh
 * spinner. It changes views, so it has to run on the UI thread.
 */
package app.lock;

import android.view.View;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

/**
 * 权限验证失败回调
 * mode 0：权限转让后验证失败
 * mode 1：权限重新验证失败
 * mode 2：初始化验证失败
 * 其他：权限列表重新验证失败
 */
public final class PermissionVerifyTask implements Runnable {
    public final int mode;
    public final SharedPermissionsManageActivity activity;
    public final Throwable error;
    
    public PermissionVerifyTask(SharedPermissionsManageActivity activity, Throwable error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }
    
    @Override
    public void run() {
        switch (mode) {
            case 0:
                android.util.Log.w("SharedPermissionsManage", "权限转让后验证失败", error);
                // A failed check after a transfer falls back to non-owner mode.
                activity.setOwnerMode(false);
                return;
            case 1:
                android.util.Log.w("SharedPermissionsManage", "权限重新验证失败", error);
                // Retries by refreshing rather than changing the owner mode.
                activity.refreshPermissions();
                return;
            case 2:
                android.util.Log.w("SharedPermissionsManage", "[初始化] 权限验证失败，默认为非owner", error);
                // The message is logged null-safely, since error may be null here.
                android.util.Log.w("SharedPermissionsManage", new StringBuilder().append("[初始化] ").append("异常详情: ").append(error != null ? error.getMessage() : "null").toString());
                if (error != null && error.getCause() != null) {
                    android.util.Log.w("SharedPermissionsManage", ("[初始化] " + "异常原因: " + error.getCause().getMessage()));
                }
                // 设置为非OWNER模式
                activity.setOwnerMode(false);
                return;
            default:
                android.util.Log.w("SharedPermissionsManage", "[权限列表] 重新验证权限失败", error);
                // A failed check doesn't demote an owner: a non-owner is set to non-owner mode
                // again, while an owner keeps the add-share button visible.
                if (!activity.isOwner) {
                    activity.setOwnerMode(false);
                } else {
                    // 保持按钮可见（因为之前是 owner）
                    android.util.Log.w("SharedPermissionsManage", "[权限列表] 验证失败但之前是owner，保持按钮可见状态");
                    if (activity.addShareButton != null) {
                        activity.addShareButton.setVisibility(View.VISIBLE);
                    }
                }
                // 即使验证失败，也要停止下拉刷新动画
                if (activity.swipeRefresh != null) {
                    // Only this branch stops the spinner; the other modes leave swipeRefresh
                    // untouched.
                    activity.swipeRefresh.setRefreshing(false);
                }
                return;
        }
    }
}
