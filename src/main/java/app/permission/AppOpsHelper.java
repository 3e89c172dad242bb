package app.permission;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op lookups for PermissionChecker.checkOpPermission: the op behind a permission and its
 * note for this package.
 */
public final class AppOpsHelper {
    private AppOpsHelper() {
    }

    /** The app op that guards the permission, or null when it has none. */
    public static String toOpString(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    /** The op's mode for the package (0 is allowed), noted on behalf of this app without throwing. */
    public static int checkOp(AppOpsManager manager, String op, String packageName) {
        return manager.noteProxyOpNoThrow(op, packageName);
    }
}
