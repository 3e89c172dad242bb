package app.lock;

import android.util.Log;
import android.widget.Toast;

import app.lock.callback.BleCallbackRouter;
import com.telrirel.bledemo.MainActivity;
import app.scheduler.ScheduledTask;

import java.util.ArrayList;

public final class ScanTask implements Runnable {
    public final int mode;
    public final UnlockAllManager connector;

    public ScanTask(UnlockAllManager connector, int mode) {
        this.mode = mode;
        this.connector = connector;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.connector.processQueue();
                return;
            case 1:
                Toast toast = this.connector.toast;
                if (toast != null) {
                    toast.cancel();
                    return;
                }
                return;
            default:
                MainActivity activity = this.connector.activityView.activity;
                BleScanner scanController = activity.eventHandler;
                if (scanController == null) {
                    Log.e("MainActivity", "ScanManager未初始化，无法启动周期性扫描");
                    return;
                }
                ArrayList arrayList = activity.devices;
                BleCallbackRouter callback = new BleCallbackRouter(1, activity);
                if (arrayList != null && arrayList.size() != 0) {
                    arrayList.size();
                    if (scanController.stopTask != null) {
                        scanController.handler.removeCallbacks(scanController.stopTask);
                        scanController.stopTask = null;
                    }
                    if (scanController.scanning) {
                        scanController.stopScan();
                    }
                    scanController.stopTask = new ScheduledTask(scanController, callback, arrayList, 5);
                    scanController.handler.postDelayed(new ScanStepTask(scanController, 1), 100);
                    return;
                }
                return;
        }
    }
}
