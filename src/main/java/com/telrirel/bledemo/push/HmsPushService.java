package com.telrirel.bledemo.push;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为 HMS 推送服务
 */
public class HmsPushService extends HmsMessageService {

    private static final String TAG = "HmsPushService";

    @Override
    public void onNewToken(String token) {
        // The token is passed only to the base class and is not forwarded to PushManager.
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The super call runs before the null check, so the base class receives a null message as
        // well.
        super.onMessageReceived(message);
        if (message == null) {
            Log.w(TAG, "onMessageReceived: message is null");
            return;
        }

        String data = message.getData();
        // Null or empty data is dropped silently, unlike a null message, which is logged.
        if (data != null && !data.isEmpty()) {
            PushManager.getInstance().onReceiveTransmitMessage(data);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Log.e(TAG, "onSendError: msgId=" + msgId, exception);
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
        Log.e(TAG, "onTokenError", e);
    }
}
