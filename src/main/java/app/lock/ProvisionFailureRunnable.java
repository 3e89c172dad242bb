/*
 * Runnable that reports provisioning progress or failure on the RemoteProvisioningActivity held as
 * the MultiCallback's target. Kind 0 writes the message into the hint text, and any other kind
 * ends the run as a failure.
 */
package app.lock;

import android.widget.TextView;
import android.widget.Toast;

import com.telrirel.bledemo.ui.RemoteProvisioningActivity;

public final class ProvisionFailureRunnable implements Runnable {
    public final int kind;
    public final MultiCallback callback;
    public final String message;

    public ProvisionFailureRunnable(MultiCallback multiCallback, String str, int i) {
        this.kind = i;
        this.callback = multiCallback;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((RemoteProvisioningActivity) this.callback.target).emptyHint.setText(this.message);
                break;
            default:
                // Failure hides the progress bar and shows the message after a fixed prefix, both
                // in the hint and in a long toast. It also re-enables the next button that
                // starting the run disabled.
                RemoteProvisioningActivity remoteProvisioningActivity = (RemoteProvisioningActivity) this.callback.target;
                remoteProvisioningActivity.progressBar.setVisibility(8);
                TextView textView = remoteProvisioningActivity.emptyHint;
                String str = this.message;
                textView.setText("\u914d\u7f51\u5931\u8d25: " + str);
                remoteProvisioningActivity.nextButton.setEnabled(true);
                Toast.makeText(remoteProvisioningActivity, "\u914d\u7f51\u5931\u8d25: " + str, 1).show();
                break;
        }
    }
}
