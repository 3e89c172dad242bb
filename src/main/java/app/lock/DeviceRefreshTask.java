/*
 * Runs one of three pull-to-refresh steps on the MainActivity reached through the holder's
 * cachedReport, which must be a UiRefresher or the cast throws. Kind 0 probes the current device
 * list with the direct detection manager. Kind 1 requests battery information for every device.
 * Any other kind schedules a UiTaskRunnable on the swipe refresh layout two seconds later.
 */
package app.lock;

import android.util.Log;
import android.view.View;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;

import app.activity.DeviceCompatibilityManager;
import app.diagnostics.DiagnosticManager;
import app.lock.callback.UiRefresher;
import app.permission.share.DetectionManager;

public final class DeviceRefreshTask implements Runnable {
    public final int kind;
    public final DeviceCompatibilityManager holder;

    public DeviceRefreshTask(DeviceCompatibilityManager holder, int i) {
        kind = i;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = ((UiRefresher) holder.cachedReport).activity;
                DetectionManager detectionManagerField = activity.directDetectionManager;
                ArrayList deviceArrayList = activity.devices;
                // Probing needs both the manager and a non-empty device list; otherwise only a
                // warning is logged.
                if (detectionManagerField != null && deviceArrayList != null && !deviceArrayList.isEmpty()) {
                    deviceArrayList.size();
                    detectionManagerField.probeDevices(deviceArrayList);
                } else {
                    Log.w("RefreshHandler", "【任务7-下拉刷新】DirectDetectionManager或设备列表为空，跳过探测");
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = ((UiRefresher) holder.cachedReport).activity;
                DiagnosticManager batteryManagerField = mainActivity.batteryManagerIntegration;
                // A null manager or a null device list skips the battery requests without any log.
                if (batteryManagerField != null) {
                    ArrayList deviceList = mainActivity.devices;
                    if (deviceList != null) {
                        if (!deviceList.isEmpty()) {
                            deviceList.size();
                            for (BluetoothDevice device : (ArrayList<BluetoothDevice>) deviceList) {
                                // Devices without an address are skipped, and addresses are
                                // uppercased, the same form ResultMapper uses as its lookup key
                                // when reading battery levels.
                                if (device != null && device.getAddress() != null) {
                                    batteryManagerField.requestBatteryInfo(device.getAddress().toUpperCase());
                                }
                            }
                        }
                        deviceList.size();
                    }
                }
                break;
            }
            default: {
                View swipeRefreshLayout = ((UiRefresher) holder.cachedReport).activity.swipeRefreshLayout;
                if (swipeRefreshLayout != null) {
                    // postDelayed runs the task on the layout's UI thread after 2000 ms; with a
                    // null layout nothing is scheduled.
                    swipeRefreshLayout.postDelayed(new UiTaskRunnable(holder, 0, swipeRefreshLayout), 2000L);
                }
                break;
            }
        }
    }
}
