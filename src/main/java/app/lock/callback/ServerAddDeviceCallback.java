/*
 * Handles the server's answer to adding a scanned lock, after the Bluetooth step in
 * BleConnectCallback. On failure it logs the step, ends the add-lock flow and posts
 * PermissionTaskRunnable with code 26, the error message and the dialog. On success it logs the
 * step and posts SaveLockResultTask with the session, device, start time and dialog, leaving the
 * flow open. Both outcomes reach the UI thread through the owner's activity.
 */
package app.lock.callback;

import android.app.AlertDialog;

import com.telrirel.bledemo.model.BluetoothDevice;

import app.activity.ActivityHolder;
import app.api.LockApiCallback;
import app.dispatch.PermissionTaskRunnable;

/**
 * 服务器添加设备回调
 */
public final class ServerAddDeviceCallback implements LockApiCallback {
    public final BleConnectCallback owner;
    public final AlertDialog dialog;
    public final BluetoothDevice device;
    public final String sessionId;
    public final long startTime;

    public ServerAddDeviceCallback(BleConnectCallback owner, String sessionId, BluetoothDevice device, long startTime, AlertDialog dialog) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.device = device;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public final void onCommand(String message) {
        ActivityHolder.getInstance().logStep(this.sessionId, "服务器API添加设备失败");
        ActivityHolder.getInstance().endFlow(this.sessionId, "添加门锁流程");
        this.owner.activity.runOnUiThread(new PermissionTaskRunnable(this, message, this.dialog, 26));
    }

    @Override
    public final void onSuccess2(Object result) {
        ActivityHolder.getInstance().logStep(this.sessionId, "服务器API添加设备成功");
        this.owner.activity.runOnUiThread(new SaveLockResultTask(this, this.sessionId, this.device, this.startTime, this.dialog));
    }
}
