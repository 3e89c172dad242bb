package app.lock;

import android.util.Log;

import app.memory.PermissionResult;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

/**
 * Runs a permission check off the UI thread, then posts either the result or a failure handler
 * back to the UI thread. Kind is forwarded to those runnables unchanged, so the two branches
 * differ only in that flag.
 */
public final class PermissionCheckTask implements Runnable {
    public final int kind;
    public final PermissionManagementActivity activity;
    public final String deviceId;
    public final String username;

    public PermissionCheckTask(PermissionManagementActivity permissionManagementActivity, String str, String str2, int i) {
        this.kind = i;
        this.activity = permissionManagementActivity;
        this.username = str;
        this.deviceId = str2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity = this.activity;
                permissionManagementActivity.getClass();
                try {
                    // The constructor stores its first string as username and its second as
                    // deviceId. Call sites must pass them in that order.
                    PermissionResult check = permissionManagementActivity.permissionApi.checkLockOwnership(this.username, this.deviceId, permissionManagementActivity.controllerId);
                    permissionManagementActivity.runOnUiThread(new PermissionRefreshRunnable(permissionManagementActivity, check, 0));
                    return;
                } catch (Exception e) {
                    Log.e("PermissionManagement", "权限检查异常", e);
                    // On failure only the deviceId is passed back. The UI is still notified, so a
                    // pending check never hangs.
                    permissionManagementActivity.runOnUiThread(new PermissionCheckRunnable(permissionManagementActivity, this.deviceId, 0));
                    return;
                }
            default:
                int i2 = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity2 = this.activity;
                permissionManagementActivity2.getClass();
                try {
                    PermissionResult check2 = permissionManagementActivity2.permissionApi.checkLockOwnership(this.username, this.deviceId, permissionManagementActivity2.controllerId);
                    permissionManagementActivity2.runOnUiThread(new PermissionRefreshRunnable(permissionManagementActivity2, check2, 1));
                    return;
                } catch (Exception e2) {
                    Log.e("PermissionManagement", "权限检查异常", e2);
                    permissionManagementActivity2.runOnUiThread(new PermissionCheckRunnable(permissionManagementActivity2, this.deviceId, 1));
                    return;
                }
        }
    }
}
