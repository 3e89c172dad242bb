/*
 * Runs one of three activity actions, chosen by mode, when posted as a Runnable. Mode 0 asks for
 * camera permission and mode 1 asks for image-read permission. Any other mode recreates the
 * activity: on API 28 and up with a direct recreate, and on older levels through reflected members
 * held by RecreateHelper. That older path registers lifecycle callbacks on the application and
 * posts deferred actions on the main handler around the relaunch. It falls back to a plain
 * recreate when a member is missing or a step fails.
 */
package app.activity;

import androidx.core.app.ActivityCompat;
import app.activitysupport.RecreateHelper;
import app.activitysupport.RecreateLifecycleCallbacks;
import app.runner.DeferredAction;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final Activity activity;

    public ActivityTask(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Request code 1001 comes back in the activity's permission result so it can be
                // matched to this camera request.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 1001);
                return;
            case 1:
                // API 33 split image access into READ_MEDIA_IMAGES, so the permission name is
                // picked by SDK level; code 1002 keeps it apart from the camera request.
                ActivityCompat.requestPermissions(activity,
                        Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"}
                        : new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1002);
                return;
            default:
                // A finishing activity is left alone, so the task then does nothing.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        Class activityThreadClass = RecreateHelper.activityThreadClass;
                        activity.recreate();
                    } else {
                        Class activityThreadClass = RecreateHelper.activityThreadClass;
                        boolean isApi26Or27 = sdk == 26 || sdk == 27;
                        Method relaunchMethod = RecreateHelper.relaunchMethod;
                        // On API 26 and 27 the reflected relaunch method must exist; every pre-28
                        // level also needs at least one of the two stop methods, or control drops
                        // to the plain recreate.
                        if ((!isApi26Or27 || relaunchMethod != null)
                                && (RecreateHelper.performStopLegacyMethod != null
                                        || RecreateHelper.performStopMethod != null)) {
                            try {
                                // A null token or null main thread leaves the try without
                                // returning, which also ends in the plain recreate.
                                Object token = RecreateHelper.tokenField.get(activity);
                                if (token != null) {
                                    Object mainThread = RecreateHelper.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        // Callbacks are registered and the first deferred action
                                        // is posted before the relaunch, so both are in place
                                        // while it runs.
                                        RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler mainHandler = RecreateHelper.mainHandler;
                                        mainHandler.post(new DeferredAction(callbacks, token, 15, false));
                                        try {
                                            if (isApi26Or27) {
                                                // Only API 26 and 27 reach this branch; the token is
                                                // passed with null, zero and false filling the
                                                // remaining parameters.
                                                relaunchMethod.invoke(mainThread, token, null, null, 0, false,
                                                        null, null, false, false);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in finally so the second deferred action,
                                            // which receives the application and callbacks, is
                                            // queued even when the relaunch throws.
                                            mainHandler.post(new DeferredAction(application, callbacks, 16, false));
                                        }
                                        // Returning here skips the fallback recreate, so the
                                        // activity is relaunched only once.
                                        return;
                                    }
                                }
                            } catch (Throwable e) {
                                // fall back to a plain recreate below
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
        }
    }
}
