/*
 * Static wrappers for newer platform calls: characteristic writes that pass the value directly and
 * return a status code, and registering a back-navigation callback.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class GattWriteHelper {
    public static int writeCharacteristicDefault(BluetoothGatt gatt, BluetoothGattCharacteristic char2, byte[] value) {
        // Write type 2 is WRITE_TYPE_DEFAULT, which waits for the peripheral's response.
        return gatt.writeCharacteristic(char2, value, 2);
    }

    public static int writeCharacteristicNoResponse(BluetoothGatt gatt, BluetoothGattCharacteristic char2, byte[] value) {
        // Write type 1 is WRITE_TYPE_NO_RESPONSE.
        return gatt.writeCharacteristic(char2, value, 1);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // PRIORITY_DEFAULT is the platform's default back-callback priority.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
