/*
 * Touch listener with two behaviours chosen by kind. On the permission share screen, a touch down
 * drops focus from the user input and hides the keyboard. Otherwise, release events are fed to a
 * ClickDebouncer that tracks whether releases come in quick succession. Both paths return false,
 * so the touch still reaches the view's normal handling.
 */
package app.lock;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

import input.ClickDebouncer;

public final class InputTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public InputTouchListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                LockPermissionShareActivity lockPermissionShareActivity = (LockPermissionShareActivity) this.target;
                // A touch outside the user input drops its focus and hides the keyboard
                if (motionEvent.getAction() == 0) {
                    // Action 0 is ACTION_DOWN, so this runs once per touch, at its start.
                    View currentFocus = lockPermissionShareActivity.getCurrentFocus();
                    // Only the user input field loses focus; another focused view is left alone.
                    if (currentFocus != null && currentFocus == lockPermissionShareActivity.userInput) {
                        currentFocus.clearFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) lockPermissionShareActivity.getSystemService("input_method");
                        // getSystemService can return null, and then the keyboard is left as it
                        // is.
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }
                }
                return false;
            default:
                ClickDebouncer clickDebouncer = (ClickDebouncer) this.target;
                int action = motionEvent.getAction();
                // Action 1 is ACTION_UP; presses and moves are ignored.
                if (action == 1) {
                    // A release more than 300 ms after the previous one is not part of the same sequence
                    long elapsed = System.currentTimeMillis() - clickDebouncer.lastTouchTime;
                    // A negative gap, from a clock set back, also counts as a break. Example:
                    // releases at 1000 and 1250 ms keep armed true, while releases at 1000 and
                    // 1400 ms clear it before fire.
                    if (elapsed < 0 || elapsed > 300) {
                        clickDebouncer.armed = false;
                    }
                    clickDebouncer.fire();
                    // armed is set after fire runs, so fire sees the state left by the previous
                    // release. The time is also taken after fire returns.
                    clickDebouncer.armed = true;
                    clickDebouncer.lastTouchTime = System.currentTimeMillis();
                }
                return false;
        }
    }
}
