/*
 * Both paths close the dialog before running the action, and the actions are read from the shared
 * DialogConfig at click time. Actions assigned after this listener was created are therefore used.
 */
package app.crash;

import android.content.DialogInterface;

/** Dismisses the dialog and runs the positive action (kind 0) or the optional negative action. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final DialogConfig holder;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        // Any nonzero kind takes the negative path, where the action is optional.
        if (kind != 0) {
            dialog.dismiss();
            Runnable cancel = this.holder.negativeAction;
            if (cancel != null) {
                cancel.run();
            }
        } else {
            dialog.dismiss();
            Runnable confirm = this.holder.positiveAction;
            // The positive action has no null check, so it must be set before a kind 0 listener is
            // clicked.
            confirm.run();
        }
    }

    public DialogClickListener(DialogConfig holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }
}
