/*
 * Runs one UI step on the gateway Wi-Fi setup screen, chosen by mode. Modes 0 and 2 both reload
 * the current SSID, while 1 and 3 call showError, and 3 also shows a long toast. Mode 4 hides
 * progress, sets a status message and enables submit again. Any other mode hides progress, sets
 * RESULT_OK and closes the screen.
 */
package app.lock;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

public final class WifiConfigUiTask implements Runnable {

    public final int mode;
    public final GatewayWifiConfigActivity activity;

    public WifiConfigUiTask(GatewayWifiConfigActivity gatewayWifiConfigActivity, int i) {
        this.mode = i;
        this.activity = gatewayWifiConfigActivity;
    }

    @Override
    public final void run() {
        GatewayWifiConfigActivity activity = this.activity;
        // Every branch touches the activity's widgets or shows toasts, so this task must be run on
        // the main thread.
        switch (this.mode) {
            case 0:
                activity.loadCurrentSsid();
                return;
            case 1:
                activity.showError("\u9700\u8981\u4f4d\u7f6e\u6743\u9650\u624d\u80fd\u81ea\u52a8\u83b7\u53d6WiFi\u4fe1\u606f\uff0c\u8bf7\u624b\u52a8\u8f93\u5165WiFi\u540d\u79f0");
                return;
            case 2:
                activity.loadCurrentSsid();
                return;
            case 3:
                Toast.makeText(activity, "\u9700\u8981\u4f4d\u7f6e\u6743\u9650\u624d\u80fd\u81ea\u52a8\u83b7\u53d6WiFi\u4fe1\u606f\uff0c\u8bf7\u624b\u52a8\u8f93\u5165WiFi\u540d\u79f0", 1).show();
                activity.showError("\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u81ea\u52a8\u83b7\u53d6WiFi\u4fe1\u606f");
                return;
            case 4:
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("\u6ce8\u518c\u7f51\u5173\u9700\u8981\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
                // Submit is enabled again so the user can retry after fixing the connection.
                activity.submitButton.setEnabled(true);
                Toast.makeText(activity, "\u6ce8\u518c\u7f51\u5173\u9700\u8981\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", 1).show();
                return;
            default:
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("\u914d\u7f51\u6210\u529f\uff0c\u4f46\u6ce8\u518c\u5931\u8d25");
                Toast.makeText(activity, "\u914d\u7f51\u6210\u529f\uff0c\u4f46\u6ce8\u518c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", 1).show();
                // setResult must come before finish() for the starting activity to receive
                // RESULT_OK.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
        }
    }
}
