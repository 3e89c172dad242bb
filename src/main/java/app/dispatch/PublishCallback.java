/*
 * Listener with two roles. As a SyncCallback it logs a permission sync failure or broadcasts a
 * permission change. As an MQTT action listener it queues a failed publish for retry.
 */
package app.dispatch;

import android.content.Intent;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import app.permission.share.SyncCallback;

public final class PublishCallback implements IMqttActionListener, SyncCallback {
    public final MqttManager owner;
    public final String lockMac;
    public final String action;

    public PublishCallback(MqttManager owner, String lockMac, String action) {
        this.owner = owner;
        this.lockMac = lockMac;
        this.action = action;
    }

    @Override
    public void onCommand(String errorMsg) {
        Log.e("MqttClient", "【权限变更通知】权限同步失败: " + errorMsg);
    }

    @Override
    public void onStatus(int code) {
        // The code is ignored: any status sends the package-limited broadcast with lockMac, action
        // and a flag asking receivers to reload devices.
        MqttManager mgr = owner;
        try {
            Intent intent = new Intent("com.telrirel.bledemo.PERMISSION_CHANGED");
            intent.setPackage(mgr.context.getPackageName());
            intent.putExtra("lockMac", lockMac);
            intent.putExtra("action", action);
            intent.putExtra("needReloadDevices", true);
            mgr.context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("MqttClient", "【发送权限变更广播失败】", e);
        }
    }

    @Override
    public void onSuccess(IMqttToken token) {
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        String topic = this.lockMac;
        Log.e("MqttClient",
                "✗ MQTT消息发布失败: topic=" + topic, exception);

        // Queue the failed message for a later retry
        QueuedMessage queued = new QueuedMessage();
        queued.topic = topic;
        queued.payload = action;
        MqttManager mgr = owner;
        mgr.pendingMessages.offer(queued);
        mgr.flushPendingMessages();
    }
}
