/*
 * Reacts to a NumberPicker value change by posting a task that bolds the text of the picker given
 * at construction, not the one passed to the callback.
 */
package app.lock;

import android.os.Handler;
import android.widget.NumberPicker;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

public final class PermissionPickerChangeListener implements NumberPicker.OnValueChangeListener {

    public final NumberPicker picker;
    public final Handler handler;

    public final SharedPermissionsManageActivity activity;

    public PermissionPickerChangeListener(SharedPermissionsManageActivity sharedPermissionsManageActivity, Handler handler2, NumberPicker numberPicker) {
        this.activity = sharedPermissionsManageActivity;
        this.handler = handler2;
        this.picker = numberPicker;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int i = SharedPermissionsManageActivity.DEFAULT_CODE;
        SharedPermissionsManageActivity activity = this.activity;
        // getClass() only forces a NullPointerException here if the activity is null.
        activity.getClass();
        // Posting defers the bolding to a later turn of the handler's looper, after this callback
        // has returned.
        this.handler.post(new PickerRefreshTask2(activity, this.picker, 1));
    }
}
