/*
 * Runnable posted by GattEventCallback 300 ms after a connection whose MTU request returned false
 * or threw, so that service discovery still starts.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public final class ServiceDiscoveryTask implements Runnable {
    public final String address;
    public final int mode;
    public final GattEventCallback owner;

    public ServiceDiscoveryTask(GattEventCallback gattEventCallback, String str, int i) {
        this.mode = i;
        this.owner = gattEventCallback;
        this.address = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both modes act the same; mode only records which MTU failure scheduled the task, 0 for a
        // false return and 1 for an exception.
        switch (this.mode) {
            case 0:
                // The gatt is read when the task runs, so after a disconnect within the delay it
                // is null and nothing happens.
                BluetoothGatt bluetoothGatt = this.owner.manager.gatt;
                if (bluetoothGatt != null && !bluetoothGatt.discoverServices()) {
                    Log.e("BluetoothManager", "【服务发现】发现服务请求失败: device=" + this.address);
                    return;
                }
                return;
            default:
                BluetoothGatt bluetoothGatt2 = this.owner.manager.gatt;
                if (bluetoothGatt2 != null && !bluetoothGatt2.discoverServices()) {
                    Log.e("BluetoothManager", "【服务发现】发现服务请求失败: device=" + this.address);
                    return;
                }
                return;
        }
    }
}
