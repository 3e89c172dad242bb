package app.lock;

import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

/**
 * Restyles the ten pickers of the edit-permission dialog once the dialog has been laid out.
 */
public final class PickerRefreshTask implements Runnable {
    public final SharedPermissionsManageActivity activity;
    public final NumberPicker[] pickers;

    public PickerRefreshTask(SharedPermissionsManageActivity activity, NumberPicker startYear, NumberPicker startMonth, NumberPicker startDay, NumberPicker startHour, NumberPicker startMinute, NumberPicker endYear, NumberPicker endMonth, NumberPicker endDay, NumberPicker endHour, NumberPicker endMinute) {
        this.activity = activity;
        this.pickers = new NumberPicker[]{startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour, endMinute};
    }

    @Override
    public final void run() {
        for (NumberPicker picker : this.pickers) {
            SharedPermissionsManageActivity.boldNumberPickerText(picker);
        }
    }
}
