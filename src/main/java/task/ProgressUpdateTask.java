package task;

import android.widget.EditText;

/**
 * Runnable posted to an EditText by FocusSelectListener (kind 5): puts the cursor at position
 * value, which the listener passes as the text's length so the cursor lands at the end.
 */
public final class ProgressUpdateTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public ProgressUpdateTask(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((EditText) target).setSelection(value);
    }
}
