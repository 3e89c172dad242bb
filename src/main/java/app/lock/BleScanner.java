/*
 * Runs a timed Bluetooth scan and, when it ends, reconciles the online status of permitted or
 * shared devices with the addresses seen during it. startScan refuses to start while a scan is
 * running, when the manager is null, or when Bluetooth is off. Otherwise it snapshots the current
 * online map, starts the scan and posts a ScanStepTask on the main-thread handler to stop it after
 * SCAN_DURATION. stopScan cancels that timer and stops the scan. It then marks a seen device
 * online, and marks a device offline only when it was online at scan start and has now been missed
 * in two consecutive scans. The UI is refreshed once if anything changed. connectedAddresses is
 * cleared at start and read at stop.
 */
package app.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.YiLaApplication;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.battery.BatteryUtil;
import app.bluetooth.BleConnectionState;
import app.crash.DiagnosticContext;
import app.lock.callback.GatewayStatusQuery;
import app.lock.callback.ToastHelper;
import app.scheduler.ScheduledTask;

public final class BleScanner {

    /**
     * 11 000 ms, one second longer than SCAN_DURATION; ScanStepTask kind 1 uses it to delay
     * stopTask while a scan is running.
     */
    static final long SCAN_RESET_DELAY = 11000L;

    /**
     * Each scan lasts 10 000 ms; startScan posts the stop timer with this delay.
     */
    private static final long SCAN_DURATION = 10000L;

    /**
     * Posted by ScanStepTask kind 1, at once when idle or after SCAN_RESET_DELAY while scanning;
     * nothing is posted while it is null.
     */
    public ScheduledTask stopTask;

    /**
     * Kept so startScan and stopScan can cancel it with removeCallbacks; null when no timer is
     * pending.
     */
    public ScanStepTask pendingStop; // 扫描超时后停止扫描的任务

    /**
     * Set true only after every startScan check passes and back to false in stopScan; it blocks a
     * second startScan and makes stopScan a no-op when idle.
     */
    public boolean scanning = false;

    /**
     * stopScan looks up upper-cased addresses, so an entry matches only if it was stored in upper
     * case.
     */
    public final HashSet connectedAddresses = new HashSet();

    /**
     * May be null; startScan checks this, and stopScan relies on scanning being true, which
     * startScan sets only after a non-null check.
     */
    public final BleConnectionState bluetoothManager;

    public final ToastHelper callback; // 回调，用于扫描结束后更新设备在线状态

    public final Handler handler; // 运行在主线程的Handler，用于执行延时任务和扫描控制

    /**
     * The handler is bound to the main looper, so the stop timer and stopTask run on the main
     * thread, one after another.
     */
    public BleScanner(BleConnectionState bluetoothManager, ToastHelper callback) {
        this.bluetoothManager = bluetoothManager;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns false with no side effects when already scanning, when the manager is null, or when
     * Bluetooth is disabled; returns true once the scan is started and its timer posted.
     */
    public final boolean startScan() {
        if (this.scanning) {
            return false;
        }
        BleConnectionState manager = this.bluetoothManager;
        if (manager == null) {
            Log.e("ScanManager", "【蓝牙扫描监控】bluetoothManager为null，无法启动扫描");
            return false;
        }
        // When disabled, the system adapter is queried only to log the cause; the result is false
        // either way, and any exception is caught so logging cannot throw out of startScan.
        if (!manager.isEnabled()) {
            Log.e("ScanManager", "【蓝牙扫描监控】蓝牙不可用，无法启动扫描 - bluetoothManager=" + (manager != null ? "存在" : "null"));
            try {
                BluetoothManager mgr = (BluetoothManager) YiLaApplication.instance.getSystemService("bluetooth");
                BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : null;
                if (adapter == null) {
                    Log.e("ScanManager", "【蓝牙扫描监控】系统BluetoothAdapter为null（设备不支持蓝牙）");
                } else {
                    Log.e("ScanManager", "【蓝牙扫描监控】系统BluetoothAdapter存在，isEnabled=" + adapter.isEnabled());
                }
            } catch (Exception e) {
                Log.e("ScanManager", "【蓝牙扫描监控】检查系统蓝牙适配器失败", e);
            }
            return false;
        }
        this.scanning = true;
        // Cleared so that only addresses seen in this scan count as found in stopScan.
        this.connectedAddresses.clear();
        // The online states this scan starts from, which stopScan compares the scan with.
        DiagnosticContext context = callback != null ? callback.activity.cacheManager : null;
        if (context != null) {
            // A copy rather than the live map, so status updates during the scan do not shift the
            // baseline that stopScan compares against.
            context.previousStates = new HashMap(callback.activity.getOnlineStatusMap());
        }
        manager.startScan();

        // Removes any leftover timer so at most one stop task is live; an older one could
        // otherwise end this scan early.
        ScanStepTask pendingStop = this.pendingStop;
        Handler handler = this.handler;
        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
            this.pendingStop = null;
        }

        // Kind 0 stops the scan when it fires, and only if it is still running.
        ScanStepTask scanStepTask = new ScanStepTask(this, 0);
        this.pendingStop = scanStepTask;
        handler.postDelayed(scanStepTask, SCAN_DURATION);
        return true;
    }

