/*
 * Reacts to a NumberPicker value change by posting a PickerResetTask in mode 2 to the activity's
 * mainHandler. The restyle and focus clear then run later on that handler's thread, not inside the
 * change callback.
 */
package app.lock;

import android.os.Handler;
import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 选择器数值变化时在主线程刷新选择器样式
 */
public final class PickerValueChangeListener implements NumberPicker.OnValueChangeListener {
    public final LockPermissionShareActivity activity;
    public final NumberPicker picker;

    public PickerValueChangeListener(LockPermissionShareActivity lockPermissionShareActivity, NumberPicker numberPicker) {
        this.activity = lockPermissionShareActivity;
        this.picker = numberPicker;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        LockPermissionShareActivity activity = this.activity;
        Handler mainHandler = activity.mainHandler;

        // Uses the picker captured at construction, not the picker passed in as an argument.
        mainHandler.post(new PickerResetTask(activity, this.picker, 2));
    }
}
