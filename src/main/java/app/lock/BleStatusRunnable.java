/*
 * Runnable that updates the provisioning screen held as a DeviceStore's target with a message:
 * kind 0 only sets the status text, and any other kind reports a failure.
 */
package app.lock;

import android.widget.TextView;
import android.widget.Toast;

import com.telrirel.bledemo.ui.BleProvisioningActivity;

public final class BleStatusRunnable implements Runnable {
    public final int kind;
    public final DeviceStore store;
    public final String message;

    public BleStatusRunnable(DeviceStore deviceStore, String str, int i) {
        this.kind = i;
        this.store = deviceStore;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // store.target must be a BleProvisioningActivity or the cast fails. The failure branch
        // hides the progress bar, shows the message after a fixed prefix, and raises a long toast
        // made of a string resource, a colon and the message.
        switch (this.kind) {
            case 0:
                ((BleProvisioningActivity) this.store.target).statusText.setText(this.message);
                break;
            default:
                BleProvisioningActivity bleProvisioningActivity = (BleProvisioningActivity) this.store.target;
                bleProvisioningActivity.progressBar.setVisibility(8);
                TextView textView = bleProvisioningActivity.statusText;
                String str = this.message;
                textView.setText("\u5931\u8d25\uff1a" + str);
                Toast.makeText(bleProvisioningActivity, bleProvisioningActivity.getString(2131755336) + ": " + str, 1).show();
                break;
        }
    }
}
