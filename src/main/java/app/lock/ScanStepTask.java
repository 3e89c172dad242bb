/*
 * Runnable posted on BleScanner's main-thread handler. Kind 0 is the scan timeout and stops the
 * scan only if one is still running. Any other kind posts the scanner's stopTask, at once when
 * idle or after SCAN_RESET_DELAY while a scan is running, and posts nothing when stopTask is null.
 */
package app.lock;

import android.os.Handler;

import app.scheduler.ScheduledTask;

public final class ScanStepTask implements Runnable {

    /**
     * 0 means timeout; any other value gets the kind-1 behaviour.
     */
    public final int kind;

    public final BleScanner bleScanner; // 蓝牙扫描管理器

    public ScanStepTask(BleScanner manager, int kind) {
        this.kind = kind;
        this.bleScanner = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BleScanner scanner = this.bleScanner;
                // The check makes a timer that fires after a manual stop harmless.
                if (scanner.scanning) { // 检查当前是否正在扫描
                    scanner.stopScan(); // 扫描超时，停止扫描
                }
                return;
            }
            default: {
                // case 1
                BleScanner manager = this.bleScanner;
                // scanning is read once, so exactly one of the two branches below runs.
                boolean isEnabled = manager.scanning;
                Handler handler = manager.handler;

                // 未在扫描时立即执行任务
                if (!isEnabled) {
                    ScheduledTask stopTask = manager.stopTask;
                    if (stopTask != null) {
                        handler.post(stopTask);
                    }
                }

                // 正在扫描时延迟执行任务
                if (isEnabled) {
                    ScheduledTask resetTask = manager.stopTask;
                    if (resetTask != null) {
                        // 11 000 ms, one second more than the 10 000 ms scan timeout.
                        handler.postDelayed(resetTask, BleScanner.SCAN_RESET_DELAY);
                    }
                }
                return;
            }
        }
    }
}
