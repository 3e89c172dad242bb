/*
 * Keeps the day picker's range in step with year and month changes on the share screen, then posts
 * a PickerResetTask for the changed picker. Modes 0 and 1 refresh the start date group with reset
 * codes 3 and 4. Mode 2 and any other value refresh the end date group with codes 1 and 0. Which
 * picker a listener serves depends on the mode it was built with.
 */
package app.lock;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 门锁权限分享页面数字选择器值变化监听器。
 */
public final class LockPermissionPickerListener
        implements android.widget.NumberPicker.OnValueChangeListener {

    public final LockPermissionShareActivity activity;
    public final int mode;

    public LockPermissionPickerListener(LockPermissionShareActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onValueChange(android.widget.NumberPicker p, int oldV, int newV) {
        switch (mode) {
            case 0:
                // The day range is refreshed at once from the new month and year. The reset is
                // posted to the main handler, so it runs only after this value-change callback has
                // returned.
                LockPermissionShareActivity.updateDayRange(activity.startMonthPicker,
                        activity.startYearPicker, activity.startDayPicker);
                activity.mainHandler.post(new PickerResetTask(activity, p, 3));
                break;
            case 1:
                LockPermissionShareActivity.updateDayRange(activity.startMonthPicker,
                        activity.startYearPicker, activity.startDayPicker);
                activity.mainHandler.post(new PickerResetTask(activity, p, 4));
                break;
            case 2:
                LockPermissionShareActivity.updateDayRange(activity.endMonthPicker,
                        activity.endYearPicker, activity.endDayPicker);
                activity.mainHandler.post(new PickerResetTask(activity, p, 1));
                break;
            default:
                LockPermissionShareActivity.updateDayRange(activity.endMonthPicker,
                        activity.endYearPicker, activity.endDayPicker);
                activity.mainHandler.post(new PickerResetTask(activity, p, 0));
                break;
        }
    }
}
