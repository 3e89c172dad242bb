/*
 * Int key extractor that returns a BluetoothDevice's sort order; any other argument type throws
 * ClassCastException.
 */
package ble.sort;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.function.ToIntFunction;

public final class SortOrderKey implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        return ((BluetoothDevice) obj).getSortOrder();
    }
}
