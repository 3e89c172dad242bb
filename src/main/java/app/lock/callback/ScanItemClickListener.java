/*
 * Click listener for a scanned Bluetooth device row that forwards the device to the adapter's
 * listener. Types 0 and 1 forward quietly, and any other type also logs a warning when the
 * listener or device is missing.
 */
package app.lock.callback;

import app.lock.LockPermissionAdapter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;

public final class ScanItemClickListener implements View.OnClickListener {
        public final int type;
        public final LockPermissionAdapter adapter;
        public final BluetoothDevice device;

        public ScanItemClickListener(LockPermissionAdapter adapter, BluetoothDevice device, int type) {
            this.type = type;
            this.adapter = adapter;
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            BluetoothDevice device;
            ScanResultHandler listener;
            switch (this.type) {
                case 0:
                case 1:
                    LockPermissionAdapter li = this.adapter;
                    // The listener is read from the adapter at click time, so one set after
                    // binding is used; it must be a ScanResultHandler or the cast throws.
                    listener = (ScanResultHandler) li.listener;
                    device = this.device;
                    // A null listener or device makes the click do nothing.
                    if (listener != null && device != null) {
                        listener.onDeviceClicked(device);
                        break;
                    }
                    break;
                default:
                    device = this.device;
                    if (device != null) {
                        // the address is read but not used
                        device.getAddress();
                    }
                    listener = (ScanResultHandler) this.adapter.listener;
                    if (listener != null && device != null) {
                        listener.onDeviceClicked(device);
                        break;
                    }
                    // The warning prints both values, so the log shows which one was null.
                    Log.w("ScanAdapter", "listener为null或设备为null: listener=" + listener + ", r=" + device);
                    break;
            }
        }
    }
