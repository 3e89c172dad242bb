// Stand-in for com.vivo.push.sdk.OpenClientPushMessageReceiver (vivo push SDK, not served): the
// base receiver with the callbacks the app overrides. The SDK's own intents from the vivo push
// service cannot occur here; a test delivers a message by calling the callbacks.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }
}
