/*
 * Runnable posted to restyle a NumberPicker with LockPermissionShareActivity.applyBoldToPicker and
 * then take focus away from the activity's userInput field. Every mode value, including unknown
 * ones, runs the same two steps in the same order, so mode does not change what happens.
 */
package app.lock;

import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 刷新选择器样式并清除输入框焦点
 */
public final class PickerResetTask implements Runnable {
    public final LockPermissionShareActivity activity;
    public final NumberPicker picker;
    public final int mode;

    public PickerResetTask(LockPermissionShareActivity lockPermissionShareActivity, NumberPicker numberPicker, int i) {
        this.mode = i;
        this.activity = lockPermissionShareActivity;
        this.picker = numberPicker;
    }

    @Override
    public final void run() {
        NumberPicker picker = this.picker;
        LockPermissionShareActivity activity = this.activity;

        // userInput must be non-null when this runs, because clearFocus is called on it in every
        // branch.
        switch (mode) {
            case 0:
                LockPermissionShareActivity.applyBoldToPicker(picker);
                activity.userInput.clearFocus();
                break;
            case 1:
                LockPermissionShareActivity.applyBoldToPicker(picker);
                activity.userInput.clearFocus();
                break;
            case 2:
                LockPermissionShareActivity.applyBoldToPicker(picker);
                activity.userInput.clearFocus();
                break;
            case 3:
                LockPermissionShareActivity.applyBoldToPicker(picker);
                activity.userInput.clearFocus();
                break;
            default:
                LockPermissionShareActivity.applyBoldToPicker(picker);
                activity.userInput.clearFocus();
                break;
        }
    }
}