    /**
     * A no-op when not scanning. Every early return below happens after the scan has already
     * stopped, so a missing link only skips reconciliation.
     */
    public final void stopScan() {
        if (!this.scanning) {
            return;
        }
        ScanStepTask scanStepTask = this.pendingStop;
        if (scanStepTask != null) {
            this.handler.removeCallbacks(scanStepTask);
            this.pendingStop = null;
        }
        // No null check is needed here because scanning is true only after startScan saw a
        // non-null manager.
        this.bluetoothManager.stopScan(); // 停止Android蓝牙扫描
        this.scanning = false;
        ToastHelper callback = this.callback;
        if (callback == null) {
            return;
        }
        DiagnosticContext context = callback.activity.cacheManager;
        if (context == null) {
            return;
        }
        ArrayList list = (ArrayList) context.devices;
        if (list == null) {
            return;
        }
        GatewayStatusQuery query = (GatewayStatusQuery) context.gatewayQuery;
        if (query == null) {
            return;
        }
        HashMap hashMap = (HashMap) context.previousStates;
        if (hashMap == null) {
            return;
        }
        // Maps an upper-case address to a Boolean flag; only devices flagged TRUE, or shared
        // devices, are reconciled.
        Map deviceFlags = BatteryUtil.getBlePermissions(query.activity.mainViewModel);
        // Becomes true only when updateBleOnlineStatus was called for at least one device.
        boolean z = false;
        for (BluetoothDevice device : (ArrayList<BluetoothDevice>) context.devices) {
            if (device.getAddress() == null) {
                continue;
            }
            String upperCase = device.getAddress().toUpperCase();
            Boolean bool = (Boolean) deviceFlags.get(upperCase);
            boolean isShared = device.isShared();
            // Evaluated as (bool is TRUE) || isShared, so a shared device is checked even with no
            // flag.
            if (bool != null && bool.booleanValue() || isShared) {
                BleScanner manager = (BleScanner) context.scanner;
                String address;
                // found requires a scanner in the context, a non-null address, and that address in
                // its connectedAddresses.
                boolean found = manager != null && (address = device.getAddress()) != null
                        && manager.connectedAddresses.contains(address.toUpperCase());
                Boolean previousState = (Boolean) ((HashMap) context.previousStates).get(upperCase);
                GatewayStatusQuery currentQuery = (GatewayStatusQuery) context.gatewayQuery;
                Boolean isOnline = (Boolean) currentQuery.activity.getOnlineStatusMap().get(upperCase);
                HashMap missCounts = (HashMap) context.missCounts;
                // A sighting resets the miss count; the status update is skipped when the device
                // is already online, so z stays false for it.
                if (found) {
                    missCounts.remove(upperCase);
                    if (Boolean.TRUE.equals(isOnline)) {
                        continue;
                    }
                    MainActivity.updateBleOnlineStatus(((GatewayStatusQuery) context.gatewayQuery).activity, upperCase, true);
                } else {
                    // 连续两次扫描未发现才标记离线
                    int count = ((Integer) missCounts.getOrDefault(upperCase, 0)).intValue() + 1;
                    missCounts.put(upperCase, count);
                    // Example: a device online at scan start that is missed gets count 1 and is
                    // skipped. If it is missed again in the next scan, the count reaches 2 and it
                    // is marked offline. A device not online at scan start is never marked offline
                    // here, though its count still grows.
                    if (!Boolean.TRUE.equals(previousState) || count < 2) {
                        continue;
                    }
                    // Already offline, so nothing changes and z is not set.
                    if (Boolean.FALSE.equals(isOnline)) {
                        continue;
                    }
                    MainActivity.updateBleOnlineStatus(((GatewayStatusQuery) context.gatewayQuery).activity, upperCase, false);
                }
                z = true;
            }
        }
        // One refresh after the loop, not one per device.
        if (z) {
            GatewayStatusQuery query2 = (GatewayStatusQuery) context.gatewayQuery;
            query2.activity.refreshUi();
        }
        // Cleared only when reconciliation runs to the end; startScan writes a fresh snapshot
        // anyway.
        context.previousStates = null;
    }
}
