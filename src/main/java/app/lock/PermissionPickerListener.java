/*
 * Listens to one of three linked pickers on the shared-permissions screen. On each change it
 * recomputes the day picker's maximum from all three pickers, then posts a task that bolds the
 * changed picker's text. The mode only decides which mode the posted task gets: modes 0, 1 and 2
 * post 0, 3 and 2, and any other mode posts 4.
 */
package app.lock;

import android.os.Handler;
import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

public final class PermissionPickerListener implements NumberPicker.OnValueChangeListener {

    public final int mode;
    public final Handler handler;

    public final NumberPicker pickerFirst;

    public final NumberPicker pickerSecond;

    public final NumberPicker pickerThird;

    public final SharedPermissionsManageActivity activity;

    public PermissionPickerListener(SharedPermissionsManageActivity sharedPermissionsManageActivity, NumberPicker numberPicker, NumberPicker numberPicker2, NumberPicker numberPicker3, Handler handler, int i) {
        this.mode = i;
        this.activity = sharedPermissionsManageActivity;
        this.pickerFirst = numberPicker;
        this.pickerSecond = numberPicker2;
        this.pickerThird = numberPicker3;
        this.handler = handler;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Handler handler2 = this.handler;
        SharedPermissionsManageActivity activity = this.activity;
        NumberPicker pickerThird = this.pickerThird;
        NumberPicker pickerSecond = this.pickerSecond;
        NumberPicker pickerFirst = this.pickerFirst;
        switch (this.mode) {
            case 0:
                int i = SharedPermissionsManageActivity.DEFAULT_CODE;
                // The range update runs at once inside the callback; only the bolding is deferred
                // through the handler.
                SharedPermissionsManageActivity.updateDayPickerMax(pickerFirst, pickerSecond, pickerThird);
                // The picker bolded here is the callback's own argument, the one whose value
                // changed, not a stored picker.
                handler2.post(new PickerRefreshTask2(activity, picker, 0));
                return;
            case 1:
                int i2 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.updateDayPickerMax(pickerFirst, pickerSecond, pickerThird);
                handler2.post(new PickerRefreshTask2(activity, picker, 3));
                return;
            case 2:
                int i3 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.updateDayPickerMax(pickerFirst, pickerSecond, pickerThird);
                handler2.post(new PickerRefreshTask2(activity, picker, 2));
                return;
            default:
                int i4 = SharedPermissionsManageActivity.DEFAULT_CODE;
                SharedPermissionsManageActivity.updateDayPickerMax(pickerFirst, pickerSecond, pickerThird);
                handler2.post(new PickerRefreshTask2(activity, picker, 4));
                return;
        }
    }
}
