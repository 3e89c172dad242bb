/*
 * Click handler for a ConfirmDialog's buttons. Mode 0 calls the dialog's owner
 * DialogCloseListener, and any other mode calls its DialogActionListener callback. A null listener
 * is skipped, and in both modes the dialog is dismissed after the listener returns.
 */
package app.lock;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mode;
    public final ConfirmDialog dialog;

    public DialogButtonListener(ConfirmDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ConfirmDialog d = this.dialog;
                DialogCloseListener l = d.owner;
                if (l != null) {
                    l.onClose();
                }
                // Dismissed after onClose, so the listener runs while the dialog is still open.
                d.dismiss();
                break;

            default:
                ConfirmDialog d2 = this.dialog;
                DialogActionListener l2 = d2.callback;
                if (l2 != null) {
                    l2.onAction();
                }
                d2.dismiss();
                break;
        }
    }
}
