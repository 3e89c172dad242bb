// Stand-in for info.mqtt.android.service.MqttService (the Android MQTT service library is not served).
// The app only names this class (MqttServiceContext points service intents at it); the connection
// itself is held by MqttAndroidClient.
package info.mqtt.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MqttService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
