/*
 * Delayed checks on the provisioner's response phase, selected by mode. Mode 0 reads the notify
 * characteristic when no notification has set notified, so a missed reply can still reach
 * handleResponse through onCharacteristicRead. Mode 1 is the response deadline. In state 4 it does
 * not fail but schedules mode 2 after another 35 seconds. Mode 2 reports an error unless state has
 * reached 5 by then.
 */
package ble.provisioning;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

public final class ProvisionTimeoutTask implements Runnable {
    public final int mode;
    public final BleProvisioner provisioner;

    public ProvisionTimeoutTask(BleProvisioner provisioner, int mode) {
        this.mode = mode;
        this.provisioner = provisioner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Fallback: read the notify characteristic if no notification has arrived
                BleProvisioner provisioner = this.provisioner;
                // Every lookup is null-checked and any exception is only logged, so the fallback
                // quietly does nothing when the connection, service or characteristic is gone.
                if (!provisioner.notified) {
                    try {
                        BluetoothGatt gatt = provisioner.gatt;
                        if (gatt != null) {
                            BluetoothGattService service = gatt.getService(BleProvisioner.SERVICE_UUID);
                            if (service != null) {
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleProvisioner.NOTIFY_UUID);
                                if (characteristic != null) {
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        provisioner.gatt.readCharacteristic(characteristic);
                                    } else {
                                        provisioner.gatt.readCharacteristic(characteristic);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("BleProvisioning", "兜底读取异常", e);
                    }
                }
                break;
            case 1:
                // Device response timeout; in state 4 keep waiting for the Wi-Fi connection instead
                BleProvisioner provisioner2 = this.provisioner;
                // Cases: notified with state 3 does nothing. Any state 4, notified or not,
                // schedules mode 2. Not notified in any other state reports a response timeout.
                if (provisioner2.notified && provisioner2.state != 4) {
                    break;
                }
                if (provisioner2.state == 4) {
                    provisioner2.handler.postDelayed(new ProvisionTimeoutTask(provisioner2, 2), 35000L);
                } else {
                    provisioner2.reportError("等待设备响应超时");
                }
                break;
            default:
                // Wi-Fi connection timeout
                BleProvisioner provisioner3 = this.provisioner;
                if (provisioner3.state != 5) {
                    provisioner3.reportError("WiFi连接超时（超过65秒）");
                }
                break;
        }
    }
}
