package app.sync;

import android.content.Context;
import android.util.Log;

import app.api.BackgroundTask2;
import app.api.ResultCallback;
import app.ble.BleLogger;
import app.ble.tasks.TaskRunnable;
import app.dispatch.MqttManager;
import app.dispatch.ResultHandler;
import app.model.UnlockPermission;
import app.unlock.HybridUnlockManager;
import app.unlock.UnlockCallback;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * One callback class for three flows; kind picks the role.
 * Kind 1: publish listener of a remote unlock command (manager, topic, msgId, callback).
 * Kind 2: server registration result of a gateway after its Wi-Fi setup (activity, deviceId,
 * userId, gateway name).
 * Kind 3: remote unlock result when both remote and BLE rights are held (manager, callback,
 * device, operation): a remote failure falls back to BLE.
 */
public final class GatewayWifiConfigHelper implements IMqttActionListener, ResultCallback, UnlockCallback {
    public final int kind;
    public final Object activity;
    public final Object first;
    public final Object second;
    public final Object third;

    public GatewayWifiConfigHelper(Object activity, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // ---- kind 1: MQTT publish ----

    @Override
    public void onSuccess(IMqttToken token) {
        // The command is out; the result arrives later on the result topic.
        Log.d("MqttClient", "开锁命令已发送: topic=" + first + ", msgId=" + second);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        Log.e("MqttClient", "开锁命令发送失败: topic=" + first, exception);
        ResultHandler handler = (ResultHandler) ((MqttManager) activity).resultCallbacks.remove(second);
        if (handler != null) {
            handler.onFailure("远程开锁命令发送失败，请稍后重试");
        }
    }

    // ---- kind 2: gateway registration ----

    @Override
    public void onSuccess2(Object data) {
        GatewayWifiConfigActivity configActivity = (GatewayWifiConfigActivity) activity;
        configActivity.runOnUiThread(new BackgroundTask2(this, (String) first, data, (String) second, (String) third));
    }

    @Override
    public void onCommand(String result) {
        GatewayWifiConfigActivity configActivity = (GatewayWifiConfigActivity) activity;
        configActivity.runOnUiThread(new TaskRunnable(this, 18, result));
    }

    // ---- kind 3: remote unlock with BLE fallback ----

    @Override
    public void onSuccess(String method) {
        ((UnlockCallback) first).onSuccess(method);
    }

    @Override
    public void onFailure(String error) {
        HybridUnlockManager manager = (HybridUnlockManager) activity;
        UnlockCallback callback = (UnlockCallback) first;
        Context context = (Context) manager.context;
        if (context != null && BleLogger.isBleAvailable(context)) {
            Log.w("HybridUnlockManager", "远程开锁失败，改用蓝牙开锁: " + error);
            callback.onProgress("远程开锁失败，正在尝试蓝牙开锁...");
            manager.unlockViaBleWithAuth((BluetoothDevice) second, callback, (UnlockPermission) third);
        } else {
            callback.onFailure(error);
        }
    }

    @Override
    public void onProgress(String message) {
        ((UnlockCallback) first).onProgress(message);
    }
}
