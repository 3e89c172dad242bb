/*
 * Focus listener: kind 0 ignores focus changes, and any other kind, on gaining focus, posts a
 * ProgressUpdateTask with the text length and the value 5 to the EditText.
 */
package app.lock;

import android.view.View;
import android.widget.EditText;

import task.ProgressUpdateTask;

public final class FocusSelectListener implements View.OnFocusChangeListener {
    public final int kind;

    public FocusSelectListener(int i) {
        this.kind = i;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.kind) {
            case 0:
                return;
            default:
                if (z) {
                    EditText editText = (EditText) view;
                    int length = editText.getText().length();
                    // The length is read at the moment focus is gained, and posting runs the task
                    // after the current focus handling returns.
                    editText.post(new ProgressUpdateTask(length, 5, editText));
                }
                break;
        }
    }
}
