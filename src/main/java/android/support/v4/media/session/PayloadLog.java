package android.support.v4.media.session;

import android.util.Log;

/**
 * MQTT消息内容日志：长消息只记录前200个字符
 */
public final class PayloadLog {

    public static void inspect(String payload) {
        Log.d("MqttClient", "收到MQTT消息: " + abbreviate(payload));
    }

    public static String abbreviate(String payload) {
        if (payload == null || payload.length() <= 200) {
            return payload;
        }
        return payload.substring(0, 200) + "...";
    }

    public static void warn(String message) {
        Log.w("MqttClient", message);
    }
}
