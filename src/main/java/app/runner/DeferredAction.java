package app.runner;

import android.app.Application;

import app.activitysupport.RecreateLifecycleCallbacks;

/**
 * The two steps ActivityTask posts around a reflective relaunch: kind 15 marks the token being
 * recreated, kind 16 unregisters the lifecycle callbacks again.
 */
public final class DeferredAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredAction(Object first, Object second, int kind, boolean unused) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 15) {
            ((RecreateLifecycleCallbacks) first).currentlyRecreatingToken = second;
        } else {
            ((Application) first).unregisterActivityLifecycleCallbacks((RecreateLifecycleCallbacks) second);
        }
    }
}
