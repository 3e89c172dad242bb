/*
 * Wraps startForeground so that a system refusal to start a foreground service is logged as a
 * warning instead of reaching the caller.
 */
package app.foreground;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.util.Log;

import androidx.work.impl.foreground.SystemForegroundService;

import logging.LogHelper;

public abstract class ForegroundCompat {

    /**
     * 启动前台服务；若系统抛出 ForegroundServiceStartNotAllowedException，则只记录警告，不让其崩溃。
     *
     * @param service        要启动前台服务的 Service 实例
     * @param notificationId  通知 ID
     * @param notification    前台通知实例
     * @param serviceType     前台服务类型
     */
    public static void startForegroundSafely(
            Service service, int notificationId, Notification notification, int serviceType) {
        try {
            service.startForeground(notificationId, notification, serviceType);
        } catch (ForegroundServiceStartNotAllowedException e) {
            LogHelper logger = LogHelper.getInstance();
            String tag = SystemForegroundService.f;
            // The warning is written only when the shared logger's level is 5 or lower, 5 being
            // Android's Log.WARN value; otherwise the refusal is dropped silently. Other
            // exceptions from startForeground still propagate.
            if (logger.level <= 5) {
                Log.w(tag, "Unable to start foreground service", e);
            }
        }
    }
}
