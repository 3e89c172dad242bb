/*
 * Updates the gateway Wi-Fi setup screen from a posted task, taking the activity from the
 * wrapper's target. Mode 0 hides the progress bar, shows the message in the status text and a long
 * toast, and enables submit again; any other mode only sets the status text to the message.
 */
package app.lock;

import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

import app.lock.sync.ResponseHandler;

public final class StatusRunnable implements Runnable {

    public final int mode;
    public final ResponseHandler wrapper;
    public final String message;

    public StatusRunnable(ResponseHandler resultWrapper, String message2, int i) {
        this.mode = i;
        this.wrapper = resultWrapper;
        this.message = message2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The wrapper's target must be a GatewayWifiConfigActivity or the cast fails, and
                // these view updates must run on the main thread.
                GatewayWifiConfigActivity activity = (GatewayWifiConfigActivity) this.wrapper.target;
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("\u914d\u7f51\u5931\u8d25: " + this.message);
                // Enabling the submit button again lets the user retry.
                activity.submitButton.setEnabled(true);
                Toast.makeText(activity, "\u914d\u7f51\u5931\u8d25: " + this.message, 1).show();
                return;
            default:
                ((GatewayWifiConfigActivity) this.wrapper.target).statusText.setText(this.message);
                return;
        }
    }
}
