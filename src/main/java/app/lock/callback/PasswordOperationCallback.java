/*
 * Receives the result of a Bluetooth password write for DeviceConfigActivity. On success it stores
 * the password on the local device record, saves it, pushes the settings to the server and then
 * posts the mode 0 result task. Failure and timeout only post UI tasks that carry the parent
 * listener.
 */
package app.lock.callback;

import app.dispatch.PermissionTaskRunnable;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class PasswordOperationCallback implements DeviceOperation.OperationCallback {
    public final DeviceConfigActivity activity;
    /**
     * PasswordWriteCallback fills password from newPasswords[0] and newPassword from
     * oldPasswords[0].
     */
    public final String password;
    public final String newPassword;
    public final int openTime;
    public final int waitTime;
    public final int closeTime;
    public final int attribute;
    public final PasswordWriteCallback parent;

    public PasswordOperationCallback(DeviceConfigActivity activity, String password, String newPassword, int openTime, int waitTime, int closeTime, int attribute, PasswordWriteCallback parent) {
        this.activity = activity;
        this.password = password;
        this.newPassword = newPassword;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
        this.attribute = attribute;
        this.parent = parent;
    }

    @Override
    public final void onSuccess(String message) {
        DeviceConfigActivity activity = this.activity;
        // The local save and server sync run on the calling thread, before the UI task is queued.
        activity.device.setPassword(this.password);
        activity.deviceRepository.updateDevice(activity.device);
        DeviceConfigActivity.syncPasswordToServer(this.activity, this.password, this.newPassword, this.openTime, this.waitTime, this.closeTime, this.attribute);
        OperationResultRunnable task = new OperationResultRunnable(this, this.parent, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onFailure(String error) {
        PermissionTaskRunnable task = new PermissionTaskRunnable(this, error, this.parent, 21);
        this.activity.runOnUiThread(task);
    }

    @Override
    public final void onTimeout() {
        // Mode 1 shows the timeout toast and re-enables confirm.
        OperationResultRunnable task = new OperationResultRunnable(this, this.parent, 1);
        this.activity.runOnUiThread(task);
    }
}
