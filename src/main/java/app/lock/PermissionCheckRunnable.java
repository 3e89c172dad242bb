/*
 * Finishes an owner check for a PermissionManagementActivity. Kind 0 logs a warning and defers to
 * the activity's checkOwnerFallback. Any other kind asks RemoteControllerManager for the user's
 * permission on the activity's controller, then opens the add-permission dialog only for an owner
 * and shows the denied state otherwise.
 */
package app.lock;

import android.util.Log;

import com.telrirel.bledemo.ui.PermissionManagementActivity;

import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

public final class PermissionCheckRunnable implements Runnable {
    public final int kind;
    public final PermissionManagementActivity activity;
    public final String userId;

    public PermissionCheckRunnable(PermissionManagementActivity activity, String userId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                int i = PermissionManagementActivity.DEFAULT_MODE;
                Log.w("PermissionManagement", "权限检查异常，使用fallback逻辑");
                activity.checkOwnerFallback(userId);
                break;
            default:
                int i2 = PermissionManagementActivity.DEFAULT_MODE;
                RemoteControllerManager rcm = RemoteControllerManager.getInstance();
                RemotePermission permission = rcm.getOrGrantOwner(activity.controllerId, userId);
                // A null permission counts as not owner and leads to the denied state.
                if (permission != null && permission.isOwner()) {
                    activity.showAddPermissionDialog();
                } else {
                    activity.uiHelper.showDeniedState();
                }
                break;
        }
    }
}
