/*
 * Registers broadcast receivers and starts foreground services through one place. A not-exported
 * receiver given no permission is instead guarded by a permission named after the app's package;
 * the app must hold it, or registration throws. Otherwise registration passes the given permission
 * and only the lowest flag bit to the framework.
 */
package app.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public abstract class ReceiverRegistrar {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String broadcastPermission, Handler schedulerHandler, int flags) {
        int exportedCheck = 4; // RECEIVER_NOT_EXPORTED

        if ((flags & exportedCheck) != 0 && broadcastPermission == null) {
            // Non-exported receivers are guarded by an app-specific permission instead
            String permSuffix = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // For example, package "x.y" gives "x.y.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION".
            String generatedPermission = context.getPackageName() + permSuffix;
            if (PermissionChecker.checkOpPermission(context, generatedPermission) == 0) {
                // This overload takes no flags, so the permission alone limits who can send.
                return context.registerReceiver(receiver, intentFilter, generatedPermission, schedulerHandler);
            } else {
                throw new RuntimeException("Permission " +
                        generatedPermission +
                        " is required by your application to receive broadcasts, please add it to your manifest");
            }
        }

        // Masking with 1 drops every other flag bit, including 4 when a permission was supplied.
        return context.registerReceiver(receiver, intentFilter, broadcastPermission, schedulerHandler, flags & 1);
    }

    public static ComponentName startForegroundServiceCompat(Context context, Intent serviceIntent) {
        return context.startForegroundService(serviceIntent);
    }
}
