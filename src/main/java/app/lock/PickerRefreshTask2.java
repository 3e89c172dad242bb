/*
 * Bolds the text of one NumberPicker when run from a handler. Every mode value, 0 to 3 and any
 * other, calls the same static boldNumberPickerText with the stored picker, so the mode does not
 * change the result.
 */
package app.lock;

import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

public final class PickerRefreshTask2 implements Runnable {

    public final int mode;
    public final NumberPicker picker;

    public final SharedPermissionsManageActivity activity;

    public PickerRefreshTask2(SharedPermissionsManageActivity sharedPermissionsManageActivity, NumberPicker numberPicker, int i) {
        this.mode = i;
        this.activity = sharedPermissionsManageActivity;
        this.picker = numberPicker;
    }

    @Override
    public final void run() {
        NumberPicker picker = this.picker;
        SharedPermissionsManageActivity activity = this.activity;
        // Modes come from the two picker listeners: 1 from PermissionPickerChangeListener, and 0,
        // 2, 3 or 4 from PermissionPickerListener.
        switch (this.mode) {
            case 0:
                int i = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.boldNumberPickerText(picker);
                return;
            case 1:
                int i2 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.boldNumberPickerText(picker);
                return;
            case 2:
                int i3 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.boldNumberPickerText(picker);
                return;
            case 3:
                int i4 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.boldNumberPickerText(picker);
                return;
            default:
                int i5 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.boldNumberPickerText(picker);
                return;
        }
    }
}
