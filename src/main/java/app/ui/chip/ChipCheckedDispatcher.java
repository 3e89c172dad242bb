package app.ui.chip;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * One listener class serves four unrelated checkboxes; kind picks which, and target must be of the
 * type that kind's branch casts to, or the cast throws.
 */
public final class ChipCheckedDispatcher implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final KeyEvent.Callback target;

    public ChipCheckedDispatcher(KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.target = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // 8 is View.GONE and 0 is View.VISIBLE; each branch below flips one of them.
        int i = 8;
        switch (this.kind) {
            case 0:
                // material 1.4.0's Chip hands a check change to its internal listener itself, in
                // Chip.setChecked, so nothing is forwarded here.
                return;
            case 1:
                LockPermissionShareActivity lockPermissionShareActivity = (LockPermissionShareActivity) target;
                // Checking "start now" hides the time layout (as RadioVisibilityListener does when
                // it checks the box), the reverse of the owner section in the default branch.
                lockPermissionShareActivity.timeLayout.setVisibility(z ? 8 : 0);
                return;
            case 2:
                LinearLayout linearLayout = (LinearLayout) target;
                if (!z) {
                    i = 0;
                }
                linearLayout.setVisibility(i);
                return;
            default:
                // Any kind other than 0, 1 or 2 lands here, so a wrong kind fails as a
                // ClassCastException rather than doing nothing.
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) target;
                if (z) {
                    i = 0;
                }
                deviceConfigActivity.ownerSection.setVisibility(i);
                return;
        }
    }
}
