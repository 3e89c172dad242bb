/*
 * Closes a dialog and returns the clicked device's row to its idle state. For that row it clears
 * the pending address, re-enables it and removes its label, undoing what a device click sets. Mode
 * 1 and every other value except 0 also open the login screen; mode 0 stays on the scan screen.
 * Failures on the list adapter are swallowed, so dismissal and navigation still happen.
 */
package app.lock.callback;

import android.content.DialogInterface;
import android.content.Intent;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.LoginActivity;

/**
 * Dialog button listener of ScanActivity: dismisses the dialog and resets the state
 * of the clicked device in the list; modes other than 0 then open the login screen.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final ScanActivity activity;
    /**
     * Address of the list row to restore.
     */
    public final String address;
    /** Selects which button behavior is run. */
    public final int mode;

    public DialogButtonListener(ScanActivity activity, String address, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.address = address;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final ScanActivity act = activity;
        final String clickedMac = address;
        switch (mode) {
            case 0: {
                    final ScanActivity actRF = act;
                    dialog.dismiss();
                    try {
                        // The adapter may not exist yet, in which case only the dismiss and any
                        // navigation take place.
                        if (actRF.deviceAdapter != null) {
                            actRF.deviceAdapter.setPendingMac(null);
                            actRF.deviceAdapter.setEnabledForMac(clickedMac, true);
                            actRF.deviceAdapter.putShareLabel(clickedMac, null);
                        }
                    } catch (Exception ignore) {}
                break;
            }
            // This branch and the default branch run the same steps.
            case 1: {
                    final ScanActivity actRF = act;
                    dialog.dismiss();
                    try {
                        if (actRF.deviceAdapter != null) {
                            actRF.deviceAdapter.setPendingMac(null);
                            actRF.deviceAdapter.setEnabledForMac(clickedMac, true);
                            actRF.deviceAdapter.putShareLabel(clickedMac, null);
                        }
                    } catch (Exception ignore) {}
                    // The row is restored before the login screen is started.
                    actRF.startActivity(new Intent(actRF, LoginActivity.class));
                break;
            }
            default: {
                    final ScanActivity actRF = act;
                    dialog.dismiss();
                    try {
                        if (actRF.deviceAdapter != null) {
                            actRF.deviceAdapter.setPendingMac(null);
                            actRF.deviceAdapter.setEnabledForMac(clickedMac, true);
                            actRF.deviceAdapter.putShareLabel(clickedMac, null);
                        }
                    } catch (Exception ignore) {}

                    actRF.startActivity(new Intent(actRF, LoginActivity.class));
                break;
            }
        }
    }
}
