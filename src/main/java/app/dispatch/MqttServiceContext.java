/*
 * Context wrapper handed to the MQTT client so its service intents reach the bundled MqttService.
 * Intents carrying the service's action are rewritten in place to name that class explicitly,
 * since Android 5 and later refuse implicit service intents.
 */
package app.dispatch;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import info.mqtt.android.service.MqttService;

public final class MqttServiceContext extends ContextWrapper {
    public MqttServiceContext(Context base) {
        super(base);
    }

    @Override
    public final ComponentName startService(Intent intent) {
        if (intent != null
                && "info.mqtt.android.service.MqttService".equals(intent.getAction())) {
            intent.setClass(this, MqttService.class);
        }
        try {
            // A start failure is logged and returned as null rather than thrown, while bindService
            // below lets exceptions through.
            return super.startService(intent);
        } catch (Exception e) {
            Log.e("MqttClient", "启动 MqttService 失败", e);
            return null;
        }
    }

    @Override
    public final boolean bindService(Intent intent,
                                     ServiceConnection connection, int flags) {
        if (intent != null
                && "info.mqtt.android.service.MqttService".equals(intent.getAction())) {
            intent.setClass(this, MqttService.class);
        }
        return super.bindService(intent, connection, flags);
    }
}
