package ble.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bluetooth.GattWriteHelper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Gives a gateway its Wi-Fi settings over Bluetooth. The payload is a UTF-8 JSON object
 * {"ssid", "password", and "secret" (the unlock-token secret from the admin settings) when one is
 * stored}, written in chunks of MTU - 3 bytes with acknowledged writes. The gateway answers by
 * notification with text: "OK" when it has the settings and tries Wi-Fi, "CONNECTED" once it is
 * online, "ERROR..." when it fails.
 * States: 0 idle, 1 disconnected, 2 connected, 3 sent, 4 waiting for Wi-Fi, 5 done.
 */
public final class BleProvisioner {
    private static final String TAG = "BleProvisioning";

    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler chunkHandler = new Handler(Looper.getMainLooper());
    public int state = 0;
    public ProvisionListener listener;
    public int mtu = 23;
    public byte[] payload;
    public byte[] currentChunk;
    public int bytesWritten;
    public int retryCount;
    public boolean notified;
    public BluetoothGatt gatt;

    public BleProvisioner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void provision(String address, String ssid, String password, ProvisionListener listener) {
        close();
        this.listener = listener;
        state = 0;
        mtu = 23;
        bytesWritten = 0;
        retryCount = 0;
        notified = false;
        try {
            JSONObject json = new JSONObject();
            json.put("ssid", ssid);
            json.put("password", password != null ? password : "");
            String secret = context.getSharedPreferences("admin_config", 0).getString("unlock_token_secret_hex", null);
            if (secret != null && !secret.isEmpty()) {
                json.put("secret", secret);
            }
            payload = json.toString().getBytes(StandardCharsets.UTF_8);
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) {
                reportError("蓝牙不可用，请打开蓝牙后重试");
                return;
            }
            reportStatus("正在连接设备 " + address + "...");
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, new ProvisionGattCallback(this));
        } catch (Exception e) {
            Log.e(TAG, "启动配网失败", e);
            reportError("启动配网失败: " + e.getMessage());
        }
    }

    public static void sendCommand(BleProvisioner provisioner, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        provisioner.gatt = gatt;
        provisioner.bytesWritten = 0;
        provisioner.retryCount = 0;
        provisioner.state = 3;
        provisioner.reportStatus("发送WiFi信息 (" + provisioner.payload.length + "字节)...");
        provisioner.writeFirstChunk(gatt, characteristic);
    }

    /**
     * Writes the chunk that starts at bytesWritten.
     */
    public void writeFirstChunk(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int end = Math.min(payload.length, bytesWritten + mtu - 3);
        retryCount = 0;
        writeChunk(gatt, characteristic, Arrays.copyOfRange(payload, bytesWritten, end));
    }

    public void writeChunk(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] chunk) {
        currentChunk = chunk;
        if (!writeCharacteristic(gatt, characteristic, chunk)) {
            reportError("写入失败");
        }
    }

    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                return GattWriteHelper.writeCharacteristicDefault(gatt, characteristic, data) == BluetoothGatt.GATT_SUCCESS;
            }
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(data);
            return gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            Log.e(TAG, "写入特征异常", e);
            return false;
        }
    }

    /**
     * Reads the notify characteristic after 3 s if nothing was notified, and times out after 30 s.
     */
    public void awaitResponse() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ProvisionTimeoutTask(this, 0), 3000L);
        handler.postDelayed(new ProvisionTimeoutTask(this, 1), 30000L);
    }

    public static void handleResponse(BleProvisioner provisioner, String text) {
        String reply = text.trim();
        String upper = reply.toUpperCase();
        provisioner.reportStatus("设备响应: " + reply);
        if (upper.startsWith("CONNECTED")) {
            ProvisionListener listener = provisioner.listener;
            provisioner.close();
            provisioner.state = 5;
            if (listener != null) {
                listener.onComplete();
            }
        } else if (upper.startsWith("OK")) {
            provisioner.state = 4;
            provisioner.reportStatus("设备已收到WiFi信息，正在连接WiFi...");
        } else if (upper.startsWith("ERROR")) {
            provisioner.reportError(reply);
        }
    }

    public void reportStatus(String status) {
        Log.d(TAG, status);
        ProvisionListener listener = this.listener;
        if (listener != null) {
            listener.showStatus(status);
        }
    }

    /**
     * Ends the attempt: the listener hears of the first error only.
     */
    public void reportError(String error) {
        Log.e(TAG, error);
        ProvisionListener listener = this.listener;
        close();
        if (listener != null) {
            listener.onCommand(error);
        }
    }

    public void close() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        chunkHandler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                Log.e(TAG, "关闭连接异常", e);
            }
            gatt = null;
        }
    }
}
