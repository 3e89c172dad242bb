/*
 * Empties each EditText in the given array and disables it, packaged as a Runnable that can be
 * posted to a handler or the UI thread.
 */
package app.lock.callback;

import android.widget.EditText;

public final class ClearFieldsRunnable implements Runnable {
    public final EditText[] fields;
    public final int mode;

    public ClearFieldsRunnable(EditText[] fields, int mode) {
        this.mode = mode;
        this.fields = fields;
    }

    @Override
    public final void run() {
        // Case 0 and every other mode run the same loop, so the mode value does not change the
        // result.
        switch (mode) {
            case 0:
                for (EditText field : this.fields) {
                    clearAndDisableField(field);
                }
                break;
            default:
                for (EditText field : this.fields) {
                    clearAndDisableField(field);
                }
                break;
        }

    }

    private void clearAndDisableField(EditText field) {
        field.setText("");
        field.setEnabled(false);
    }
}
