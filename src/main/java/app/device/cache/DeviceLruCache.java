package app.device.cache;

import android.util.LruCache;

import com.telrirel.bledemo.model.BluetoothDevice;

/**
 * BatteryCache stores entries here under the upper-cased device address.
 */
public final class DeviceLruCache extends LruCache<String, BluetoothDevice> {


    /**
     * Estimate the cache entry size of a BluetoothDevice.
     * Assigned 10KB.
     *
     * @param key   The key of the cache entry.
     * @param value The value of the cache entry.
     * @return The size of the cache entry.
     */
    @Override
    public final int sizeOf(final String key, final BluetoothDevice value) {
        // Every entry counts as 10240 against maxSize, whatever the device holds.
        return 1024 * 10;
    }

    // No action is taken when an entry is removed
    @Override
    public final void entryRemoved(boolean evicted, String key, BluetoothDevice oldValue, BluetoothDevice newValue) {

    }

    public DeviceLruCache(int maxSize) {
        super(maxSize);
    }
}
