package app.permission;

import android.app.NotificationManager;

/**
 * Whether the user lets this app post notifications.
 */
public final class NotificationPermissionChecker {
    private NotificationPermissionChecker() {
    }

    public static boolean isNotificationEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
