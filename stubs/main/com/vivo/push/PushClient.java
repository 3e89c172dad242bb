// Stand-in for com.vivo.push.PushClient (vivo push SDK, not served). There is no vivo push service
// here, so turning push on never completes and the listener is not called.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static PushClient instance;
    private final Context context;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void turnOnPush(IPushActionListener listener) {
    }
}
