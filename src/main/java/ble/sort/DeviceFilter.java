/*
 * Predicate over BluetoothDevice objects whose test is chosen by a mode fixed at construction:
 * mode 0 accepts devices with sort order 0, and any other mode accepts devices whose name,
 * uppercased, contains "ADAPTER".
 */
package ble.sort;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.function.Predicate;

public final class DeviceFilter implements Predicate {
    public final int mode;

    public DeviceFilter(int i) {
        this.mode = i;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.mode;
        // The cast is unchecked, so any argument that is not a BluetoothDevice throws
        // ClassCastException.
        BluetoothDevice bluetoothDevice = (BluetoothDevice) obj;
        boolean z = false;
        switch (i) {
            case 0:
                if (bluetoothDevice.getSortOrder() == 0) {
                    z = true;
                }
                return z;
            default:
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().toUpperCase().contains("ADAPTER")) {
                    z = true;
                }
                return z;
        }
    }
}
