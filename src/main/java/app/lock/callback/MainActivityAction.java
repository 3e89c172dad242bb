/*
 * Runs a deferred action, chosen by actionType, on the MainActivity reached through a
 * BleBroadcastReceiver's target. The actions stop a running scan, reload or refresh the device
 * list, or react to a gateway removal. Others trigger a sync after Bluetooth comes on, or restart
 * sync and direct probing after a permission change.
 */
package app.lock.callback;

import app.ble.tasks.BleBroadcastReceiver;
import app.bluetooth.BleConnectionState;
import app.lock.SyncStartManager;

import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;

import java.util.Map;

import app.battery.BatteryUtil;

/**
 * 延迟执行的MainActivity动作，按actionType区分
 */
public final class MainActivityAction implements Runnable {
    /**
     * Its target field must be a MainActivity, since every case casts it.
     */
    public final BleBroadcastReceiver target;
    public final int actionType;

    public MainActivityAction(BleBroadcastReceiver target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void run() {
        BleBroadcastReceiver t = target;
        // The default label sits in the middle but still handles only values other than 0 to 4.
        switch (actionType) {
            case 0: {
                MainActivity a = (MainActivity) t.target;
                // Stops the scan only when the scanner reports scanning and a gateway manager
                // exists.
                if (a.eventHandler != null && a.eventHandler.scanning && a.gatewayManager != null) {
                    a.eventHandler.stopScan();
                }
                break;
            }
            case 4: {
                MainActivity a = (MainActivity) t.target;
                SyncStartManager mgr = a.directDetectionState;
                java.util.ArrayList devices = a.devices;
                // Both steps need a non-empty device list. The sync step also needs
                // directDetectionState and the probe step needs directDetectionManager, and the
                // two are independent, so one can run without the other.
                if (mgr != null && devices != null && !devices.isEmpty()) {
                    Map lockStatus = MainActivity.getLockStatusMap(a);
                    Map perms = BatteryUtil.getRemotePermissions(a.mainViewModel);
                    devices.size();
                    lockStatus.size();
                    perms.size();
                    if (a.directDetectionState != null) {
                        a.directDetectionState.startSync(false, true);
                    } else {
                        Log.e(MainActivity.class.getSimpleName(), "SyncStartManager未初始化，无法启动同步");
                    }
                } else {
                    Log.w(MainActivity.class.getSimpleName(), "【权限变更】SyncStartManager未初始化或设备列表为空，跳过同步探测");
                }
                if (a.directDetectionManager != null) {
                    java.util.ArrayList devs = devices;
                    if (devs != null && !devs.isEmpty()) {
                        devs.size();
                        a.directDetectionManager.probeDevices(devs);
                        // Leaving the case here skips the warning below, which is logged only when
                        // probing did not run.
                        break;
                    }
                }
                Log.w(MainActivity.class.getSimpleName(), "【任务7-权限变更】DirectDetectionManager或设备列表为空，跳过探测");
                break;
            }
            default: {
                int DEFAULT_INT = MainActivity.DEFAULT_INT;
                MainActivity a = (MainActivity) t.target;
                // Handles any actionType not listed, such as 5 or -1.
                a.reloadDevices();
                break;
            }
            case 1: {
                int DEFAULT_INT = MainActivity.DEFAULT_INT;
                MainActivity a = (MainActivity) t.target;
                a.refreshDeviceList(true);
                break;
            }
            case 2: {
                int DEFAULT_INT = MainActivity.DEFAULT_INT;
                MainActivity a = (MainActivity) t.target;
                a.refreshGatewayInfo();
                a.reloadDevices();
                long now = System.currentTimeMillis();
                // Shows the deletion toast at most once per 2000 ms. lastSyncTime is updated only
                // when the toast is due, so a call 1500 ms after the last one stays silent.
                if (now - a.lastSyncTime > 2000L) {
                    a.lastSyncTime = now;
                    try {
                        // Toast failures are swallowed so they never escape run().
                        Toast.makeText(a, "网关已删除", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                }
                break;
            }
            case 3: {
                MainActivity a = (MainActivity) t.target;
                BleConnectionState gw = a.gatewayManager;
                java.util.ArrayList devices = a.devices;
                boolean canTrigger;
                // A sync is triggered only when the gateway is connected, devices exist and no
                // sync is already running. Otherwise nothing is triggered.
                if (gw != null && gw.isConnected() && devices != null && !devices.isEmpty()) {
                    canTrigger = !a.isSyncing();
                } else {
                    canTrigger = false;
                }
                if (canTrigger) {
                    a.triggerSync("蓝牙开启后自动触发");
                } else {
                    BleConnectionState g = a.gatewayManager;
                    (g != null ? Boolean.valueOf(g.isConnected()) : "N/A").toString();
                    (devices != null ? (Integer) devices.size() : "null").toString();
                }
                break;
            }
        }
    }
}
