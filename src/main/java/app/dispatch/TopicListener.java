/*
 * Receives command and status message payloads as plain strings.
 */
package app.dispatch;

/**
 * MQTT主题消息监听接口
 */
public interface TopicListener {
    void onCommand(String payload);
    void onStatus(String payload);
}
