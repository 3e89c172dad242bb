/*
 * Click listener for the remote provisioning screen. Kind 0 checks the Wi-Fi name and the selected
 * locks, then starts provisioning. Any other kind toggles between showing the detected network
 * name and an editable name field. The activity's loading flag records which of the two is active,
 * and kind 0 reads the name from the view that flag selects.
 */
package app.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.device3.EditTextHelper;

import com.telrirel.bledemo.ui.RemoteProvisioningActivity;

public final class ProvisionClickListener implements View.OnClickListener {
    public final int kind;
    public final RemoteProvisioningActivity activity;

    public ProvisionClickListener(RemoteProvisioningActivity remoteProvisioningActivity, int i) {
        this.kind = i;
        this.activity = remoteProvisioningActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                RemoteProvisioningActivity provisioningActivity = this.activity;
                String ssid;
                // loading true means the user is editing the name, so the typed value is used;
                // otherwise the displayed network name is used.
                if (provisioningActivity.loading) {
                    ssid = EditTextHelper.getTrimmedText(provisioningActivity.ssidInput);
                } else {
                    ssid = provisioningActivity.ssidText.getText().toString().trim();
                }
                // The password is taken untrimmed and may be empty.
                String password = provisioningActivity.passwordInput.getText().toString();
                // Checks run in order, and the first failure shows a short toast and stops: an
                // empty name, a name over 32 characters (33 fails, 32 passes), then no selected
                // lock addresses.
                if (TextUtils.isEmpty(ssid)) {
                    Toast.makeText(provisioningActivity, "\u8bf7\u786e\u4fdd\u5df2\u8fde\u63a5WiFi", 0).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(provisioningActivity, "WiFi\u540d\u79f0\u957f\u5ea6\u8d85\u8fc732\u4e2a\u5b57\u7b26", 0).show();
                } else if (provisioningActivity.selectedAddresses.isEmpty()) {
                    Toast.makeText(provisioningActivity, provisioningActivity.getString(2131755328), 0).show();
                } else {
                    // The button is disabled for the run and re-enabled by the failure path.
                    // MultiCallback kind 12 on the activity receives the result.
                    provisioningActivity.nextButton.setEnabled(false);
                    provisioningActivity.progressBar.setVisibility(0);
                    provisioningActivity.emptyHint.setVisibility(0);
                    provisioningActivity.emptyHint.setText("\u6b63\u5728\u914d\u7f51...");
                    provisioningActivity.provisioningManager.provision(provisioningActivity.deviceAddress, ssid, password, new MultiCallback(12, provisioningActivity));
                }
                break;
            default:
                RemoteProvisioningActivity remoteProvisioningActivity = this.activity;
                // The flag is flipped first because the branch below shows the view for its new
                // value.
                remoteProvisioningActivity.loading = !remoteProvisioningActivity.loading;
                if (remoteProvisioningActivity.loading) {
                    remoteProvisioningActivity.ssidInputLayout.setVisibility(0);
                    remoteProvisioningActivity.ssidText.setVisibility(8);
                    // Entering edit mode copies the shown name into the field as a starting value
                    // and focuses it. Leaving it reloads the current network through
                    // loadCurrentWifi.
                    remoteProvisioningActivity.ssidInput.setText(remoteProvisioningActivity.ssidText.getText().toString());
                    remoteProvisioningActivity.ssidInput.requestFocus();
                    remoteProvisioningActivity.editSsidButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                } else {
                    remoteProvisioningActivity.ssidInputLayout.setVisibility(8);
                    remoteProvisioningActivity.ssidText.setVisibility(0);
                    remoteProvisioningActivity.loadCurrentWifi();
                    remoteProvisioningActivity.editSsidButton.setImageResource(android.R.drawable.ic_menu_edit);
                }
                break;
        }
    }
}
