package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a gateway (remote controller), which is a device and is not rebuilt here: on the MQTT
 * broker it takes the app's commands on {@code yila/device/{id}/command} (config, unlock, query, ota)
 * and answers on {@code yila/device/{id}/result} and {@code yila/device/{id}/status} from the state
 * those commands gave it: its 20 lock slots and its firmware version. Over Bluetooth (its own
 * section below) it takes its Wi-Fi settings.
 */
public final class GatewayStandIn implements AutoCloseable {
    private static final String EMPTY_SLOT = "00:00:00:00:00:00";

    public final String id;
    /** Slot index to the MAC of the lock configured there. */
    public final Map<Integer, String> slots = new TreeMap<>();
    public String version = "1.0.0";
    private final MqttClient client;

    public GatewayStandIn(String brokerUri, String id) throws Exception {
        this.id = id;
        client = connect(brokerUri, "gateway_" + id, Map.of("yila/device/" + id + "/command", (topic, message) -> {
            try {
                answer(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // A command it cannot answer (its own connection closing, say) is dropped; the client stays up.
                System.err.println("gateway stand-in: command not answered: " + e);
            }
        }));
    }

    /**
     * Connects and subscribes. Moquette 0.17 takes a connection for open only once its CONNACK is written, and drops a
     * client whose SUBSCRIBE comes before that ("SUBSCRIBE received on already closed connection"): that try is made again.
     */
    static MqttClient connect(String brokerUri, String clientId, Map<String, IMqttMessageListener> topics) throws Exception {
        MqttClient client = new MqttClient(brokerUri, clientId, new MemoryPersistence());
        for (int attempt = 1; ; attempt++) {
            try {
                client.connect();
                for (Map.Entry<String, IMqttMessageListener> topic : topics.entrySet()) {
                    client.subscribe(topic.getKey(), 1, topic.getValue());
                }
                return client;
            } catch (MqttException dropped) {
                if (attempt == 3) {
                    throw dropped;
                }
                Thread.sleep(200);
            }
        }
    }

    private synchronized void answer(JSONObject command) throws Exception {
        String msgId = command.optString("msgId");
        JSONObject params = command.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        if (params.has("lockMac") && answerServer(command.optString("action"), msgId, params)) {
            return;
        }
        switch (command.optString("action")) {
            case "config": {
                int slot = params.optInt("lock", -1);
                String mac = params.optJSONObject("lockData") != null ? params.getJSONObject("lockData").optString("mac") : "";
                boolean valid = slot >= 0 && slot < 20 && !mac.isEmpty();
                if (valid && EMPTY_SLOT.equals(mac)) {
                    slots.remove(slot);
                } else if (valid) {
                    slots.put(slot, mac.toUpperCase());
                }
                result(msgId, valid, valid ? "配置成功" : "参数错误", mac);
                return;
            }
            case "unlock": {
                String mac = slots.get(params.optInt("lock", -1));
                result(msgId, mac != null, mac != null ? "开锁成功" : "该槽位没有门锁", mac);
                return;
            }
            case "ota":
                version = params.optString("version", version);
                // fall through: the gateway reports its state after an upgrade too
            case "query": {
                JSONArray locks = new JSONArray();
                for (String mac : slots.values()) {
                    locks.put(new JSONObject().put("lockMac", mac).put("online", true).put("battery", 5));
                }
                JSONObject status = new JSONObject().put("online", true).put("version", version).put("locks", locks);
                publish("yila/device/" + id + "/status", new JSONObject().put("type", "query_response")
                        .put("msgId", msgId).put("status", status));
                return;
            }
            default:
                result(msgId, false, "未知指令", null);
        }
    }

    private void result(String msgId, boolean success, String message, String mac) throws Exception {
        publish("yila/device/" + id + "/result", new JSONObject().put("reqMsgId", msgId)
                .put("result", new JSONObject().put("success", success).put("message", message)).put("lockMac", mac));
    }

    private void publish(String topic, JSONObject payload) throws MqttException {
        client.publish(topic, new MqttMessage(payload.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- Bluetooth side: Wi-Fi settings over Bluetooth, through Robolectric's shadows ----

    /** The gateway's Bluetooth radio; null until {@link #onBluetooth} gives it one. */
    public BluetoothDevice device;
    /** The Wi-Fi network in its reach: name and password. */
    public String networkSsid;
    public String networkPassword;
    /** The Wi-Fi settings the app wrote to it (ssid, password, secret), once complete. */
    public JSONObject wifi;
    /** A gateway that takes writes and never answers. */
    public boolean silent;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Out of the box: the gateway advertises under this MAC and name (YILA...REMOTE) and takes a
     * JSON {ssid, password[, secret]} written in chunks on the Nordic UART service (as the lock).
     * Once the JSON is whole it notifies "OK"; then "CONNECTED" when the settings are those of the
     * network in reach, else "ERROR:WIFI_AUTH_FAILED" (unknown name or wrong password).
     */
    public GatewayStandIn onBluetooth(String mac, String name, String ssid, String password) {
        networkSsid = ssid;
        networkPassword = password;
        device = LockStandIn.adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::gattOpened);
        return this;
    }

    /** One advertisement (flags and complete name) to each running scan. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09});
        record.writeBytes(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -55,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(LockStandIn.adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void gattOpened(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(LockStandIn.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(LockStandIn.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(LockStandIn.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(LockStandIn.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        org.robolectric.shadows.ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                post(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                if (LockStandIn.WRITE.equals(ch.getUuid())) {
                    take(ch.getValue(), text -> post(() -> {
                        notify.setValue(text.getBytes(StandardCharsets.UTF_8));
                        app.onCharacteristicChanged(g, notify, notify.getValue());
                    }));
                }
            }
        });
        post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** One chunk of the settings; once they are whole, the answers go to reply in order. */
    private void take(byte[] chunk, java.util.function.Consumer<String> reply) {
        written.writeBytes(chunk);
        try {
            wifi = new JSONObject(written.toString(StandardCharsets.UTF_8));
        } catch (Exception incomplete) {
            return;
        }
        written.reset();
        if (silent) {
            return;
        }
        reply.accept("OK");
        boolean joins = networkSsid.equals(wifi.optString("ssid")) && networkPassword.equals(wifi.optString("password"));
        reply.accept(joins ? "CONNECTED" : "ERROR:WIFI_AUTH_FAILED");
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // ---- Commands from the server (remote unlock and password change), addressed by lock MAC ----

    /** Lock MAC to the password the gateway last set on that lock. */
    public final Map<String, String> passwords = new TreeMap<>();

    /** Reports its state on its status topic, as a gateway does when it comes online. */
    public void announce() throws Exception {
        answer(new JSONObject().put("action", "query"));
    }

    private boolean answerServer(String action, String msgId, JSONObject params) throws Exception {
        String mac = params.getString("lockMac").toUpperCase();
        boolean known = slots.containsValue(mac);
        if (action.equals("unlock")) {
            result(msgId, known, known ? "开锁成功" : "该门锁未配置到网关", mac);
        } else if (action.equals("change_password")) {
            if (known) {
                passwords.put(mac, params.getString("newPassword"));
            }
            result(msgId, known, known ? "密码修改成功" : "该门锁未配置到网关", mac);
        } else {
            return false;
        }
        return true;
    }

    /** Leaves the broker as a gateway that loses its power or network: its last will says on its status topic that it is offline. */
    public void dropOff() throws Exception {
        publish("yila/device/" + id + "/status", new JSONObject().put("online", false));
        close();
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
