/*
 * Delayed GATT step with three mode values, each posted on the provisioner's handler by
 * ProvisionGattCallback. Mode 0 is the MTU watchdog: if onMtuChanged has not cancelled it within
 * 10 seconds, it starts service discovery anyway. Mode 1 runs 500 ms after a successful CCCD
 * write. Mode 2 runs 500 ms after discovery found no CCCD. Modes 1 and 2 both hand the write
 * characteristic to sendCommand and then call awaitResponse.
 */
package ble.provisioning;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public final class GattTimeoutTask implements Runnable {
    public final BluetoothGatt gatt;
    public final int mode;
    public final ProvisionGattCallback callback;

    public GattTimeoutTask(ProvisionGattCallback callback, BluetoothGatt gatt, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // MTU callback timeout: discover services anyway
                BluetoothGatt gatt = this.gatt;
                BleProvisioner provisioner = this.callback.provisioner;
                // Only acts while still in state 2, i.e. connected and waiting for MTU;
                // onMtuChanged removes this timeout, since it starts discovery itself.
                if (provisioner.state == 2) {
                    Log.w("BleProvisioning", "MTU回调超时，直接发现服务");
                    provisioner.reportStatus("MTU回调超时，直接发现服务...");
                    // A discovery exception here is only logged and not passed to reportError.
                    try {
                        gatt.discoverServices();
                        break;
                    } catch (Exception e) {
                        Log.e("BleProvisioning", "超时后发现服务异常", e);
                    }
                }
                break;
            case 1:
                // After the CCCD write: send the data
                ProvisionGattCallback callback = this.callback;
                UUID serviceUuid = BleProvisioner.SERVICE_UUID;
                BluetoothGatt gatt2 = this.gatt;
                // The service is looked up again instead of being carried over from discovery,
                // because the connection may have changed during the 500 ms delay. A missing
                // service or write characteristic ends the flow through reportError before
                // anything is sent.
                BluetoothGattService service = gatt2.getService(serviceUuid);
                BleProvisioner provisioner2 = callback.provisioner;
                if (service == null) {
                    Log.e("BleProvisioning", "延迟后服务丢失！");
                    provisioner2.reportError("服务丢失");
                    break;
                } else {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleProvisioner.WRITE_UUID);
                    if (characteristic == null) {
                        Log.e("BleProvisioning", "延迟后写特征丢失！");
                        provisioner2.reportError("写特征丢失");
                        break;
                    } else {
                        BleProvisioner.sendCommand(provisioner2, gatt2, characteristic);
                        provisioner2.awaitResponse();
                        break;
                    }
                }
            default:
                // No CCCD found: send the data after the delay
                ProvisionGattCallback callback2 = this.callback;
                UUID serviceUuid2 = BleProvisioner.SERVICE_UUID;
                BluetoothGatt gatt3 = this.gatt;
                // Only the service is null-checked on this path, and the characteristic is passed
                // to sendCommand exactly as getCharacteristic returned it.
                BluetoothGattService service3 = gatt3.getService(serviceUuid2);
                BleProvisioner provisioner3 = callback2.provisioner;
                if (service3 == null) {
                    provisioner3.reportError("服务丢失");
                    break;
                } else {
                    BleProvisioner.sendCommand(provisioner3, gatt3, service3.getCharacteristic(BleProvisioner.WRITE_UUID));
                    provisioner3.awaitResponse();
                    break;
                }
        }
    }
}
