/*
 * Bluetooth session listener that sends a lock password change once the link reports ready. The
 * single-element arrays are shared with the caller: finished[0] stops onReady and onError from
 * acting twice, and the other arrays supply their values at that moment. onReady installs a
 * PasswordOperationCallback on the controller, arms its timeout and either sends the encoded
 * command or leaves it pending. onError hands off to a UI task instead.
 */
package app.lock.callback;

import app.bluetooth.BleConnectionState;
import app.bluetooth.BleDeviceListener;
import app.ble.BleLogger;
import app.ble.LockCodec;
import app.lock.DispatchRunnable;
import app.lock.UiTaskRunnable;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class PasswordWriteCallback implements BleDeviceListener {
    public final DeviceConfigActivity activity;
    public final boolean[] finished;
    public final Runnable[] timeouts;
    public final Handler handler;
    public final String[] newPasswords;
    public final String[] oldPasswords;
    public final int[] openTimes;
    public final int[] waitTimes;
    public final int[] closeTimes;
    public final int[] attributes;

    public PasswordWriteCallback(DeviceConfigActivity activity, boolean[] finished, Runnable[] timeouts, Handler handler, String[] newPasswords, String[] oldPasswords, int[] openTimes, int[] waitTimes, int[] closeTimes, int[] attributes) {
        this.activity = activity;
        this.finished = finished;
        this.timeouts = timeouts;
        this.handler = handler;
        this.newPasswords = newPasswords;
        this.oldPasswords = oldPasswords;
        this.openTimes = openTimes;
        this.waitTimes = waitTimes;
        this.closeTimes = closeTimes;
        this.attributes = attributes;
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {}

    @Override
    public void onReady() {
        // A null session returns without setting finished, so a later onReady can still act.
        if (!this.finished[0]) {
            DeviceConfigActivity activity2 = this.activity;
            if (activity2.bleSession != null) {
                // Removes the earlier pending timeout before the write starts.
                if (this.timeouts[0] != null) {
                    this.handler.removeCallbacks(this.timeouts[0]);
                }
                String str = this.newPasswords[0];
                String str2 = this.oldPasswords[0];
                int i = this.openTimes[0];
                int i2 = this.waitTimes[0];
                int i3 = this.closeTimes[0];
                int i4 = this.attributes[0];
                DeviceOperation device_operator = activity2.bleController;
                com.telrirel.bledemo.model.BluetoothDevice device = activity2.device;
                if (device_operator != null && device != null) {
                    // Installed as the controller's callback before sending, so the timeout and
                    // any result reach it.
                    PasswordOperationCallback passwordOperationCallback = new PasswordOperationCallback(activity2, str, str2, i, i2, i3, i4, this);
                    device_operator.callback = passwordOperationCallback;
                    try {
                        // An empty or null new password fails at once without arming a timeout.
                        if (str != null && !str.isEmpty()) {
                            // Any earlier operation timeout is cancelled, so only the new 13000 ms
                            // one stays armed.
                            device_operator.cancelTimeout();
                            // Arms a 13000 ms operation timeout; OperationTimeoutRunnable mode 5 hands control
                            // to the callback's onTimeout.
                            OperationTimeoutRunnable timeoutTask = new OperationTimeoutRunnable(device_operator, 5);
                            device_operator.timeoutTask = timeoutTask;
                            device_operator.handler.postDelayed(timeoutTask, 13000);
                            // The command is built from the password currently stored on the
                            // device record and the new one.
                            byte[] CurrentSystemTime = LockCodec.changePassword(device.getPassword(), str);
                            if (CurrentSystemTime != null && CurrentSystemTime.length != 0) {
                                BleLogger.toHexString(CurrentSystemTime);
                                // Kept as pendingCommand while the link is not usable; it is
                                // cleared and sent right away only when gatt is present and the
                                // connection is ready.
                                device_operator.pendingCommand = CurrentSystemTime;
                                if (device_operator.connection.gatt != null && device_operator.connection.ready) {
                                    device_operator.pendingCommand = null;
                                    device_operator.sendCommand(CurrentSystemTime);
                                }
                            } else {
                                // An empty encoding cancels the timeout just armed before
                                // reporting failure.
                                device_operator.cancelTimeout();
                                passwordOperationCallback.onFailure("操作失败，请稍后重试");
                            }
                        } else {
                            passwordOperationCallback.onFailure("操作失败，请检查输入后重试");
                        }
                    } catch (Exception e2) {
                        Log.e("DeviceOperator", "修改密码操作异常", e2);
                        device_operator.cancelTimeout();
                        passwordOperationCallback.onFailure("修改密码失败，请稍后重试");
                    }
                } else {
                    // Without a controller or device record, nothing is sent and a UI task takes
                    // over.
                    activity2.runOnUiThread(new UiTaskRunnable(activity2, 17, this));
                }
                // Set after every branch above, so later onReady and onError calls do nothing.
                this.finished[0] = true;
            }
        }
    }

    @Override
    public void onDataReceived(byte[] data) {}

    @Override
    public void onError(String error) {
        // An error that arrives after onReady has completed is ignored.
        if (!this.finished[0]) {
            this.finished[0] = true;
            if (this.timeouts[0] != null) {
                this.handler.removeCallbacks(this.timeouts[0]);
            }
            DispatchRunnable task = new DispatchRunnable(18, this);
            this.activity.runOnUiThread(task);
        }
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        // Detaches this listener on disconnect so it gets no further session events.
        BleConnectionState session = this.activity.bleSession;
        if (session != null) {
            session.removeListener(this);
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
    }
}
