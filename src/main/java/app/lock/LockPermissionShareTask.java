/*
 * Runs one of three UI jobs on the lock sharing screen, chosen by mode. Mode 0 makes all ten start
 * and end date-time pickers bold. Mode 1 refreshes the gateway status. Any other value shows a
 * network error and restores the share button. These jobs touch views, so the task has to run on
 * the main thread, for example by posting it to a main-thread handler.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 门锁权限分享页面异步任务执行器。
 */
public final class LockPermissionShareTask
        implements Runnable {

    public final LockPermissionShareActivity activity;
    public final int mode;

    public LockPermissionShareTask(LockPermissionShareActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Both groups are styled, including the hour and minute pickers, so all ten
                // pickers end up looking the same.
                LockPermissionShareActivity.applyBoldToPicker(activity.startYearPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.startMonthPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.startDayPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.startHourPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.startMinutePicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.endYearPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.endMonthPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.endDayPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.endHourPicker);
                LockPermissionShareActivity.applyBoldToPicker(activity.endMinutePicker);
                break;
            case 1: {
                int i1 = LockPermissionShareActivity.DEFAULT_INDEX;
                // The gateway status refresh is handed wholly to the activity; this task adds
                // nothing around it.
                activity.refreshGatewayStatus();
                break;
            }
            default: {
                int i2 = LockPermissionShareActivity.DEFAULT_INDEX;
                Toast.makeText(activity, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                // Re-enabling the button and restoring its label lets the user tap share again
                // after the network error.
                activity.shareButton.setEnabled(true);
                activity.shareButton.setText("分享门锁权限");
                break;
            }
        }
    }
}
