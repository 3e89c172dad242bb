package app.permission;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op checks of API 29 and later for PermissionChecker.checkOpPermission.
 */
public final class AppOpsAccess {
    private AppOpsAccess() {
    }

    public static AppOpsManager getManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    /** The op's mode for that uid and package (0 is allowed), without throwing. */
    public static int checkOpNoThrow(AppOpsManager manager, String op, int uid, String packageName) {
        return manager.checkOpNoThrow(op, uid, packageName);
    }

    /** The package name the system attributes this context's app ops to. */
    public static String resolvePackageName(Context context) {
        return context.getOpPackageName();
    }
}
