/*
 * Clears the activity's password-dialog and busy flags whenever the dialog is dismissed, whichever
 * button or back action closed it.
 */
package app.lock.callback;

import android.content.DialogInterface;

import com.telrirel.bledemo.ScanActivity;

/**
 * Resets the dialog open/busy flags when the dialog is dismissed.
 */
public final class ScanDialogDismissListener implements DialogInterface.OnDismissListener {

    public final ScanActivity activity;

    public ScanDialogDismissListener(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        final ScanActivity act = activity;
        act.passwordDialogShowing = false;
        act.dialogBusy = false;
    }
}
