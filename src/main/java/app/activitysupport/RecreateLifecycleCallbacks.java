package app.activitysupport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity that ActivityTask recreates by reflection: once the relaunch is under way
 * (currentlyRecreatingToken set), the old instance's pause stops it through ActivityThread.
 */
public final class RecreateLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public Object currentlyRecreatingToken;
    public Activity activity;
    public boolean stopQueued;

    public RecreateLifecycleCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity paused) {
        if (paused == activity && currentlyRecreatingToken != null && !stopQueued) {
            stopQueued = true;
            Object token = currentlyRecreatingToken;
            RecreateHelper.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    Object mainThread = RecreateHelper.mainThreadField.get(paused);
                    if (RecreateHelper.performStopMethod != null) {
                        RecreateHelper.performStopMethod.invoke(mainThread, token, false, "AppCompat recreation");
                    } else if (RecreateHelper.performStopLegacyMethod != null) {
                        RecreateHelper.performStopLegacyMethod.invoke(mainThread, token, false);
                    }
                } catch (Throwable e) {
                    // the relaunch goes on without the early stop
                }
            });
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed == activity) {
            activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityResumed(Activity resumed) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
    }
}
