/*
 * Runnable that disconnects the BLE link only when the device held in the connection state has the
 * same address as the target. A task queued for one lock therefore cannot drop a connection since
 * made to another. Any exception is logged rather than thrown.
 */
package app.unlock;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.bluetooth.BleConnectionState;
import app.lock.callback.DeviceOperation;

/**
 * BLE 断开连接任务：当前连接的设备就是目标设备时断开连接。
 */
public final class BleDisconnectTask implements Runnable {

    /** 功能选择器（各分支执行相同逻辑）。 */
    public final int action;

    public final BleConnectionState state;
    public final String address;
    public final DeviceOperation bleConnection;

    public BleDisconnectTask(BleConnectionState state, String address,
                      DeviceOperation bleConnection, int action) {
        this.action = action;
        this.state = state;
        this.address = address;
        this.bleConnection = bleConnection;
    }

    @Override
    public final void run() {
        // Every action value, including unknown ones, runs the same branch.
        switch (action) {
            case 0:
            case 1:
            default:
                try {
                    String targetMac = address;
                    BluetoothDevice device = state.device;
                    if (device != null && targetMac != null) {
                        String currentMac = device.getAddress();
                        // This is an exact, case-sensitive string match; a null current or target
                        // address skips the disconnect.
                        if (currentMac != null && currentMac.equals(targetMac)) {
                            // 当前连接的设备就是目标设备，断开连接
                            bleConnection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    Log.e("HybridUnlockManager", "断开蓝牙连接失败", e);
                }
        }
    }
}
