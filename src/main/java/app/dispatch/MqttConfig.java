/*
 * Reads the bundled asset mqtt_config.json into a new MqttConfig whose public fields the MQTT
 * callbacks read directly; any read or parse failure returns null instead of throwing.
 */
package app.dispatch;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT配置类
 * 从assets目录读取mqtt_config.json配置文件
 */
public final class MqttConfig {

    public String host;
    public int port;
    public int securePort;
    public int keepAlive;
    public String username;
    public String password;
    public boolean useTls;
    public String fallbackHost;
    public String productKey;

    /**
     * 从assets目录加载MQTT配置
     * @param context Android上下文
     * @return MQTT配置对象，如果加载失败则返回null
     */
    public static MqttConfig loadFromAssets(Context context) {
        MqttConfig config = new MqttConfig();

        try {
            // 从assets读取配置文件
            InputStream inputStream = context.getAssets().open("mqtt_config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // Lines are appended without newline separators, which the JSON parser tolerates
            // because line breaks are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            reader.close();
            inputStream.close();

            String jsonContent = jsonBuilder.toString().trim();
            JSONObject jsonConfig = new JSONObject(jsonContent);

            // 解析产品信息（productSecret、regionId为必需字段，缺失时抛出JSONException）
            config.productKey = jsonConfig.getString("productKey");
            // The values of productSecret and regionId are read only to require that they exist,
            // and are then discarded.
            jsonConfig.getString("productSecret");
            jsonConfig.getString("regionId");

            // 解析MQTT配置
            JSONObject mqttConfig = jsonConfig.getJSONObject("mqtt");
            // host, port, securePort and keepAlive are required inside the mqtt object; a missing
            // key throws JSONException, and the method returns null.
            config.host = mqttConfig.getString("host");
            config.port = mqttConfig.getInt("port");
            config.securePort = mqttConfig.getInt("securePort");
            config.keepAlive = mqttConfig.getInt("keepAlive");
            // Optional keys default to empty strings and false; the callbacks treat an empty
            // fallbackHost as meaning no fallback.
            config.username = mqttConfig.optString("username", "");
            config.password = mqttConfig.optString("password", "");
            config.useTls = mqttConfig.optBoolean("useTls", false);
            config.fallbackHost = mqttConfig.optString("fallbackHost", "");

            // 校验Topic模板（必需字段）
            JSONObject topics = jsonConfig.getJSONObject("topics");
            // The three topic templates are likewise only checked for presence and are not stored.
            topics.getString("commandTemplate");
            topics.getString("statusTemplate");
            topics.getString("resultTemplate");

            return config;

        } catch (IOException e) {
            Log.e("MqttConfig", "Failed to read config file from assets: mqtt_config.json", e);
            return null;
        } catch (JSONException e) {
            Log.e("MqttConfig", "Failed to parse config JSON: mqtt_config.json. Check if keys are missing.", e);
            return null;
        } catch (Exception e) {
            // Any other exception also yields null, so every caller has to null-check the result.
            Log.e("MqttConfig", "Unexpected error loading config", e);
            return null;
        }
    }

    // Getters
    public boolean isUseTls() { return useTls; }
    public int getKeepAlive() { return keepAlive; }
}
