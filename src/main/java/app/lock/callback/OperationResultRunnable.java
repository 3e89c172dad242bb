/*
 * Completes a Bluetooth password change on the UI thread. Mode 0, posted from onSuccess, shows a
 * short success toast and closes the screen. Any other mode, posted from onTimeout with 1, shows a
 * long timeout toast and re-enables confirm. Both paths first drop the Bluetooth link and detach
 * the write listener from the session.
 */
package app.lock.callback;

import app.bluetooth.BleConnectionState;

import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class OperationResultRunnable implements Runnable {
    public final PasswordOperationCallback operation;
    public final PasswordWriteCallback callback;
    public final int mode;

    public OperationResultRunnable(PasswordOperationCallback operation, PasswordWriteCallback callback, int mode) {
        this.mode = mode;
        this.operation = operation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PasswordWriteCallback callback = this.callback;
        PasswordOperationCallback operation = this.operation;
        switch (this.mode) {
            case 0:
                DeviceConfigActivity activity = operation.activity;
                // Skips all UI work when the activity is already finishing or destroyed, so no
                // toast is shown on a dead screen.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, "本地蓝牙修改密码成功", 0).show();
                    // Cleanup errors are ignored so that finish is still reached.
                    try {
                        DeviceOperation operator = activity.bleController;
                        if (operator != null) {
                            operator.disconnect();
                        }
                        BleConnectionState session = activity.bleSession;
                        if (session != null) {
                            session.removeListener(callback);
                        }
                    } catch (Exception ignored) {
                    }
                    activity.finish();
                }
                break;
            default:
                DeviceConfigActivity activity2 = operation.activity;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    // Toast duration 1 is LENGTH_LONG, against LENGTH_SHORT (0) on the success
                    // path.
                    Toast.makeText(activity2, "本地蓝牙修改密码超时，请重试", 1).show();
                    try {
                        DeviceOperation operator = activity2.bleController;
                        if (operator != null) {
                            operator.disconnect();
                        }
                        BleConnectionState session = activity2.bleSession;
                        if (session != null) {
                            session.removeListener(callback);
                        }
                    } catch (Exception ignored) {
                    }
                    int i = DeviceConfigActivity.DEFAULT_STATE;
                    // The screen stays open here, so the user can retry.
                    activity2.setConfirmEnabled(true);
                }
                break;
        }
    }
}
