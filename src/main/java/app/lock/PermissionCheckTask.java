/*
 * Runs a lock ownership check for one user and reports the result on the UI thread. Both kinds
 * make the same checkLockOwnership call with the activity's controllerId; the kind, 0 or 1, is
 * only forwarded to the PermissionRefreshRunnable on success or the PermissionCheckRunnable on
 * failure.
 */
package app.lock;

import android.util.Log;

import app.memory.PermissionResult;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

public final class PermissionCheckTask implements Runnable {
    public final int kind;
    public final PermissionManagementActivity activity;
    public final String userId;
    public final String lockMac;

    /**
     * The int is the kind; any value other than 0 takes the second branch.
     */
    public PermissionCheckTask(PermissionManagementActivity permissionManagementActivity, String lockMac, String userId, int i) {
        this.kind = i;
        this.activity = permissionManagementActivity;
        this.lockMac = lockMac;
        this.userId = userId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity = this.activity;
                permissionManagementActivity.getClass();
                // Any exception from the check, including one from a null permissionApi, is caught
                // and turned into a failure callback.
                try {
                    // The constructor stores its first string as lockMac and its second as
                    // userId. Call sites must pass them in that order.
                    PermissionResult check = permissionManagementActivity.permissionApi.checkLockOwnership(this.lockMac, this.userId, permissionManagementActivity.controllerId);
                    // The check runs on whichever thread executes this task, and only the result
                    // is handed to the UI thread via runOnUiThread.
                    permissionManagementActivity.runOnUiThread(new PermissionRefreshRunnable(permissionManagementActivity, check, 0));
                    return;
                } catch (Exception e) {
                    Log.e("PermissionManagement", "权限检查异常", e);
                    // On failure only the userId is passed back. The UI is still notified, so a
                    // pending check never hangs.
                    permissionManagementActivity.runOnUiThread(new PermissionCheckRunnable(permissionManagementActivity, this.userId, 0));
                    return;
                }
            default:
                int i2 = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity2 = this.activity;
                permissionManagementActivity2.getClass();
                try {
                    // Same call as kind 0; only the kind forwarded to the UI runnables differs.
                    PermissionResult check2 = permissionManagementActivity2.permissionApi.checkLockOwnership(this.lockMac, this.userId, permissionManagementActivity2.controllerId);
                    permissionManagementActivity2.runOnUiThread(new PermissionRefreshRunnable(permissionManagementActivity2, check2, 1));
                    return;
                } catch (Exception e2) {
                    Log.e("PermissionManagement", "权限检查异常", e2);
                    // As in kind 0, a failure still notifies the UI, passing the userId and kind
                    // 1.
                    permissionManagementActivity2.runOnUiThread(new PermissionCheckRunnable(permissionManagementActivity2, this.userId, 1));
                    return;
                }
        }
    }
}
