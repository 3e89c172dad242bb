/*
 * Applies a PermissionResult to a PermissionManagementActivity's UI helper. Kind 0 stops after
 * that. Any other kind then opens the add-permission dialog for an owner or shows the denied state
 * otherwise.
 */
package app.lock;

import com.telrirel.bledemo.ui.PermissionManagementActivity;

public final class PermissionRefreshRunnable implements Runnable {
    public final int kind;
    public final PermissionManagementActivity activity;
    public final app.memory.PermissionResult result;

    public PermissionRefreshRunnable(PermissionManagementActivity activity, app.memory.PermissionResult result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.uiHelper.applyResult(result);
                if (result.isOwner) { return; }
                break;
            default:
                activity.uiHelper.applyResult(result);
                // result is dereferenced right after applyResult, so it must not be null here.
                if (!result.isOwner) {
                    activity.uiHelper.showDeniedState();
                } else {
                    activity.showAddPermissionDialog();
                }
                break;
        }
    }
}
