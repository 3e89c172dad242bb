/*
 * Callbacks fired to listeners for scan results, connection changes, readiness, incoming
 * notification data and errors.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceListener {
    void onConnected(BluetoothDevice bluetoothDevice);

    void onDataReceived(byte[] bArr);

    void onDisconnected(BluetoothDevice bluetoothDevice);

    void onError(String str);

    void onReady();

    void onScanResult(BluetoothDevice bluetoothDevice, int i, byte[] bArr);
}
