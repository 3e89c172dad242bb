/*
 * Handles MQTT client events for one MqttManager, using its own config and context. On connection
 * loss it clears the manager's connected and connecting flags. If the host is not a dotted-quad IP
 * and fallbackHost is set, it switches once to the fallback URI, disconnects and rebuilds the
 * client under a new client id, and posts an immediate ReconnectTask. Otherwise it cancels pending
 * reconnects and schedules a ReconnectTask after a growing delay, broadcasting a failure once 10
 * attempts are used up. Each incoming message stamps lastUpdateTime and goes through
 * PayloadLog.inspect before manager.handleMessage.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import info.mqtt.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT回调：连接丢失时先尝试回退到IP直连，否则按指数退避重连（最多10次）。
 */
public final class ReconnectCallback implements MqttCallback {

    public final MqttManager manager;
    public final MqttConfig config;
    public final Context context;

    public ReconnectCallback(MqttManager manager, MqttConfig config, Context context) {
        this.manager = manager;
        this.config = config;
        this.context = context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e("MqttClient", "MQTT连接丢失", cause);
        manager.connected = false;
        manager.connecting = false;
        try {
            String host = config.host;
            String fallbackIp = config.fallbackHost;
            boolean isHostIp = (host != null && host.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"));
            // Unlike the default branch of DispatchingMqttCallback, this fallback is also taken
            // with TLS, in which case it uses securePort.
            if (!manager.usingFallbackIp && fallbackIp != null && !fallbackIp.isEmpty() && !isHostIp) {
                boolean useTls = config.useTls;
                String scheme = useTls ? "ssl" : "tcp";
                int targetPort = useTls ? config.securePort : config.port;
                manager.serverUri = scheme + "://" + fallbackIp + ":" + targetPort;
                manager.usingFallbackIp = true;
                Log.w("MqttClient", "连接丢失后回退到IP直连: " + manager.serverUri);

                // 关闭当前连接并使用新的回退地址重新创建客户端
                try {
                    MqttAndroidClient c = manager.client;
                    if (c != null) {
                        try {
                            // The old client is disconnected only when it reports a live
                            // connection; errors here are logged and ignored so the rebuild still
                            // goes ahead.
                            if (c.isConnected()) manager.client.disconnect();
                        } catch (NullPointerException mse) {
                            Log.w("MqttClient", "断开MQTT连接时MqttService未初始化（可忽略）");
                        } catch (Exception e) {
                            Log.w("MqttClient", "断开MQTT连接时出错（可忽略）: " + e.getMessage());
                        }
                    }
                    // 重新创建ClientId，避免冲突
                    manager.clientId = config.productKey + "_app_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
                    manager.client = new MqttAndroidClient(context, manager.serverUri, manager.clientId);
                    manager.client.setCallback(this);
                    // 通过主线程Handler发起重连
                    manager.mainHandler.post(new app.dispatch.ReconnectTask(this, 0));
                    return;
                } catch (Exception e) {
                    // If the rebuild fails, usingFallbackIp stays set and control falls through to
                    // the backoff retry, which then targets the fallback URI.
                    Log.e("MqttClient", "创建回退MqttAndroidClient失败", e);
                }
            }
        } catch (Exception e) {
            // 忽略回退判定中的异常
        }
        manager.unlockCallbacks.size();
        manager.passwordCallbacks.size();
        manager.resultCallbacks.size();

        // This follows the same schedule as DispatchingMqttCallback's default branch: retryDelay
        // doubles on each loss up to 60000 ms, and scheduling stops once retryCount reaches 10.
        manager.cancelPendingReconnect();
        if (manager.retryCount < 10) {
            manager.retryCount++;
            manager.retryDelay = Math.min(manager.retryDelay * 2, 60000);
            Log.w("MqttClient", "将在 " + manager.retryDelay + "ms 后尝试重连（第 " + manager.retryCount + " 次，最大 10 次）");
            manager.mainHandler.removeCallbacksAndMessages(null);
            manager.mainHandler.postDelayed(new app.dispatch.ReconnectTask(this, 1), manager.retryDelay);
        } else {
            Log.e("MqttClient", "已达到最大重连次数(10)，停止重连");
            try {
                Intent intent = new Intent("com.telrirel.bledemo.MQTT_RECONNECT_FAILED");
                intent.setPackage(context.getPackageName());
                intent.putExtra("reconnectAttempts", manager.retryCount);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("MqttClient", "发送MQTT重连失败广播失败", e);
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The stamp is taken before decoding, so every arriving message counts as activity even if
        // handling later fails.
        manager.lastUpdateTime = System.currentTimeMillis();
        String payload = new String(message.getPayload());
        android.support.v4.media.session.PayloadLog.inspect(payload);

        // 处理流程下发
        manager.handleMessage(topic, payload);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // 消息已送达
    }
}
