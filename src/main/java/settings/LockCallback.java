package settings;

import app.api.RequestCallback;
import app.lock.UiTaskRunnable;
import app.lock.callback.DeviceSaveRunnable;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * Result of DeviceConfigActivity's lock-settings update (LockSettingsUpdateTask): success saves
 * the values to the local record and closes the screen, failure shows the message and re-enables
 * confirm. Both run on the UI thread.
 */
public final class LockCallback implements RequestCallback {
    public final DeviceConfigActivity activity;
    public final String deviceName;
    public final int openTime;
    public final int waitTime;
    public final int closeTime;
    public final int attribute;

    public LockCallback(DeviceConfigActivity activity, String deviceName, int openTime, int waitTime, int closeTime, int attribute) {
        this.activity = activity;
        this.deviceName = deviceName;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
        this.attribute = attribute;
    }

    @Override
    public final void onSuccess2(Object data) {
        activity.runOnUiThread(new DeviceSaveRunnable(this, deviceName, openTime, waitTime, closeTime, attribute));
    }

    @Override
    public final void onCommand(String message) {
        activity.runOnUiThread(new UiTaskRunnable(this, 24, message));
    }
}
