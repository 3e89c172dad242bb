/*
 * Dismisses the dialog whose button was clicked, and does only that for every kind value. The kind
 * passed at construction picks a switch branch, but each branch ends in the same dismiss call.
 */
package app.lock;

import android.content.DialogInterface;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

public final class DialogDismissListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Picks the branch: values 0 to 4 have their own cases and any other value falls to the
     * default, and all of them dismiss.
     */
    public final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                int i = LockGatewayAssociationActivity.STATE_IDLE;
                dialog.dismiss();
                break;
            case 1:
                int i2 = DeviceConfigActivity.DEFAULT_STATE;
                dialog.dismiss();
                break;
            case 2:
                int i3 = DeviceConfigActivity.DEFAULT_STATE;
                dialog.dismiss();
                break;
            case 3:
                int i4 = ScanActivity.DEFAULT_VALUE;
                dialog.dismiss();
                break;
            case 4:
                int i5 = ScanActivity.DEFAULT_VALUE;
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
