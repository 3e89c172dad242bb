/*
 * Text watcher that keeps the second field's cursor at the end of its text and posts a follow-up
 * task to that field when a single character is typed. Mode 0 serves DeviceConfigActivity and also
 * refreshes the weak-password warning after each change. Mode 1 serves an AlertDialog and logs
 * cursor errors instead. The shared flags[0] decides which cursor rule applies and blocks the
 * posted task while it is true.
 */
package app.lock.callback;

import app.api.BackgroundTask;
import app.lock.UiTaskRunnable;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class PasswordInputWatcher implements TextWatcher {
    /**
     * flags is shared with the creator, so flags[0] can be changed from outside between events.
     */
    public final boolean[] flags;
    public final EditText first;
    public final EditText second;
    /**
     * Holds either the DeviceConfigActivity or the AlertDialog; mode tells which cast is valid.
     */
    public final Object owner;
    public final int mode;

    public PasswordInputWatcher(boolean[] flags, EditText first, EditText second, AlertDialog parent) {
        this.mode = 1;
        this.flags = flags;
        this.first = first;
        this.second = second;
        this.owner = parent;
    }

    public PasswordInputWatcher(DeviceConfigActivity activity, boolean[] flags, EditText first, EditText second) {
        this.mode = 0;
        this.owner = activity;
        this.flags = flags;
        this.first = first;
        this.second = second;
    }

    private void handleDelete(int start, int before, int count, CharSequence s) {
    }

    private void handleInsert(int start, int before, int count, CharSequence s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        View second2 = this.second;
        boolean[] flags2 = this.flags;
        switch (this.mode) {
            case 0:
                DeviceConfigActivity activity = (DeviceConfigActivity) this.owner;
                // With flags[0] false the cursor moves only when needed: text of length 4 with the
                // cursor at 2 goes to 4, while empty text goes to 0.
                if (!flags2[0]) {
                    try {
                        if (second2.hasFocus()) {
                            int length = s.length();
                            int cursor = ((EditText) second2).getSelectionStart();
                            if (length > 0 && cursor != length) {
                                ((EditText) second2).setSelection(length);
                            } else if (length == 0) {
                                ((EditText) second2).setSelection(0);
                            }
                        }
                    } catch (Exception e2) {
                    }
                    int i = DeviceConfigActivity.DEFAULT_STATE;
                    // Runs after the cursor step in both branches, even if that step threw.
                    activity.updateWeakPasswordWarning();
                    break;
                } else {
                    try {
                        if (second2.hasFocus()) {
                            ((EditText) second2).setSelection(s.length());
                        }
                    } catch (Exception e) {
                    }
                    int i2 = DeviceConfigActivity.DEFAULT_STATE;
                    activity.updateWeakPasswordWarning();
                    break;
                }
            // Mode 1 applies the same two cursor rules but has no warning to refresh.
            default:
                if (flags2[0]) {
                    try {
                        if (second2.hasFocus()) {
                            ((EditText) second2).setSelection(s.length());
                        }
                    } catch (Exception e3) {
                        Log.e("ScanActivity", "afterTextChanged删除处理异常", e3);
                    }
                } else {
                    try {
                        if (second2.hasFocus()) {
                            int length2 = s.length();
                            int cursor2 = ((EditText) second2).getSelectionStart();
                            if (cursor2 != length2 && length2 > 0) {
                                ((EditText) second2).setSelection(length2);
                            } else if (length2 == 0) {
                                ((EditText) second2).setSelection(0);
                            }
                        }
                    } catch (Exception e4) {
                        Log.e("ScanActivity", "afterTextChanged异常", e4);
                    }
                }
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No mode does anything before a change.
        switch (this.mode) {
            case 1:
            default:
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                // Fires only when one character is inserted and nothing is replaced. Typing into
                // empty text gives before 0 and count 1 and posts; pasting three characters (count
                // 3) or deleting (count 0) does not.
                if (!this.flags[0] && s.length() > 0 && before == 0 && count == 1) {
                    EditText editText = this.first;
                    if (editText != null) {
                        ((EditText) this.second).post(new UiTaskRunnable(this.second, 19, editText));
                        break;
                    }
                }
                break;
            default:
                boolean[] flags2 = this.flags;
                if (!flags2[0] && s.length() > 0 && before == 0 && count == 1) {
                    EditText editText2 = this.first;
                    if (editText2 != null) {
                        // Mode 1 passes the dialog and flags as well as both fields to its task.
                        BackgroundTask task = new BackgroundTask((AlertDialog) this.owner, flags2, this.second, editText2, 17);
                        ((EditText) this.second).post(task);
                        break;
                    }
                }
                break;
        }
    }
}
