// Stand-in for com.igexin.sdk.PushManager (GeTui push SDK, not served). Without the GeTui server
// no client id is ever assigned, so getClientid answers null, as the SDK does before registration.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static PushManager instance;
    private Context context;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public String getClientid(Context context) {
        return null;
    }
}
