/*
 * Records a device's checkbox state in the adapter's extra map, keyed by the device's Bluetooth
 * address, so a later true or false replaces any earlier entry for that address.
 */
package app.lock.callback;

import android.widget.CompoundButton;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.HashMap;

import app.lock.MultiTypeAdapter;

/**
 * 设备复选框监听器
 */
public final class DeviceCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final BluetoothDevice device;
    public final MultiTypeAdapter adapter;

    public DeviceCheckListener(MultiTypeAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ((HashMap) this.adapter.extra).put(this.device.getAddress(), isChecked);
    }
}
