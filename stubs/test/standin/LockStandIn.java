package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth LE door lock (a device, not rebuilt here), run through Robolectric's
 * Bluetooth shadows. It advertises its name and battery level to the phone's running scans, and
 * answers writes on the Nordic UART service (write 6e400002, notify 6e400003): each command is an
 * opcode and the 8-byte key(s) of a PIN (the first 8 bytes after MD5 byte 3); it compares the key
 * with its own password, opens on the right one, and notifies "OK:battery" or "ERROR". Set
 * password (02) is taken while it has none, or when the first key is its own; change password (03)
 * needs the current key. Out of range, it neither advertises nor connects.
 */
public final class LockStandIn {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    /** The key the lock opens with (of its PIN); null until one is set. */
    public byte[] key;
    public int battery;
    public int rssi = -60;
    public boolean inRange = true;
    /** How often it opened. */
    public int opened;
    /** Each command written to it, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    public LockStandIn(String mac, String name, String password, int battery) {
        this.name = name;
        this.key = password != null ? keyOf(password) : null;
        this.battery = battery;
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** A phone with Bluetooth LE, switched on, with the permissions that scanning and connecting need. */
    public static void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** One advertisement (flags, complete name, manufacturer data 0xFFFF + battery) to each running scan. */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (!inRange || scanner == null) {
            return;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.writeBytes(new byte[] {2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09});
        record.writeBytes(nameBytes);
        record.writeBytes(new byte[] {4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) battery});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The phone opened a GATT client to this lock: offer the service, then report the link up. */
    private void connected(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The reply to one command: its effect on the lock, then the text it notifies. */
    String answer(byte[] command) {
        commands.add(command);
        byte[] first = command.length >= 9 ? Arrays.copyOfRange(command, 1, 9) : null;
        byte[] second = command.length >= 17 ? Arrays.copyOfRange(command, 9, 17) : null;
        boolean own = key != null && Arrays.equals(key, first);
        if (command[0] == 0x01 && own) {
            opened++;
        } else if (command[0] == 0x02 && Arrays.equals(first, second) && (key == null || own)
                || command[0] == 0x03 && second != null && own) {
            key = second;
        } else {
            return "ERROR";
        }
        return "OK:" + battery;
    }

    /** True when the lock opens with this PIN. */
    public boolean opensWith(String pin) {
        return Arrays.equals(key, keyOf(pin));
    }

    private static byte[] keyOf(String pin) {
        try {
            return Arrays.copyOfRange(MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8)), 4, 12);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the app's GATT events on, and answers its writes on the write characteristic. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // As on a phone, the MTU answer comes after the connect callback has returned.
            post(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (!WRITE.equals(characteristic.getUuid()) || characteristic.getValue() == null || characteristic.getValue().length == 0) {
                return;
            }
            byte[] reply = answer(characteristic.getValue().clone()).getBytes(StandardCharsets.US_ASCII);
            BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            // As the framework does: the value is set on the characteristic, then the callback runs.
            post(() -> {
                notify.setValue(reply);
                app.onCharacteristicChanged(gatt, notify, reply);
            });
        }
    }
}
