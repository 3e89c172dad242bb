package com.telrirel.bledemo.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.Objects;

/**
 * vivo 推送消息接收器
 */
public class VivoPushReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "VivoPushReceiver";

    @Override
    public void onReceiveRegId(android.content.Context context, String regId) {
        // Null or empty registration IDs are ignored, so PushManager only receives non-empty IDs.
        if (regId != null && !regId.isEmpty()) {
            PushManager.getInstance().onReceiveVivoRegId(regId);
        }
    }

    @Override
    public void onNotificationMessageClicked(android.content.Context context, UPSNotificationMessage msg) {
        String summary = msg.toString();
        // The try block covers reading the params, so a failure there is logged rather than thrown
        // to the receiver.
        try {
            if (msg.getParams() != null && !msg.getParams().isEmpty()) {
                String payloadStr = Objects.toString(msg.getParams());
            }
        } catch (Exception e) {
            Log.e(TAG, "处理通知点击失败", e);
        }
    }
}
