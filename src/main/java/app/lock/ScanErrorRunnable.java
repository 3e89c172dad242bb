/*
 * Performs one UI step for a ScanResultCallback whose target is a ScanRemoteDeviceActivity. The
 * meaning of code depends on the action. Action 0 treats code as a scan error, shows it in a toast
 * and stops the scan. Any other action treats code as an adapter position and redraws only that
 * row.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import app.bluetooth.ScanResultCallback;

public final class ScanErrorRunnable implements Runnable {
    public final int action;
    public final ScanResultCallback callback;
    public final int code;

    public ScanErrorRunnable(ScanResultCallback scanResultCallback, int i, int i2) {
        this.action = i2;
        this.callback = scanResultCallback;
        this.code = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.code;
        ScanResultCallback scanResultCallback = this.callback;
        switch (this.action) {
            case 0:
                ScanRemoteDeviceActivity scanRemoteDeviceActivity = (ScanRemoteDeviceActivity) scanResultCallback.target;
                Toast.makeText(scanRemoteDeviceActivity, "扫描失败,错误码: " + i, 0).show();
                // Stopping after the toast leaves the scan off after any reported error.
                scanRemoteDeviceActivity.stopScan();
                break;
            // A position outside the adapter's range is passed straight to notifyItemChanged
            // without a check.
            default:
                ((ScanRemoteDeviceActivity) scanResultCallback.target).adapter.notifyItemChanged(i);
                break;
        }
    }
}
