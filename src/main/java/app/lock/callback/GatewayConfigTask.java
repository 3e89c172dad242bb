/*
 * Runs the Bluetooth password change on the owner's activity from the UI thread, as the fallback
 * path of RemotePasswordCallback. It keeps the values given at construction and passes them
 * unchanged to changePasswordViaBle. Both mode values run identical code. Mode 0 is posted when
 * the gateway lookup yields no online gateway, and mode 1 when the lookup request itself fails.
 */
package app.lock.callback;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class GatewayConfigTask implements Runnable {
    public final RemotePasswordCallback owner;
    public final String oldPassword;
    public final String newPassword;
    public final int attribute;
    public final int openTime;
    public final int openTime2;
    public final int closeTime2;
    public final int mode;

    public GatewayConfigTask(RemotePasswordCallback owner, String deviceId, String oldPassword, String newPassword, int attribute, int openTime, int openTime2, int closeTime2, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.attribute = attribute;
        this.openTime = openTime;
        this.openTime2 = openTime2;
        this.closeTime2 = closeTime2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DeviceConfigActivity activity = owner.activity;
                // The change is skipped once the activity is finishing or destroyed, so a late
                // callback does not drive a screen that is going away.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    owner.activity.changePasswordViaBle(this.oldPassword, this.newPassword,
                            this.attribute, this.openTime, this.openTime2, this.closeTime2);
                }
                break;
            default:
                DeviceConfigActivity activity2 = owner.activity;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    owner.activity.changePasswordViaBle(this.oldPassword, this.newPassword,
                            this.attribute, this.openTime, this.openTime2, this.closeTime2);
                }
                break;
        }
    }
}
