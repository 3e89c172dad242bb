package app.activitysupport;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The framework members that ActivityTask's recreate path (API below 28) reaches by reflection.
 * A member that cannot be found stays null, and the caller falls back to a plain recreate.
 */
public final class RecreateHelper {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class activityThreadClass = findClass("android.app.ActivityThread");
    public static final Field mainThreadField = findField(Activity.class, "mMainThread");
    public static final Field tokenField = findField(Activity.class, "mToken");
    public static final Method performStopLegacyMethod = findMethod(activityThreadClass, "performStopActivity",
            android.os.IBinder.class, boolean.class);
    public static final Method performStopMethod = findMethod(activityThreadClass, "performStopActivity",
            android.os.IBinder.class, boolean.class, String.class);
    public static final Method relaunchMethod = findMethod(activityThreadClass, "requestRelaunchActivity",
            android.os.IBinder.class, java.util.List.class, java.util.List.class, int.class, boolean.class,
            android.content.res.Configuration.class, android.content.res.Configuration.class, boolean.class,
            boolean.class);

    private static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Field findField(Class owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Method findMethod(Class owner, String name, Class... parameterTypes) {
        if (owner == null) {
            return null;
        }
        try {
            Method method = owner.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }
}
