/*
 * Takes the Boolean outcome of a permission operation and posts a BackgroundTask to the UI thread,
 * carrying that outcome together with the permission id and target user given at construction.
 */
package app.lock;

import app.api.BackgroundTask;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.util.function.Consumer;

public final class PermissionResultConsumer implements Consumer {
    public final SharedPermissionsManageActivity activity;
    public final String permissionId;
    public final String targetUser;

    public PermissionResultConsumer(SharedPermissionsManageActivity sharedPermissionsManageActivity, String str, String str2) {
        this.activity = sharedPermissionsManageActivity;
        this.permissionId = str;
        this.targetUser = str2;
    }

    @Override
    public final void accept(Object obj) {
        // The cast passes a null result through unchanged.
        Boolean bool = (Boolean) obj;
        this.activity.runOnUiThread(new BackgroundTask(this.activity, bool, this.permissionId, this.targetUser));
    }
}
