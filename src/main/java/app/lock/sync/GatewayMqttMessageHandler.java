package app.lock.sync;

/**
 * 主界面的网关MQTT消息处理器（BackgroundTask kind 2 读取）：
 * uiRefresher 是主界面的 UiRefresher，directDetector 是直连探测器（DirectDetector），
 * 它的 firstResultHandled 标记首个网关门锁结果已刷新过界面。
 */
public final class GatewayMqttMessageHandler {
    public Object uiRefresher;
    public Object directDetector;

    public GatewayMqttMessageHandler(Object uiRefresher, Object directDetector) {
        this.uiRefresher = uiRefresher;
        this.directDetector = directDetector;
    }
}
