/*
 * Handles taps on a lock permission row and opens a follow-up screen for the row's DeviceInfo
 * based on kind: transfer permission for 0, the unlock log for 1, and permission sharing or
 * management for any other value. Each branch reads a different adapter field (activity, listener
 * or pendingMac), casts it to LockPermissionResultHandler, and uses that handler's activity as the
 * launching context; it does nothing when the field is null. A per-action, per-device key is
 * passed to MultiCallback's debounce, and the screen opens only when that call returns true. The
 * transfer and management screens start through result launchers on LockPermissionCenterActivity,
 * while the unlock log uses plain startActivity.
 */
package app.lock;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.permission.share.RemoteController;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;
import com.telrirel.bledemo.ui.TransferPermissionActivity;
import com.telrirel.bledemo.ui.UnlockLogActivity;

/**
 * Click listener for the action buttons of a lock permission row.
 * The kind selects transfer permission (0), unlock log (1) or permission management (other).
 */
public final class PermissionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value other than 0 or 1 takes the management branch.
     */
    public final int kind;
    public final LockPermissionAdapter holders;
    public final DeviceInfo item;

    public PermissionClickListener(LockPermissionAdapter holders, DeviceInfo item, int kind) {
        this.kind = kind;
        this.holders = holders;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        int kind = this.kind;
        DeviceInfo device = this.item;

        switch (kind) {
            case 0: {
                LockPermissionResultHandler helper = (LockPermissionResultHandler) this.holders.activity;
                if (helper != null) {
                    int rc = LockPermissionCenterActivity.NO_FLAG;
                    LockPermissionCenterActivity activity = helper.activity;
                    // Throws NullPointerException when the handler's activity is null, so the
                    // click fails before the debounce key is built and nothing is launched.
                    activity.getClass();

                    // Upper-cases the name for the debounce key: a name of "ab12" gives
                    // "transfer_permission_AB12". A null name gives "transfer_permission_unknown",
                    // so all unnamed devices share one key.
                    String macDisplay = device.name != null ? device.name.toUpperCase() : "unknown";
                    String requestKey = "transfer_permission_" + macDisplay;
                    if (MultiCallback.getInstance().tryAcquireDebounce(requestKey)) {
                        // Only status 1 opens the transfer screen; for any other status the
                        // debounce has still been tried but nothing opens.
                        if (device.status == 1) {
                            Intent intent = new Intent(activity, TransferPermissionActivity.class);
                            intent.putExtra("lock_mac", device.name);
                            intent.putExtra("lock_name", device.address);
                            // Launched for a result, so LockPermissionCenterActivity receives what
                            // the transfer screen returns.
                            activity.resultLauncher.launch(intent);
                        }
                    }
                }
                break;
            }

            case 1: {
                LockPermissionResultHandler helper = (LockPermissionResultHandler) this.holders.listener;
                if (helper != null) {
                    int rc = LockPermissionCenterActivity.NO_FLAG;
                    Context ctx = helper.activity;
                    ctx.getClass();

                    String macDisplay = device.name != null ? device.name.toUpperCase() : "unknown";
                    String requestKey = "unlock_log_" + macDisplay;
                    if (MultiCallback.getInstance().tryAcquireDebounce(requestKey)) {
                        Intent intent = new Intent(ctx, UnlockLogActivity.class);
                        intent.putExtra("lock_mac", device.name);
                        intent.putExtra("lock_name", device.address);
                        // Started without a result launcher, so the unlock log screen returns
                        // nothing to this activity.
                        ctx.startActivity(intent);
                    }
                }
                break;
            }

            default: {
                LockPermissionResultHandler helper = (LockPermissionResultHandler) this.holders.pendingMac;
                if (helper != null) {
                    int rc = LockPermissionCenterActivity.NO_FLAG;
                    LockPermissionCenterActivity activity = helper.activity;
                    activity.getClass();

                    String macDisplay = device.name != null ? device.name.toUpperCase() : "unknown";
                    String requestKey = "permission_manage_" + macDisplay;
                    if (MultiCallback.getInstance().tryAcquireDebounce(requestKey)) {
                        // Status 1 and status 2 open the same management screen with identical
                        // extras; every other status opens the share screen instead.
                        if (device.status == 1) {
                            Intent intent = new Intent(activity, SharedPermissionsManageActivity.class);
                            intent.putExtra("lock_mac", device.name);
                            intent.putExtra("lock_name", device.address);
                            RemoteController controller = device.controller;
                            // controller_id and lock_index are added together, and only when the
                            // device has a RemoteController; without one, the screen receives only
                            // the lock_mac and lock_name extras.
                            if (controller != null) {
                                intent.putExtra("controller_id", controller.controllerId);
                                intent.putExtra("lock_index", device.type);
                            }
                            activity.permissionLauncher.launch(intent);
                        } else if (device.status == 2) {
                            Intent intent = new Intent(activity, SharedPermissionsManageActivity.class);
                            intent.putExtra("lock_mac", device.name);
                            intent.putExtra("lock_name", device.address);
                            RemoteController controller = device.controller;
                            if (controller != null) {
                                intent.putExtra("controller_id", controller.controllerId);
                                intent.putExtra("lock_index", device.type);
                            }
                            activity.permissionLauncher.launch(intent);
                        } else {
                            Intent intent = new Intent(activity, LockPermissionShareActivity.class);
                            intent.putExtra("lock_mac", device.name);
                            intent.putExtra("lock_name", device.address);
                            RemoteController controller = device.controller;
                            if (controller != null) {
                                intent.putExtra("controller_id", controller.controllerId);
                                intent.putExtra("lock_index", device.type);
                            }
                            // Only the share screen receives the status, under permission_type.
                            intent.putExtra("permission_type", device.status);
                            activity.permissionLauncher.launch(intent);
                        }
                    }
                }
                break;
            }
        }
    }
}
