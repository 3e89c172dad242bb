/*
 * Runnable that asks the scan screen to add the given Bluetooth device as a lock. All three switch
 * branches make the same addLock(device) call, so the event value does not change what runs. It is
 * used as a retry action after a failed Bluetooth precheck.
 */
package app.lock.callback;

import android.bluetooth.BluetoothDevice;

import com.telrirel.bledemo.ScanActivity;

/**
 * 重试连接设备
 */
public final class ConnectDeviceTask implements Runnable {
    /**
     * Stored and switched on, but events 0, 1 and any other value all lead to the same addLock
     * call.
     */
    public final int event;          // 事件
    public final ScanActivity activity;
    public final BluetoothDevice device;

    public ConnectDeviceTask(ScanActivity activity, BluetoothDevice device, int event) {
        this.event = event;
        this.activity = activity;
        this.device = device;
    }


    @Override
    public final void run() {
        switch (event) {
            case 0: {
                int s = ScanActivity.DEFAULT_VALUE;
                activity.addLock(device);
                break;
            }
            case 1: {
                int s = ScanActivity.DEFAULT_VALUE;
                activity.addLock(device);
                break;
            }
            default: {
                int s = ScanActivity.DEFAULT_VALUE;
                activity.addLock(device);
                break;
            }
        }
    }
}
