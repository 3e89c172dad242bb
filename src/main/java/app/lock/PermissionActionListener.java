/*
 * Handles the two buttons on a shared-permission row. Kind 0 asks for confirmation before revoking
 * the share, and any other kind opens an edit dialog prefilled from the row's PermissionData. Both
 * paths first pass a debounce key, built from the adapter's lock id and the item's user id,
 * through MultiCallback. Both do nothing if the adapter lacks the matching callback. The edit path
 * wires picker listeners, posts a delayed picker refresh and gives every input view to
 * GatewayScheduleDialogListener for the positive button.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import app.ui.chip.ChipCheckedDispatcher;

import java.util.Calendar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class PermissionActionListener implements android.view.View.OnClickListener {
    /**
     * 0 selects revoke and any other value selects edit. PermissionListAdapter builds kind 0 for
     * the primary button and kind 1 for the edit button.
     */
    public final int kind;
    public final PermissionListAdapter owner;
    public final PermissionData item;

    public PermissionActionListener(PermissionListAdapter owner, PermissionData item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0:
                final PermissionData permission = item;
                PermissionRefreshCallback deleteCallback = this.owner.revokeTarget;
                // The key is per lock and user, with the lock id upper-cased so that case variants
                // collide. For example, lock "ab12" and user "u7" give
                // "revoke_permission_AB12_u7". A null part becomes "unknown", so every item on one
                // lock with a null user id shares a single key.
                if (MultiCallback.getInstance().tryAcquireDebounce("revoke_permission_" + (this.owner.lockId != null ? this.owner.lockId.toUpperCase() : "unknown") + "_" + (permission.userId != null ? permission.userId : "unknown"))) {
                    if (deleteCallback != null) {
                        SharedPermissionsManageActivity activity = deleteCallback.activity;
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle("确认取消分享");
                        builder.setMessage("确定要取消分享给 " + permission.userName + " 的权限吗？");
                        // Confirmation goes to DialogClickListener kind 3 with the activity and
                        // the item. The negative button has no listener and only closes the
                        // dialog.
                        builder.setPositiveButton("确定", new DialogClickListener(activity, permission, 3));
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                }
                break;
            default:
                final PermissionData permissionData = item;
                PermissionRefreshCallback editCallback = this.owner.editTarget;
                if (MultiCallback.getInstance().tryAcquireDebounce("edit_permission_" + (this.owner.lockId != null ? this.owner.lockId.toUpperCase() : "unknown") + "_" + (permissionData.userId != null ? permissionData.userId : "unknown"))) {
                    if (editCallback != null) {
                        final SharedPermissionsManageActivity par = editCallback.activity;
                        // Only the activity's owner flag gates editing: a non-owner gets a long
                        // toast, and the dialog is never built.
                        if (!par.isOwner) {
                            Toast.makeText(par, "权限不足，无法执行此操作", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The layout and view ids are resource ids. Every view below except
                        // etRemark is used without a null check, so the layout must contain all of
                        // them.
                        View dv = par.getLayoutInflater().inflate(2131427403, null);
                        final EditText etRemark = dv.findViewById(2131230984);
                        final CheckBox cbRemote = dv.findViewById(2131230885);
                        final CheckBox cbBle = dv.findViewById(2131230884);
                        RadioGroup rgTypes = dv.findViewById(2131231216);
                        RadioButton rbPermanent = dv.findViewById(2131231206);
                        RadioButton rbTimed = dv.findViewById(2131231207);
                        LinearLayout llTimed = dv.findViewById(2131231069);
                        final CheckBox cbStartImmediately = dv.findViewById(2131230886);
                        LinearLayout llStartTimeContainer = dv.findViewById(2131231068);
                        final NumberPicker npStartYear = dv.findViewById(2131231174);
                        final NumberPicker npStartMonth = dv.findViewById(2131231173);
                        final NumberPicker npStartDay = dv.findViewById(2131231170);
                        final NumberPicker npStartHour = dv.findViewById(2131231171);
                        final NumberPicker npStartMinute = dv.findViewById(2131231172);
                        final NumberPicker npEndYear = dv.findViewById(2131231169);
                        final NumberPicker npEndMonth = dv.findViewById(2131231168);
                        final NumberPicker npEndDay = dv.findViewById(2131231165);
                        final NumberPicker npEndHour = dv.findViewById(2131231166);
                        final NumberPicker npEndMinute = dv.findViewById(2131231167);
                        // One main-looper handler is shared by all picker listeners and by the
                        // delayed refresh task.
                        Handler handler = new Handler(Looper.getMainLooper());

                        if (etRemark != null) etRemark.setText(permissionData.userName != null ? permissionData.userName : "");
                        cbRemote.setChecked(permissionData.remoteAllowed);
                        cbBle.setChecked(permissionData.bleAllowed);

                        // By default the start is now and the end is exactly one day later, to the
                        // minute. A permanent share keeps these defaults, and a timed share
                        // overwrites them below.
                        Calendar now = Calendar.getInstance();
                        Calendar tomorrow = Calendar.getInstance();
                        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                        // The year pickers for both start and end span 2024 to 2099.
                        npStartYear.setMinValue(2024);
                        npStartYear.setMaxValue(2099);
                        npStartYear.setValue(now.get(Calendar.YEAR));
                        npStartMonth.setMinValue(1);
                        npStartMonth.setMaxValue(12);
                        // Calendar.MONTH is zero-based, so one is added to get the 1 to 12 picker
                        // value; for example, March gives 2 + 1 = 3.
                        npStartMonth.setValue(now.get(Calendar.MONTH) + 1);
                        npStartDay.setMinValue(1);
                        // The day range starts at 31 here and is narrowed to the real month length
                        // by updateDayPickerMax below.
                        npStartDay.setMaxValue(31);
                        npStartDay.setValue(now.get(Calendar.DAY_OF_MONTH));
                        npStartHour.setMinValue(0);
                        npStartHour.setMaxValue(23);
                        npStartHour.setValue(now.get(Calendar.HOUR_OF_DAY));
                        npStartMinute.setMinValue(0);
                        npStartMinute.setMaxValue(59);
                        npStartMinute.setValue(now.get(Calendar.MINUTE));
                        npEndYear.setMinValue(2024);
                        npEndYear.setMaxValue(2099);
                        npEndYear.setValue(tomorrow.get(Calendar.YEAR));
                        npEndMonth.setMinValue(1);
                        npEndMonth.setMaxValue(12);
                        npEndMonth.setValue(tomorrow.get(Calendar.MONTH) + 1);
                        npEndDay.setMinValue(1);
                        npEndDay.setMaxValue(31);
                        npEndDay.setValue(tomorrow.get(Calendar.DAY_OF_MONTH));
                        npEndHour.setMinValue(0);
                        npEndHour.setMaxValue(23);
                        npEndHour.setValue(tomorrow.get(Calendar.HOUR_OF_DAY));
                        npEndMinute.setMinValue(0);
                        npEndMinute.setMaxValue(59);
                        npEndMinute.setValue(tomorrow.get(Calendar.MINUTE));

                        // Both month pickers show the labels 1 to 12, matching their min of 1 and
                        // max of 12.
                        String[] monthValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
                        npStartMonth.setDisplayedValues(monthValues);
                        npEndMonth.setDisplayedValues(monthValues);
                        // These calls must come after the year and month values above are set,
                        // because the day limit is derived from those two pickers.
                        SharedPermissionsManageActivity.updateDayPickerMax(npStartMonth, npStartYear, npStartDay);
                        SharedPermissionsManageActivity.updateDayPickerMax(npEndMonth, npEndYear, npEndDay);
                        // The start-time block starts hidden while start-immediately is checked. A
                        // ChipCheckedDispatcher bound to that block becomes the checkbox's change
                        // listener.
                        cbStartImmediately.setChecked(true);
                        llStartTimeContainer.setVisibility(View.GONE);
                        cbStartImmediately.setOnCheckedChangeListener(new ChipCheckedDispatcher(llStartTimeContainer, 2));
                        // An expiresAt above zero marks a timed share; zero or less means
                        // permanent.
                        if (permissionData.expiresAt > 0) {
                            rbTimed.setChecked(true);
                            llTimed.setVisibility(View.VISIBLE);
                            Calendar endCalendar = Calendar.getInstance();
                            // expiresAt is in epoch seconds, so it is multiplied by 1000 to get
                            // milliseconds; for example, 1700000000 becomes 1700000000000.
                            endCalendar.setTimeInMillis(permissionData.expiresAt * 1000L);
                            npEndYear.setValue(endCalendar.get(Calendar.YEAR));
                            npEndMonth.setValue(endCalendar.get(Calendar.MONTH) + 1);
                            // The day limit is recomputed for the stored month before the day is
                            // set, so the stored day is placed within its own month's range and
                            // not the default month's.
                            SharedPermissionsManageActivity.updateDayPickerMax(npEndMonth, npEndYear, npEndDay);
                            npEndDay.setValue(endCalendar.get(Calendar.DAY_OF_MONTH));
                            npEndHour.setValue(endCalendar.get(Calendar.HOUR_OF_DAY));
                            npEndMinute.setValue(endCalendar.get(Calendar.MINUTE));
                            // A stored start is loaded only for timed shares with startsAt above
                            // zero. Loading it unchecks start-immediately and shows the start
                            // block; otherwise the start stays at now.
                            if (permissionData.startsAt > 0) {
                                Calendar startCalendar = Calendar.getInstance();
                                startCalendar.setTimeInMillis(permissionData.startsAt * 1000L);
                                npStartYear.setValue(startCalendar.get(Calendar.YEAR));
                                npStartMonth.setValue(startCalendar.get(Calendar.MONTH) + 1);
                                SharedPermissionsManageActivity.updateDayPickerMax(npStartMonth, npStartYear, npStartDay);
                                npStartDay.setValue(startCalendar.get(Calendar.DAY_OF_MONTH));
                                npStartHour.setValue(startCalendar.get(Calendar.HOUR_OF_DAY));
                                npStartMinute.setValue(startCalendar.get(Calendar.MINUTE));
                                cbStartImmediately.setChecked(false);
                                llStartTimeContainer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            rbPermanent.setChecked(true);
                            llTimed.setVisibility(View.GONE);
                        }

                        // This listener is attached after rbTimed or rbPermanent is checked, so
                        // the prefill does not fire it. Later switches toggle llTimed through
                        // RadioVisibilityListener kind 1.
                        rgTypes.setOnCheckedChangeListener(new RadioVisibilityListener(llTimed, 1));
                        // The month and year pickers of each range get a PermissionPickerListener,
                        // kinds 0 to 3. Each listener holds that range's month, year and day
                        // pickers and the shared handler.
                        npStartMonth.setOnValueChangedListener(new PermissionPickerListener(par, npStartMonth, npStartYear, npStartDay, handler, 0));
                        npStartYear.setOnValueChangedListener(new PermissionPickerListener(par, npStartMonth, npStartYear, npStartDay, handler, 1));
                        npEndMonth.setOnValueChangedListener(new PermissionPickerListener(par, npEndMonth, npEndYear, npEndDay, handler, 2));
                        npEndYear.setOnValueChangedListener(new PermissionPickerListener(par, npEndMonth, npEndYear, npEndDay, handler, 3));

                        // The day, hour and minute pickers of both ranges each get a
                        // PermissionPickerChangeListener built around that picker.
                        NumberPicker[] pickers = {npStartDay, npStartHour, npStartMinute, npEndDay, npEndHour, npEndMinute};
                        for (int i = 0; i < pickers.length; i++) {
                            final NumberPicker np = pickers[i];
                            np.setOnValueChangedListener(new PermissionPickerChangeListener(par, handler, np));
                        }
                        // The refresh of all ten pickers runs about 100 ms after this click. By
                        // then the dialog created and shown later in this same call is already on
                        // screen.
                        handler.postDelayed(new PickerRefreshTask(par, npStartYear, npStartMonth, npStartDay, npStartHour, npStartMinute, npEndYear, npEndMonth, npEndDay, npEndHour, npEndMinute), 100L);
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(par);
                        dialogBuilder.setTitle("修改权限");
                        dialogBuilder.setView(dv);
                        // The listener receives the views themselves plus the original
                        // PermissionData, so it reads the values the user leaves in the views, not
                        // the prefilled ones.
                        dialogBuilder.setPositiveButton("确定", new GatewayScheduleDialogListener(par, etRemark, cbRemote, cbBle, rbTimed, npEndYear, npEndMonth, npEndDay, npEndHour, npEndMinute, cbStartImmediately, npStartYear, npStartMonth, npStartDay, npStartHour, npStartMinute, permissionData));
                        dialogBuilder.setNegativeButton("取消", null);
                        dialogBuilder.create().show();
                        break;
                    }
                }
                break;
        }
    }
}
