/*
 * Runnable that performs scan-screen actions chosen by event. It starts a scan, stops the
 * Bluetooth scanner and clears the scanStarted flag, disconnects and closes the screen, or starts
 * a scan only when the screen is idle. LockConnectionTask uses event 0 as the retry action of its
 * occupied-device dialog.
 */
package app.lock.callback;

import com.telrirel.bledemo.ScanActivity;

public final class ScanActionTask implements Runnable {
    public final int event;

    public final ScanActivity activity;

    public ScanActionTask(ScanActivity activity, int event) {
        this.event = event;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (event) {
            case 0: {
                int s = ScanActivity.DEFAULT_VALUE;
                activity.startScan();
                break;
            }
            // The scanner may be null if scanning was never set up; the flag is reset either way.
            case 1: {
                //停止扫描
                if (activity.bluetoothScanner != null) {
                    activity.bluetoothScanner.stopScan();
                }
                //停止扫描标识
                activity.scanStarted = false;
                break;
            }
            // Disconnect failures are swallowed, so exitRequested is always reset and the activity
            // always finishes.
            case 2: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    //停止扫描
                    activity.scanController.disconnect();
                } catch (Exception e) {
                }
                //设置是否请求结束标识为false
                activity.exitRequested = false;
                activity.finish();
                break;
            }
            case 3: {
                // Restarts scanning only when no password dialog is open, no connection is in
                // progress and no exit was requested.
                if (!activity.passwordDialogShowing && !activity.connecting && !activity.exitRequested) {
                    activity.startScan();
                }
                break;
            }
            // Values 4 and above, and negatives, behave like event 0.
            default: {
                int s = ScanActivity.DEFAULT_VALUE;
                activity.startScan();
                break;
            }
        }
    }
}
