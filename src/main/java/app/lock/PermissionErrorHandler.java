/*
 * Error handler for CompletableFuture.exceptionally chains in SharedPermissionsManageActivity. It
 * posts the Throwable to the UI thread as a PermissionVerifyTask, keeping kinds 0 to 2 and mapping
 * any other kind to 3.
 */
package app.lock;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.util.function.Function;

public final class PermissionErrorHandler implements Function {
    public final int kind;
    public final SharedPermissionsManageActivity activity;

    public PermissionErrorHandler(SharedPermissionsManageActivity sharedPermissionsManageActivity, int i) {
        this.kind = i;
        this.activity = sharedPermissionsManageActivity;
    }

    @Override
    public final Object apply(Object obj) {
        Throwable error = (Throwable) obj;
        switch (this.kind) {
            case 0:
                this.activity.runOnUiThread(new PermissionVerifyTask(this.activity, error, 0));
                // Returning null makes the recovered future complete normally with null.
                return null;
            case 1:
                this.activity.runOnUiThread(new PermissionVerifyTask(this.activity, error, 1));
                return null;
            case 2:
                this.activity.runOnUiThread(new PermissionVerifyTask(this.activity, error, 2));
                return null;
            // Kind 3, used by PermissionsUiUpdater, and any kind above it end here.
            default:
                this.activity.runOnUiThread(new PermissionVerifyTask(this.activity, error, 3));
                return null;
        }
    }
}
