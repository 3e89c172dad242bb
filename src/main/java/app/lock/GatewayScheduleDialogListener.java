package app.lock;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Toast;

import app.device3.EditTextHelper;
import session.SessionManager;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.util.Calendar;

/**
 * Confirm button of the edit-permission dialog: reads the remark, the two permission boxes and
 * the validity window (epoch seconds; a permanent share ends at 0), and sends the update for the
 * permission's id off the UI thread.
 */
public final class GatewayScheduleDialogListener implements DialogInterface.OnClickListener {
    public final SharedPermissionsManageActivity activity;
    public final EditText remarkInput;
    public final CheckBox remoteCheck;
    public final CheckBox bleCheck;
    public final RadioButton timedOption;
    public final NumberPicker[] endPickers;
    public final CheckBox startNowCheck;
    public final NumberPicker[] startPickers;
    public final PermissionData permission;

    public GatewayScheduleDialogListener(SharedPermissionsManageActivity activity, EditText remarkInput, CheckBox remoteCheck, CheckBox bleCheck, RadioButton timedOption, NumberPicker endYear, NumberPicker endMonth, NumberPicker endDay, NumberPicker endHour, NumberPicker endMinute, CheckBox startNowCheck, NumberPicker startYear, NumberPicker startMonth, NumberPicker startDay, NumberPicker startHour, NumberPicker startMinute, PermissionData permission) {
        this.activity = activity;
        this.remarkInput = remarkInput;
        this.remoteCheck = remoteCheck;
        this.bleCheck = bleCheck;
        this.timedOption = timedOption;
        this.endPickers = new NumberPicker[]{endYear, endMonth, endDay, endHour, endMinute};
        this.startNowCheck = startNowCheck;
        this.startPickers = new NumberPicker[]{startYear, startMonth, startDay, startHour, startMinute};
        this.permission = permission;
    }

    public static long epochSeconds(NumberPicker[] pickers) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(pickers[0].getValue(), pickers[1].getValue() - 1, pickers[2].getValue(), pickers[3].getValue(), pickers[4].getValue(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean remoteAllowed = this.remoteCheck.isChecked();
        boolean bleAllowed = this.bleCheck.isChecked();
        if (!remoteAllowed && !bleAllowed) {
            Toast.makeText(this.activity, "请至少选择一种权限", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        long startsAt = now;
        long expiresAt = 0;
        if (this.timedOption.isChecked()) {
            if (!this.startNowCheck.isChecked()) {
                startsAt = epochSeconds(this.startPickers);
            }
            expiresAt = epochSeconds(this.endPickers);
            if (expiresAt <= startsAt) {
                Toast.makeText(this.activity, "结束时间必须晚于起始时间", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String userId = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this.activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        String remark = this.remarkInput != null ? EditTextHelper.getTrimmedText(this.remarkInput) : null;
        String endpoint = "/api/lock-permissions/" + this.permission.id + "?userId=" + userId;
        new Thread(new PermissionUpdateTask(this.activity, TextUtils.isEmpty(remark) ? null : remark, remoteAllowed, bleAllowed, expiresAt, startsAt, this.permission, endpoint)).start();
    }
}
