/*
 * Radio-group listener that shows or hides layouts by whether the checked button is
 * btnTypeNoEndTime. Kind 0 acts on the permission share screen; any other kind acts on a single
 * LinearLayout given as target. The target is typed as KeyEvent.Callback, which both an Activity
 * and a View implement, so either can be stored.
 */
package app.lock;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

public final class RadioVisibilityListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public RadioVisibilityListener(KeyEvent.Callback callback, int i) {
        this.kind = i;
        this.target = callback;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.kind) {
            case 0:
                LockPermissionShareActivity lockPermissionShareActivity = (LockPermissionShareActivity) this.target;
                // Each choice other than no end time checks the exclusive box again, resetting any
                // earlier uncheck, and hides the time layout.
                if (i != R.id.btnTypeNoEndTime) {
                    lockPermissionShareActivity.optionLayout.setVisibility(0);
                    lockPermissionShareActivity.exclusiveCheck.setChecked(true);
                    lockPermissionShareActivity.timeLayout.setVisibility(8);
                    // Focus is cleared from the user input first. The keyboard is then hidden
                    // through whichever view holds focus afterwards; when no view is focused it is
                    // left as it is.
                    lockPermissionShareActivity.userInput.clearFocus();
                    View currentFocus = lockPermissionShareActivity.getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) lockPermissionShareActivity.getSystemService("input_method");
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }
                } else {
                    lockPermissionShareActivity.optionLayout.setVisibility(8);
                }
                break;
            default:
                LinearLayout endTimeLayout = (LinearLayout) this.target;
                // This kind only toggles visibility: shown for every choice except no end time.
                if (i != R.id.btnTypeNoEndTime) {
                    endTimeLayout.setVisibility(0);
                } else {
                    endTimeLayout.setVisibility(8);
                }
                break;
        }
    }
}
