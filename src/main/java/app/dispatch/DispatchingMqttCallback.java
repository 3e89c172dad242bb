/*
 * Routes Paho MQTT client callbacks to an MqttManager, with the behaviour chosen by mode. In modes
 * 0 and 1 the manager is reached through a DeviceStore's target field; in any other mode owner is
 * the manager itself. On connection loss every mode clears the manager's connected and connecting
 * flags. It then tries once to swap the server URI to config.fallbackHost and rebuild the client
 * with this same callback before calling connect(). If no swap happens, modes 0 and 1 post a
 * reconnect task after a flat 2 s, while other modes use a capped exponential backoff and
 * broadcast a failure after 10 tries. Incoming payloads pass through PayloadLog.inspect before
 * manager.handleMessage.
 */
package app.dispatch;

import app.lock.DeviceStore;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import info.mqtt.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT回调，按模式分派。
 *
 * <p>模式0和1：owner是持有{@link MqttManager}的{@link DeviceStore}，连接丢失后尝试IP直连回退，
 * 否则2秒后重试。其余模式：owner本身是{@link MqttManager}，仅非TLS时回退到IP直连，
 * 否则按指数退避重连（最多10次）。</p>
 */
public final class DispatchingMqttCallback implements MqttCallback {

    public final int mode; // 0、1：owner为DeviceStore；其他：owner为MqttManager
    /**
     * Cast on every callback without checks: for modes 0 and 1 it must be a DeviceStore whose
     * target is an MqttManager, and for any other mode an MqttManager, or the callback throws
     * ClassCastException.
     */
    public final Object owner;

