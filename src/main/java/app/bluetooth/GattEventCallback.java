/*
 * Handles GATT events for one BleConnectionState and drives the connection setup. On connect it
 * stores the gatt, raises connection priority and requests a 100-byte MTU. After that,
 * onMtuChanged starts service discovery, or a delayed ServiceDiscoveryTask does so if the request
 * fails. Discovery looks up one fixed service with write and notify characteristics and enables
 * notifications by writing the CCCD, counting that write in pendingWrites. onDescriptorWrite
 * counts it down and fires onReady once, and most setup failures also fall back to onReady.
 * Notifications reach listeners as onDataReceived, and a disconnect closes the gatt and clears the
 * per-connection state.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import app.util.LogUtil;

import java.util.Iterator;
import java.util.UUID;

public final class GattEventCallback extends BluetoothGattCallback {
    /**
     * Holds the gatt, device, characteristics, ready flag, pendingWrites counter, handler and
     * listener list that every handler here reads and updates.
     */
    public final BleConnectionState manager;

    public GattEventCallback(BleConnectionState bleConnectionState) {
        this.manager = bleConnectionState;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
        // From API 33 the value-carrying callback below delivers the data instead.
        if (Build.VERSION.SDK_INT >= 33) {
            return;
        }
        // Only notifications from the characteristic captured in onServicesDiscovered are
        // forwarded; getValue reads the value stored on that characteristic object.
        if (bluetoothGattCharacteristic != null && bluetoothGattCharacteristic.equals(this.manager.notifyCharacteristic)) {
            byte[] value = bluetoothGattCharacteristic.getValue();
            Iterator it = this.manager.listeners.iterator();
            while (it.hasNext()) {
                ((BleDeviceListener) it.next()).onDataReceived(value);
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int i, int newState) {
        super.onConnectionStateChange(bluetoothGatt, i, newState);
        // Without a gatt there is no device or connection to record, so the event is dropped.
        if (bluetoothGatt == null) {
            Log.e("BluetoothManager", "Gatt对象为空");
            return;
        }
        try {
            bluetoothGatt.getDevice().getAddress();
        } catch (Exception unused) {
        }
        BleConnectionState bleConnectionState = this.manager;
        // newState 2 is STATE_CONNECTED and 0 is STATE_DISCONNECTED; connecting and disconnecting
        // transitions fall through both branches and are ignored.
        if (newState == 2) {
            String address = bluetoothGatt.getDevice().getAddress();
            bleConnectionState.gatt = bluetoothGatt;
            bleConnectionState.device = bluetoothGatt.getDevice();
            try {
                // Priority 1 is CONNECTION_PRIORITY_HIGH; a failure is only logged and setup
                // continues.
                bleConnectionState.gatt.requestConnectionPriority(1);
            } catch (Exception e) {
                LogUtil.logError(e, "【蓝牙连接】请求连接优先级异常: device=", address, "BluetoothManager");
            }
            try {
                // A true return means onMtuChanged will arrive and start discovery; after a false
                // return or an exception nothing else would, so a ServiceDiscoveryTask is posted
                // 300 ms later, with mode 0 for the false return and 1 for the exception.
                if (!bleConnectionState.gatt.requestMtu(100)) {
                    Log.w("BluetoothManager", "【MTU协商】MTU请求失败，300ms后fallback到服务发现: device=" + address);
                    bleConnectionState.handler.postDelayed(new ServiceDiscoveryTask(this, address, 0), 300L);
                }
            } catch (Exception e2) {
                LogUtil.logError(e2, "【MTU协商】请求MTU异常: device=", address, "BluetoothManager");
                bleConnectionState.handler.postDelayed(new ServiceDiscoveryTask(this, address, 1), 300L);
            }
            // Listeners hear onConnected as soon as the MTU request is issued, before services are
            // known, so writes must wait for onReady.
            Iterator it = bleConnectionState.listeners.iterator();
            while (it.hasNext()) {
                ((BleDeviceListener) it.next()).onConnected(bluetoothGatt.getDevice());
            }
            return;
        }
        if (newState == 0) {
            bluetoothGatt.getDevice().getAddress();
            // Listeners are told first, while the gatt and characteristics are still set;
            // everything is cleared afterwards.
            Iterator it2 = bleConnectionState.listeners.iterator();
            while (it2.hasNext()) {
                ((BleDeviceListener) it2.next()).onDisconnected(bluetoothGatt.getDevice());
            }
            // The reference is cleared after closing, so the next connection works on a new gatt
            // object.
            BluetoothGatt bluetoothGatt2 = bleConnectionState.gatt;
            if (bluetoothGatt2 != null) {
                try {
                    bluetoothGatt2.close();
                } catch (Exception e3) {
                    Log.e("BluetoothManager", "关闭Gatt失败", e3);
                }
                bleConnectionState.gatt = null;
            }
            // Resetting ready and pendingWrites lets the next connection's setup fire onReady
            // again.
            bleConnectionState.writeCharacteristic = null;
            bleConnectionState.notifyCharacteristic = null;
            bleConnectionState.device = null;
            bleConnectionState.ready = false;
            bleConnectionState.pendingWrites = 0;
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int i) {
        super.onDescriptorWrite(gatt, descriptor, i);
        BleConnectionState bleConnectionState = this.manager;
        try {
            String address = gatt != null ? gatt.getDevice().getAddress() : "unknown";
            String uuid = descriptor != null ? descriptor.getUuid().toString() : "null";
            // The count is floored at zero, so an extra callback cannot drive it negative.
            int i2 = bleConnectionState.pendingWrites;
            if (i2 > 0) {
                bleConnectionState.pendingWrites = i2 - 1;
            }
            // A failed descriptor write is only logged; it still counts down and can still make
            // the connection ready.
            if (i != 0) {
                Log.e("BluetoothManager", "【CCCD写入】描述符写入失败，状态码: " + i + ", uuid=" + uuid + ", device=" + address);
            }
            // The ready flag keeps onReady to one call per setup; for example, one queued CCCD
            // write gives pendingWrites 1, this callback takes it to 0 and fires onReady.
            if (bleConnectionState.pendingWrites == 0 && !bleConnectionState.ready) {
                bleConnectionState.ready = true;
                Iterator it = bleConnectionState.listeners.iterator();
                while (it.hasNext()) {
                    ((BleDeviceListener) it.next()).onReady();
                }
            }
        } catch (Exception e) {
            Log.e("BluetoothManager", "【CCCD写入】Descriptor write callback error", e);
            // Even on an exception the connection is marked ready, so listeners are not left
            // waiting.
            if (!bleConnectionState.ready) {
                bleConnectionState.ready = true;
                Iterator it2 = bleConnectionState.listeners.iterator();
                while (it2.hasNext()) {
                    ((BleDeviceListener) it2.next()).onReady();
                }
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onMtuChanged(BluetoothGatt bluetoothGatt, int i, int i2) {
        super.onMtuChanged(bluetoothGatt, i, i2);
        // The negotiated MTU and status are not used; this callback only serves as the signal to
        // begin discovery.
        String address = bluetoothGatt != null ? bluetoothGatt.getDevice().getAddress() : "unknown";
        // Discovery runs on the stored gatt, not the parameter, so nothing happens if a disconnect
        // already cleared it.
        BluetoothGatt bluetoothGatt2 = this.manager.gatt;
        if (bluetoothGatt2 != null && !bluetoothGatt2.discoverServices()) {
            Log.e("BluetoothManager", "【服务发现】发现服务请求失败: device=" + address);
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (gatt == null) {
            Log.e("BluetoothManager", "Gatt对象为空");
            return;
        }
        String address = gatt.getDevice().getAddress();
        BleConnectionState bleConnectionState = this.manager;
        // Status 0 is GATT_SUCCESS.
        if (status == 0) {
            BluetoothGattService service = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
            if (service != null) {
                bleConnectionState.writeCharacteristic = service.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                bleConnectionState.notifyCharacteristic = characteristic;
                boolean written = false;
                // Readiness and the write counter are reset because each discovery starts a fresh
                // notification setup.
                bleConnectionState.ready = false;
                bleConnectionState.pendingWrites = 0;
                if (characteristic != null) {
                    // setCharacteristicNotification only enables local delivery; the peripheral is
                    // told through the CCCD write below. A false return is logged and setup
                    // continues.
                    if (!gatt.setCharacteristicNotification(characteristic, true)) {
                        Log.e("BluetoothManager", "【CCCD写入】启用通知失败: device=" + address);
                    }
                    try {
                        // enable notifications through the CCCD descriptor
                        BluetoothGattDescriptor descriptor = bleConnectionState.notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            // From API 33 writeDescriptor takes the value and returns a status
                            // code where 0 is success; older versions need the value set on the
                            // descriptor first and return a boolean.
                            if (Build.VERSION.SDK_INT >= 33) {
                                if (gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0) {
                                    written = true;
                                }
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                written = gatt.writeDescriptor(descriptor);
                            }
                            // If the write was not queued, no onDescriptorWrite will follow, so
                            // readiness is declared here; otherwise pendingWrites becomes 1 and
                            // onDescriptorWrite fires onReady.
                            if (!written) {
                                Log.e("BluetoothManager", "【CCCD写入】写入CCCD失败，fallback为就绪: device=" + address);
                                bleConnectionState.ready = true;
                                Iterator it = bleConnectionState.listeners.iterator();
                                while (it.hasNext()) {
                                    ((BleDeviceListener) it.next()).onReady();
                                }
                            } else {
                                bleConnectionState.pendingWrites++;
                            }
                        } else {
                            // Without a CCCD there is no write to wait for, so the connection is
                            // marked ready at once.
                            Log.w("BluetoothManager", "【CCCD写入】CCCD descriptor未找到，直接视为就绪: device=" + address);
                            bleConnectionState.ready = true;
                            Iterator it = bleConnectionState.listeners.iterator();
                            while (it.hasNext()) {
                                ((BleDeviceListener) it.next()).onReady();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.logError(e, "【CCCD写入】启用通知写入CCCD异常: device=", address, "BluetoothManager");
                        bleConnectionState.ready = true;
                        Iterator it = bleConnectionState.listeners.iterator();
                        while (it.hasNext()) {
                            ((BleDeviceListener) it.next()).onReady();
                        }
                    }
                }
                // Covers a service lacking the notify characteristic; readiness does not depend on
                // whether the write characteristic was found.
                if (bleConnectionState.notifyCharacteristic == null) {
                    LogUtil.log("【服务发现】通知特征为空，直接视为就绪: device=", address, "BluetoothManager");
                    bleConnectionState.ready = true;
                    Iterator it = bleConnectionState.listeners.iterator();
                    while (it.hasNext()) {
                        ((BleDeviceListener) it.next()).onReady();
                    }
                }
            } else {
                // A missing service, like a failed discovery below, reports onError without
                // calling onReady or setting ready.
                Log.e("BluetoothManager", "【服务发现】未找到指定服务UUID: 6e400001-b5a3-f393-e0a9-e50e24dcca9e, device=" + address);
                Iterator it = bleConnectionState.listeners.iterator();
                while (it.hasNext()) {
                    ((BleDeviceListener) it.next()).onError("未找到指定服务");
                }
            }
        } else {
            Log.e("BluetoothManager", "【服务发现】服务发现失败，状态码: " + status + ", device=" + address);
            Iterator it = bleConnectionState.listeners.iterator();
            while (it.hasNext()) {
                ((BleDeviceListener) it.next()).onError("服务发现失败，状态码: " + status);
            }
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] bArr) {
        super.onCharacteristicChanged(gatt, bluetoothGattCharacteristic, bArr);
        String address = gatt != null ? gatt.getDevice().getAddress() : "unknown";
        // On API 33 and later the value arrives as a parameter instead of being read from the
        // characteristic; notifications from any other characteristic are logged and dropped.
        if (bluetoothGattCharacteristic == null || !bluetoothGattCharacteristic.equals(this.manager.notifyCharacteristic)) {
            LogUtil.log("【设备响应】收到通知但特征不匹配: device=", address, "BluetoothManager");
            return;
        }
        Iterator it = this.manager.listeners.iterator();
        while (it.hasNext()) {
            ((BleDeviceListener) it.next()).onDataReceived(bArr);
        }
    }
}
