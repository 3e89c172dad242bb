// Stand-in for com.huawei.hms.push.HmsMessageService (Huawei HMS push SDK, not served): the base
// service with the callbacks the app overrides. There is no HMS push service here; a test delivers
// a message by calling onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception e) {
    }
}
