package app.permission;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Holds the system notification manager, from which PermissionChecker reads whether
 * notifications are on below API 33.
 */
public final class NotificationSettingsHolder {
    public final NotificationManager enabled;

    public NotificationSettingsHolder(Context context) {
        this.enabled = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