    /**
     * Nothing here checks that mode and owner agree; a mismatch only shows up on the first
     * callback.
     */
    public DispatchingMqttCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e("MqttClient", "MQTT连接丢失", cause);
        // Modes 0 and 1 have no retry limit, unlike the default branch.
        switch(mode) {
            case 1: {
                MqttManager manager = (MqttManager) ((DeviceStore) owner).target;
                manager.connected = false;
                manager.connecting = false;
                try {
                    MqttConfig config = manager.config;
                    String host = config.host;
                    String fallbackIp = config.fallbackHost;
                    boolean isHostIp = (host != null && host.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"));
                    // The fallback runs at most once because usingFallbackIp is set below and this
                    // class never clears it, so later losses go straight to the timed retry; an
                    // empty or null fallbackHost also skips it.
                    if (!manager.usingFallbackIp && fallbackIp != null && !fallbackIp.isEmpty() && !isHostIp) {
                        boolean useTls = config.useTls;
                        manager.serverUri = (useTls ? "ssl" : "tcp") + "://" + fallbackIp + ":" + (useTls ? config.securePort : config.port);
                        manager.usingFallbackIp = true;
                        Log.w("MqttClient", "连接丢失后回退到IP直连: " + manager.serverUri);

                        // 重新创建client以使用新的serverUri
                        try {
                            // The client is rebuilt because it takes its server URI at
                            // construction; setCallback(this) keeps this callback, with its mode
                            // and owner, attached to the new client.
                            manager.client = new MqttAndroidClient(manager.context, manager.serverUri, manager.clientId);
                            manager.client.setCallback(this);
                        } catch (Exception e) {
                            // If construction fails, serverUri and usingFallbackIp have already
                            // changed but manager.client is still the old instance, and connect()
                            // below still runs against it.
                            Log.e("MqttClient", "创建回退MqttAndroidClient失败", e);
                        }
                        // If connect() throws, the outer catch swallows it and control falls
                        // through to the 2 s retry instead of returning.
                        manager.connect();
                        return;
                    }
                } catch (Exception e0) {
                    // 忽略回退逻辑中的异常，继续进入常规重连
                }
                // The delay is a flat 2000 ms, and retryCount and retryDelay are left untouched on
                // this path.
                manager.mainHandler.postDelayed(new MqttClientTask(manager, 4), 2000L);
                return;
            }
            // Same fallback-then-2 s-retry sequence as case 1, for the same DeviceStore owner
            // shape.
            case 0: {
                MqttManager manager = (MqttManager) ((DeviceStore) owner).target;
                manager.connected = false;
                manager.connecting = false;
                try {
                    MqttConfig config = manager.config;
                    String host = config.host;
                    String fallbackIp = config.fallbackHost;
                    boolean isHostIp = (host != null && host.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"));
                    if (!manager.usingFallbackIp && fallbackIp != null && !fallbackIp.isEmpty() && !isHostIp) {
                        boolean useTls = config.useTls;
                        manager.serverUri = (useTls ? "ssl" : "tcp") + "://" + fallbackIp + ":" + (useTls ? config.securePort : config.port);
                        manager.usingFallbackIp = true;
                        Log.w("MqttClient", "连接丢失后回退到IP直连: " + manager.serverUri);

                        // 重新创建client以使用新的serverUri
                        try {
                            manager.client = new MqttAndroidClient(manager.context, manager.serverUri, manager.clientId);
                            manager.client.setCallback(this);
                        } catch (Exception e) {
                            Log.e("MqttClient", "创建回退MqttAndroidClient失败", e);
                        }
                        manager.connect();
                        return;
                    }
                } catch (Exception e0) {
                    // 忽略回退逻辑中的异常，继续进入常规重连
                }
                manager.mainHandler.postDelayed(new MqttClientTask(manager, 4), 2000L);
                return;
            }
            // Unlike modes 0 and 1, this branch posts a StatusUpdateTask carrying false to the
            // main looper, so the status side hears of the loss; the flags are cleared around that
            // post.
            default: {
                ((MqttManager) owner).connected = false;
                new Handler(Looper.getMainLooper()).post(new StatusUpdateTask(((MqttManager) owner), false, 0));
                ((MqttManager) owner).connecting = false;

                // ====== 连接丢失后尝试IP直连回退（仅非TLS） ======
                try {
                    MqttConfig config = ((MqttManager) owner).config;
                    String ipAddress0 = config.host;
                    String fallbackIp0 = config.fallbackHost;
                    boolean isHostIp0 = (ipAddress0 != null && ipAddress0.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"));
                    if (!((MqttManager) owner).usingFallbackIp && (fallbackIp0 != null && !fallbackIp0.isEmpty()) && !isHostIp0) {
                        boolean useTls = config.useTls;
                        // Here the fallback is only taken without TLS, and with useTls true
                        // control drops to the backoff below; inside this block the ternaries on
                        // the next line therefore always yield tcp and config.port.
                        if (!useTls) {
                            String targetFallbackUri = (useTls ? "ssl" : "tcp") + "://" + fallbackIp0 + ":" + (useTls ? config.securePort : config.port);
                            ((MqttManager) owner).serverUri = targetFallbackUri;
                            ((MqttManager) owner).usingFallbackIp = true;
                            Log.w("MqttClient", "连接丢失后回退到IP直连: " + ((MqttManager) owner).serverUri);

                            // 强制重新创建client实例，确保使用新的serverUri
                            try {
                                ((MqttManager) owner).client = new MqttAndroidClient(((MqttManager) owner).context, ((MqttManager) owner).serverUri, ((MqttManager) owner).clientId);
                                ((MqttManager) owner).client.setCallback(this);
                            } catch (Exception e) {
                                // On failure the old client is kept, and connect() is still called
                                // on it.
                                Log.e("MqttClient", "创建回退MqttAndroidClient失败", e);
                            }

                            ((MqttManager) owner).connect();
                            return;   // 已切换回退地址并发起重连
                        }
                    }
                } catch (Exception e0) {
                    // 忽略回退逻辑中的异常，继续进入常规重连
                }

                // ====== 常规重连逻辑（无回退或回退失败时） ======
                // 取消之前的重连任务，避免重复连接
                ((MqttManager) owner).cancelPendingReconnect();

                // Each loss doubles retryDelay up to a cap of 60000 ms, so starting from 5000 ms
                // the waits run 10000, 20000, 40000, 60000, 60000 and so on until retryCount
                // reaches 10; this class never resets retryCount or retryDelay.
                if (((MqttManager) owner).retryCount < 10) {
                    ((MqttManager) owner).retryCount++;
                    // 指数退避：每次重试延迟翻倍，最大60秒
                    ((MqttManager) owner).retryDelay = Math.min(((MqttManager) owner).retryDelay * 2, 60000);
                    Log.w("MqttClient", "将在 " + ((MqttManager) owner).retryDelay + "ms 后尝试重连（第 " + ((MqttManager) owner).retryCount + " 次，最大 10 次）");
                    ((MqttManager) owner).mainHandler.removeCallbacksAndMessages(null); // 清除所有待处理的回调
                    ((MqttManager) owner).mainHandler.postDelayed(new MqttClientTask((MqttManager) owner, 4), ((MqttManager) owner).retryDelay);
                } else {
                    Log.e("MqttClient", "已达到最大重连次数(10)，停止重连");
                    // 发送广播通知重连失败
                    try {
                        // After the tenth attempt nothing more is scheduled; the broadcast is
                        // limited to this app's own package and carries the final retryCount as
                        // reconnectAttempts.
                        Intent intent = new Intent("com.telrirel.bledemo.MQTT_RECONNECT_FAILED");
                        intent.setPackage(((MqttManager) owner).context.getPackageName());
                        intent.putExtra("reconnectAttempts", ((MqttManager) owner).retryCount);
                        ((MqttManager) owner).context.sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.e("MqttClient", "发送MQTT重连失败广播失败", e);
                    }
                }
                return;
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Payloads are decoded with the platform default charset via new String(byte[]) and
        // inspected before being passed to handleMessage.
        switch(mode) {
            case 1:
                android.support.v4.media.session.PayloadLog.inspect(new String(message.getPayload()));
                // 处理接收到的消息
                ((MqttManager) ((DeviceStore) owner).target).handleMessage(topic, new String(message.getPayload()));
                return;
            case 0:
                android.support.v4.media.session.PayloadLog.inspect(new String(message.getPayload()));
                // 处理接收到的消息
                ((MqttManager) ((DeviceStore) owner).target).handleMessage(topic, new String(message.getPayload()));
                return;
            default:
                String payload = new String(message.getPayload());
                android.support.v4.media.session.PayloadLog.inspect(payload);
                // 处理流程下发
                ((MqttManager) owner).handleMessage(topic, payload);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Delivery confirmations are ignored in every mode.
        switch(mode) {
            case 1:
                // 消息已送达
                return;
            case 0:
                // 消息已送达
                return;
            default:
        }
    }
}
