package standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a gateway (remote controller), which is a device and is not rebuilt here: on the MQTT
 * broker it takes the app's commands on {@code yila/device/{id}/command} (config, unlock, query, ota)
 * and answers on {@code yila/device/{id}/result} and {@code yila/device/{id}/status} from the state
 * those commands gave it: its 20 lock slots and its firmware version.
 */
public final class GatewayStandIn implements AutoCloseable {
    private static final String EMPTY_SLOT = "00:00:00:00:00:00";

    public final String id;
    /** Slot index to the MAC of the lock configured there. */
    public final Map<Integer, String> slots = new TreeMap<>();
    public String version = "1.0.0";
    private final MqttClient client;

    public GatewayStandIn(String brokerUri, String id) throws MqttException {
        this.id = id;
        client = new MqttClient(brokerUri, "gateway_" + id, new MemoryPersistence());
        client.connect();
        client.subscribe("yila/device/" + id + "/command", 1, (topic, message) ->
                answer(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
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

    // ---- Commands from the server (issue 13: remote unlock and password change), addressed by lock MAC ----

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

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
