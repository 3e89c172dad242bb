/*
 * Sorts scanned devices from the strongest signal down, using the ScanActivity's rssiMap keyed by
 * device address. A device missing from the map gets Integer.MIN_VALUE and sorts last.
 */
package app.lock.callback;

import android.bluetooth.BluetoothDevice;

import com.telrirel.bledemo.ScanActivity;

import java.util.Comparator;

// RSSI比较器
public final class RssiComparator implements Comparator {

    public final BleCallbackRouter owner;

    public RssiComparator(BleCallbackRouter owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object a, Object b) {
        BluetoothDevice d1 = (BluetoothDevice) a;
        BluetoothDevice d2 = (BluetoothDevice) b;
        ScanActivity activity = (ScanActivity) owner.target;
        int r1 = (Integer) activity.rssiMap.getOrDefault(d1.getAddress(), Integer.MIN_VALUE);
        int r2 = (Integer) activity.rssiMap.getOrDefault(d2.getAddress(), Integer.MIN_VALUE);
        // The arguments are swapped to get descending order. For d1 at -40 and d2 at -70,
        // compare(-70, -40) is negative, so d1 comes first.
        return Integer.compare(r2, r1);
    }
}
