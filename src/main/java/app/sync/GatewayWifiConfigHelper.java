/*
 * Acts as a callback for several flows, chosen by kind and by which interface method is called. In
 * the gateway Wi-Fi setup role (kind 2), results are posted to the GatewayWifiConfigActivity's UI
 * thread. In the default role, a failed remote unlock falls back to a Bluetooth unlock through
 * HybridUnlockManager. As an MQTT publish listener, a failed publish drops its pending result
 * callback and reports the failure. The five fields are plain Objects, cast to whatever each role
 * needs.
 */
package app.sync;

import android.util.Log;

import app.api.BackgroundTask2;
import app.api.ResultCallback;
import app.model.UnlockPermission;
import app.ble.tasks.TaskRunnable;
import app.util.LogUtil;
import app.dispatch.MqttManager;
import app.lock.MultiCallback;
import app.unlock.HybridUnlockManager;
import app.unlock.UnlockCallback;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public final class GatewayWifiConfigHelper implements IMqttActionListener, ResultCallback, UnlockCallback {
    public final int kind;
    public final Object activity;
    public final Object target;
    public final Object payload;
    public final Object callback;

    public GatewayWifiConfigHelper(Object activity, Object target, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void onFailure(String reason) {
        switch (this.kind) {
            case 2:
                {
                    // Kind 2 passes the reason to TaskRunnable 18 on the activity's UI thread.
                    TaskRunnable task = new TaskRunnable(this, 18, reason);
                    ((GatewayWifiConfigActivity) this.activity).runOnUiThread(task);
                    return;
                }
            default:
                {
                    LogUtil.log("远程开锁失败，回退到蓝牙开锁: ", reason, "HybridUnlockManager");
                    BluetoothDevice device = (BluetoothDevice) this.payload;
                    String macAddress = device != null ? device.getAddress() : null;
                    HybridUnlockManager manager = (HybridUnlockManager) this.activity;
                    // The device MAC is added to the manager's unlockingDevices before the
                    // Bluetooth attempt; a null device or address skips this step but still goes
                    // on to unlockViaBleWithAuth.
                    if (macAddress != null && !((Set<String>) manager.unlockingDevices).contains(macAddress)) {
                        ((Set<String>) manager.unlockingDevices).add(macAddress);
                    }
                    // target is the caller's UnlockCallback. It is told about the fallback first
                    // and is passed on, so the Bluetooth attempt reports to the same caller.
                    UnlockCallback localCb = (UnlockCallback) this.target;
                    localCb.onProgress("远程开锁失败，尝试蓝牙开锁...");
                    manager.unlockViaBleWithAuth(device, localCb, (UnlockPermission) this.callback);
                    return;
                }
        }
    }

    @Override
    public void onSuccess(String success) {
        ((UnlockCallback) this.target).onSuccess(success);
    }

    @Override
    public void onCommand(String error) {
        // A command error takes the same kind-based failure path.
        onFailure(error);
    }

    @Override
    public void onSuccess2(Object response) {
        // Passes target, payload and callback as strings, together with the response, to a
        // BackgroundTask2 run on the activity's UI thread.
        BackgroundTask2 task = new BackgroundTask2(this, (String) this.target, response, (String) this.payload, (String) this.callback);
        ((GatewayWifiConfigActivity) this.activity).runOnUiThread(task);
    }

    @Override
    public void onProgress(String progress) {
        ((UnlockCallback) this.target).onProgress(progress);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        Log.e("MqttClient", "✗ 开锁指令发布失败", exception);
        Log.e("MqttClient", "失败详情: Topic=" + (String) target + ", Exception=" + exception.getClass().getSimpleName() + ", Message=" + exception.getMessage());
        MqttManager manager = (MqttManager) this.activity;
        // payload is the key of the pending result callback. Removing it means no later result
        // finds it, and then the MultiCallback gets the failure text.
        manager.resultCallbacks.remove((String) payload);
        MultiCallback callback = (MultiCallback) this.callback;
        callback.onCommand("远程开锁失败，请稍后重试");
    }

    @Override
    public void onSuccess(IMqttToken token) {
    }
}
