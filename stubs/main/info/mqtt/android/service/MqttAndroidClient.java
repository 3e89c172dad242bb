// Stand-in for info.mqtt.android.service.MqttAndroidClient (the Android MQTT service library is not
// served): the members the app calls, handing the work to Paho's MqttAsyncClient. As on Android,
// the app's listeners and callbacks run on the main looper.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    public final Context context;
    public final MqttAsyncClient client;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean traceEnabled;
    public MqttTraceHandler traceHandler;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        this.context = context;
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        trace("connect " + client.getServerURI() + " " + client.getClientId());
        return client.connect(options, userContext, onMain("connect", callback));
    }

    public IMqttToken disconnect() throws MqttException {
        trace("disconnect");
        return client.disconnect();
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        trace("subscribe " + topic);
        return client.subscribe(topic, qos, userContext, onMain("subscribe " + topic, callback));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return publish(topic, message, null, null);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener callback) throws MqttException {
        trace("publish " + topic);
        return client.publish(topic, message, userContext, onMain("publish " + topic, callback));
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        traceFailure("messageArrived " + topic, e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mainHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    // The app's callback no longer hears from this client.
    public void unregisterResources() {
        client.setCallback(null);
    }

    public void close() throws MqttException {
        trace("close");
        client.close();
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    public void setTraceCallback(MqttTraceHandler handler) {
        traceHandler = handler;
    }

    private IMqttActionListener onMain(String action, IMqttActionListener listener) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onSuccess(token));
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                traceFailure(action, exception);
                if (listener != null) {
                    mainHandler.post(() -> listener.onFailure(token, exception));
                }
            }
        };
    }

    private void trace(String message) {
        if (traceEnabled && traceHandler != null) {
            traceHandler.traceDebug(message);
        }
    }

    private void traceFailure(String action, Throwable e) {
        if (traceEnabled && traceHandler != null) {
            traceHandler.traceException(action + " failed", e instanceof Exception ? (Exception) e : new Exception(e));
        }
    }
}
