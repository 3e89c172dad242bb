/*
 * Drives the BLE provisioning connection as a chain of GATT callbacks and keeps all progress on
 * the shared BleProvisioner. On connect it raises the connection priority and requests a larger
 * MTU, then discovers services. Discovery enables notifications on the notify characteristic. Once
 * the CCCD write completes, or after a 500 ms wait when there is no CCCD, a GattTimeoutTask sends
 * the command. Writes are tracked chunk by chunk through currentChunk, bytesWritten and payload,
 * with delayed ChunkWriteTasks for the next chunk or a retry. Notifications and fallback reads on
 * the notify characteristic both set notified and pass UTF-8 text to handleResponse.
 */
package ble.provisioning;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import app.util.LogUtil;

import java.nio.charset.StandardCharsets;

public final class ProvisionGattCallback extends BluetoothGattCallback {

    public final BleProvisioner provisioner;
    /** The pending MTU callback timeout, removed once onMtuChanged arrives. */
    public GattTimeoutTask mtuTimeout;

    public ProvisionGattCallback(BleProvisioner provisioner) {
        this.provisioner = provisioner;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        provisioner.reportStatus(LogUtil.concat("连接状态变化 status=", status, ", newState=", newState));
        // Any non-success status is reported as an error whatever newState is. Statuses 133, 147
        // and 257 each get their own user message, and every other code is embedded in a generic
        // one.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String message;
            switch (status) {
                case 133:
                    message = "蓝牙连接被拒绝，请检查设备是否正常工作，然后重新尝试配网";
                    break;
                case 147:
                    message = "蓝牙连接超时，请确保设备在附近（距离小于1米），然后重新尝试配网";
                    break;
                case 257:
                    message = "蓝牙通信失败，请重启设备后重新尝试配网";
                    break;
                default:
                    message = LogUtil.concat("蓝牙连接失败（错误码：", status, "），请重新尝试配网");
                    break;
            }
            provisioner.reportError(message);
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // State 2 is what GattTimeoutTask mode 0 checks before it starts discovery on its own.
            provisioner.state = 2;
            provisioner.reportStatus("已连接，提升优先级并请求MTU...");
            try {
                // A failed priority request is only logged, and the MTU request still goes ahead.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } catch (Exception e) {
                Log.e("BleProvisioning", "请求连接优先级异常", e);
            }
            try {
                // The value granted by the remote side arrives later in onMtuChanged, not here.
                boolean requested = gatt.requestMtu(100);
                if (requested) {
                    // The watchdog is kept in a field so onMtuChanged can cancel it. It is armed
                    // only when requestMtu returned true. On false or an exception, discovery
                    // starts immediately instead.
                    mtuTimeout = new GattTimeoutTask(this, gatt, 0);
                    provisioner.handler.postDelayed(mtuTimeout, 10000L);
                } else {
                    provisioner.reportStatus("请求MTU失败，直接发现服务...");
                    gatt.discoverServices();
                }
            } catch (Exception e) {
                Log.e("BleProvisioning", "请求MTU异常", e);
                provisioner.reportStatus("请求MTU异常，直接发现服务...");
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            provisioner.state = 1;
            Log.w("BleProvisioning", "连接断开 - status=" + status);
            // A disconnect is reported as an error only while a listener is set.
            if (provisioner.listener != null) {
                provisioner.reportError("连接断开");
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Cancelling the watchdog first stops GattTimeoutTask mode 0 from starting a second
        // discovery after this one.
        provisioner.handler.removeCallbacks(mtuTimeout);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // mtu is updated only on success. On failure the earlier value stays, and discovery
            // still proceeds below.
            provisioner.mtu = mtu;
            provisioner.reportStatus("MTU已就绪:" + mtu + "，开始发现服务...");
        } else {
            provisioner.reportStatus("MTU设置失败，继续发现服务...");
            Log.w("BleProvisioning", "MTU设置失败: status=" + status);
        }
        try {
            gatt.discoverServices();
        } catch (Exception e) {
            Log.e("BleProvisioning", "发现服务异常", e);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        provisioner.reportStatus(LogUtil.concat("服务发现回调 status=", status));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            provisioner.reportError("发现服务失败:" + status);
            return;
        }

        BluetoothGattService svc = gatt.getService(BleProvisioner.SERVICE_UUID);
        if (svc == null) {
            provisioner.reportError("未发现服务:" + BleProvisioner.SERVICE_UUID);
            return;
        }

        BluetoothGattCharacteristic notifyChar = svc.getCharacteristic(BleProvisioner.NOTIFY_UUID);
        BluetoothGattCharacteristic writeChar = svc.getCharacteristic(BleProvisioner.WRITE_UUID);

        // Both characteristics are needed, since replies come through the notify one and data goes
        // out through the write one.
        if (notifyChar == null || writeChar == null) {
            provisioner.reportError("未发现特征");
            return;
        }

        provisioner.reportStatus("开启通知...");
        // This only enables local delivery of notifications. The remote side is switched on by the
        // CCCD write below.
        gatt.setCharacteristicNotification(notifyChar, true);

        BluetoothGattDescriptor cccd = notifyChar.getDescriptor(BleProvisioner.CCCD_UUID);
        if (cccd != null) {
            provisioner.reportStatus("找到CCCD描述符，准备写入...");
            boolean ok;
            // From API 33, writeDescriptor takes the value and returns a GATT status code. Older
            // levels need setValue first and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                int result = gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = (result == BluetoothGatt.GATT_SUCCESS);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = gatt.writeDescriptor(cccd);
            }
            // On failure the flow stops here. On success it continues in onDescriptorWrite.
            if (!ok) {
                provisioner.reportError("开启通知写CCCD失败");
            } else {
                provisioner.reportStatus("CCCD写入请求已发送，等待回调...");
            }
        } else {
            provisioner.reportStatus("无CCCD，等待500ms后发送数据...");
            provisioner.handler.postDelayed(new GattTimeoutTask(this, gatt, 2), 500L);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        descriptor.getUuid();
        provisioner.reportStatus("描述符写入回调 status=" + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("BleProvisioning", "描述符写入失败: status=" + status);
            provisioner.reportError("开启通知失败:" + status);
            return;
        }
        provisioner.reportStatus("通知已开启，等待500ms后发送数据...");
        // Mode 1 re-fetches the service and write characteristic after the delay before sending.
        provisioner.handler.postDelayed(new GattTimeoutTask(this, gatt, 1), 500L);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        provisioner.reportStatus("写入回调 status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Progress example: a 200-byte payload in 100-byte chunks gives bytesWritten 100 after
            // the first success, which is below 200, so the next chunk is posted. After the second
            // success bytesWritten is 200, and the flow moves on to awaitResponse.
            if (provisioner.currentChunk != null) {
                int len = provisioner.currentChunk.length;
                provisioner.bytesWritten += len;
            }
            // A null payload counts as fully sent and goes straight to awaitResponse.
            if (provisioner.payload != null && provisioner.bytesWritten < provisioner.payload.length) {
                provisioner.reportStatus("分片发送成功 (" + provisioner.bytesWritten + "/" + provisioner.payload.length + ")，继续发送...");
                BluetoothGattService service = gatt.getService(BleProvisioner.SERVICE_UUID);
                if (service == null) {
                    provisioner.reportError("服务丢失，无法继续发送");
                    return;
                }
                BluetoothGattCharacteristic wChar = service.getCharacteristic(BleProvisioner.WRITE_UUID);
                if (wChar == null) {
                    provisioner.reportError("写特征丢失，无法继续发送");
                    return;
                }
                // The next chunk goes out 50 ms later on chunkHandler, and only after this write
                // was confirmed.
                provisioner.chunkHandler.postDelayed(new ChunkWriteTask(this, gatt, wChar, 0), 50L);
            } else {
                provisioner.reportStatus("所有WiFi信息已发送完成，等待设备响应...");
                provisioner.awaitResponse();
            }
        } else {
            // A retry needs a chunk to resend and a retryCount below 4. On the failure after the
            // fourth retry, retryCount is 4 and the write ends with reportError.
            if (provisioner.retryCount < 4 && provisioner.currentChunk != null) {
                // Exponential backoff: 150ms, 300ms, 600ms, 1200ms
                long backoff = (1L << provisioner.retryCount) * 150;
                provisioner.retryCount++;
                provisioner.reportStatus("写入失败，准备重试(" + provisioner.retryCount + "/5)...");
                BluetoothGattService service = gatt.getService(BleProvisioner.SERVICE_UUID);
                if (service == null) {
                    provisioner.reportError("服务丢失，无法重试写入");
                    return;
                }
                BluetoothGattCharacteristic wChar = service.getCharacteristic(BleProvisioner.WRITE_UUID);
                // Mode 1 resends currentChunk through writeChunk after the backoff delay.
                provisioner.chunkHandler.postDelayed(new ChunkWriteTask(this, gatt, wChar, 1), backoff);
            } else {
                provisioner.reportError("写入失败:" + status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Both overloads handle the notify characteristic the same way. This one reads the
        // characteristic's stored value, and the overload below uses the bytes passed in with the
        // callback.
        if (BleProvisioner.NOTIFY_UUID.equals(characteristic.getUuid())) {
            String text = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            provisioner.notified = true;
            BleProvisioner.handleResponse(provisioner, text);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (BleProvisioner.NOTIFY_UUID.equals(characteristic.getUuid())) {
            String text = new String(value, StandardCharsets.UTF_8);
            provisioner.notified = true;
            BleProvisioner.handleResponse(provisioner, text);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // This path serves the fallback read from ProvisionTimeoutTask. A read with a non-success
        // status is silently ignored, and notified stays unchanged.
        if (!BleProvisioner.NOTIFY_UUID.equals(characteristic.getUuid())) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String text = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            provisioner.notified = true;
            BleProvisioner.handleResponse(provisioner, text);
        }
    }
}
