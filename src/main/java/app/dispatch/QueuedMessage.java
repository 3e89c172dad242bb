package app.dispatch;

/**
 * 待发送的MQTT消息：主题、内容及重试次数
 */
public final class QueuedMessage {
    public String topic;
    public String payload;
    /**
     * The count starts at 0 for each new instance.
     */
    public int retryCount = 0;
}
