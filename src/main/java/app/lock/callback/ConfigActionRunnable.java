/*
 * Runnable that casts the owner's pendingChecks to DeviceConfigActivity and refreshes that screen
 * when run; the mode picks whether the password fields are reloaded as well.
 */
package app.lock.callback;

import app.sync.PermissionCheckCallback;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * Refreshes the owner UI on the activity held in callback.pendingChecks, then re-enables confirm.
 */
public final class ConfigActionRunnable implements Runnable {
    public final PermissionCheckCallback owner;
    public final int mode;

    public ConfigActionRunnable(PermissionCheckCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        PermissionCheckCallback callback = this.owner;
        int mode = this.mode;
        // Fails fast with NullPointerException if owner is null, before any activity work.
        callback.getClass();
        switch (mode) {
            // Mode 0 and any mode other than 1 also reload the password fields before confirm is
            // re-enabled.
            case 0:
            default:
                {
                    int i = DeviceConfigActivity.DEFAULT_STATE;
                    DeviceConfigActivity activity = (DeviceConfigActivity) callback.pendingChecks;
                    activity.updateOwnerUi();
                    activity.loadPasswordFields();
                    activity.setConfirmEnabled(true);
                }
                break;
            // Mode 1 skips loadPasswordFields, so whatever the fields hold stays in place.
            case 1:
                {
                    int i2 = DeviceConfigActivity.DEFAULT_STATE;
                    DeviceConfigActivity activity2 = (DeviceConfigActivity) callback.pendingChecks;
                    activity2.updateOwnerUi();
                    activity2.setConfirmEnabled(true);
                }
                break;
        }
    }
}
