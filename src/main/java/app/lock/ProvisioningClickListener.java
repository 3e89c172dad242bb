/*
 * Click handler for two controls on BleProvisioningActivity, chosen by mode. Mode 0 starts a BLE
 * scan after a permission check. It empties the activity's device list and cache first, then
 * schedules a ProvisioningTask in mode 2 to run 8 seconds later. Any other mode flips
 * manualSsidMode and switches the SSID area between an editable input and read-only text reloaded
 * from the current network.
 */
package app.lock;

import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.BleProvisioningActivity;

public final class ProvisioningClickListener implements View.OnClickListener {
    public final int mode;
    public final BleProvisioningActivity activity;

    public ProvisioningClickListener(BleProvisioningActivity bleProvisioningActivity, int i) {
        this.mode = i;
        this.activity = bleProvisioningActivity;
    }

    @Override
    public final void onClick(View v) {
        BleProvisioningActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Without permissions the click only requests them and the user must tap again; a
                // click while scanning is already true does nothing, so scans never overlap.
                if (!activity.hasBlePermissions()) {
                    activity.requestBlePermissions();
                } else if (!activity.scanning) {
                    activity.bleScanner = activity.bluetoothAdapter.getBluetoothLeScanner();
                    // The platform returns no LE scanner while Bluetooth is off, so the scan is
                    // dropped with a toast and scanning stays false.
                    if (activity.bleScanner == null) {
                        Toast.makeText(activity, "BLE扫描不可用", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Clearing both the list and the cache drops results from an earlier scan
                    // before new ones arrive.
                    activity.devices.clear();
                    activity.deviceCache.clear();
                    activity.deviceAdapter.notifyDataSetChanged();
                    activity.statusText.setText(activity.getString(2131755366));
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.VISIBLE);
                    // scanning is set before startScan, so a second click during the scan takes
                    // the no-op path.
                    activity.scanning = true;
                    activity.bleScanner.startScan(activity.scanCallback);
                    activity.mainHandler.postDelayed(new ProvisioningTask(activity, 2), 8000L);
                }
                break;
            default:
                // 切换SSID输入模式
                boolean manualSsidMode = activity.manualSsidMode;
                activity.manualSsidMode = !manualSsidMode;
                // The old flag value picks the branch: false means entering manual input, which
                // copies the shown SSID into the input so editing starts from it.
                if (!manualSsidMode) {
                    // Switch to Input Mode
                    activity.ssidLayout.setVisibility(View.VISIBLE);
                    activity.ssidText.setVisibility(View.GONE);
                    activity.ssidInput.setText(activity.ssidText.getText().toString());
                    activity.ssidInput.requestFocus();
                    activity.clearSsidButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                } else {
                    // Switch to Text Mode
                    activity.ssidLayout.setVisibility(View.GONE);
                    activity.ssidText.setVisibility(View.VISIBLE);
                    activity.loadCurrentSsid();
                    activity.clearSsidButton.setImageResource(android.R.drawable.ic_menu_edit);
                }
                break;
        }
    }
}
