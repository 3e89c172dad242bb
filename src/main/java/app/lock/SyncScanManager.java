/*
 * Starts one round of permission sync and Bluetooth scanning over the devices held by the bound
 * MainActivity. startSyncScan returns early when no binding is set, a scan is running, a round is
 * already marked in progress, or the device list is empty. Otherwise it sets scanning, clears
 * per-round connection and pending state, resolves a user id, asks InfrastructureManager to update
 * shared permissions, starts BleScanner if the activity has lock addresses, and requests a
 * permission sync. A BackgroundTask is posted five seconds later with the same device list, map
 * and token. This method clears scanning only when an exception is caught.
 */
package app.lock;

import android.content.ContentResolver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import app.api.BackgroundTask;
import app.util.LogUtil;
import app.device2.LockStatusViewModel;
import app.flags.InfrastructureManager;
import app.lock.callback.UiRefresher;
import app.sync.ConnectStateMachine;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Starts a sync run: refreshes permissions for the device list and starts a
 * Bluetooth scan when there are locks that need syncing.
 */
public final class SyncScanManager {

    public MainActivity activity;
    public Handler handler;
    public BleScanner scanState;
    public InfrastructureManager syncClient;
    public UiRefresher scanBinding;
    public boolean pending;
    public LockStatusViewModel scanner;
    public ConnectStateMachine stateMachine;
    /**
     * Marks a round in progress; startSyncScan sets it and refuses new rounds while it is true,
     * and this class clears it only on failure.
     */
    public boolean scanning;
    public long lastScanTime;

    public final void startSyncScan() {
        String userId;
        try {
            if (this.scanBinding == null) {
                Log.e("SyncScanManager", "SyncScanCallback未设置，无法启动同步扫描");
                return;
            }

            ArrayList<BluetoothDevice> deviceList = this.scanBinding.activity.devices;
            boolean isAnyScanActive = this.scanState != null && this.scanState.scanning;
            if (isAnyScanActive) {
                LogUtil.debug("SyncScanManager");
                return;
            }

            if (this.scanning) {
                LogUtil.debug("SyncScanManager");
                return;
            }

            if (deviceList == null || deviceList.size() == 0) {
                LogUtil.debug("SyncScanManager");
                return;
            }

            // Set before any further work, so a second call during this round returns at the guard
            // above.
            this.scanning = true;
            int deviceCount = deviceList.size();
            MainActivity.getLockStatusMap(this.scanBinding.activity).size();

            if (this.stateMachine != null) {
                try {
                    this.stateMachine.updateState();
                } catch (Exception ex) {
                    Log.w("SyncScanManager", "更新状态机状态失败（不影响同步）", ex);
                }
            }

            if (this.scanState != null) {
                this.scanState.connectedAddresses.clear();
            }

            if (this.scanner != null) {
                this.scanner.clearPendingSets();
            }

            userId = SessionManager.getInstance().userId;
            // Falls back to the device's Android ID, then to "guest" if that is null or the lookup
            // throws, so the sync always receives a non-null user id.
            if (userId == null || userId.isEmpty()) {
                try {
                    ContentResolver cr = this.activity.getContentResolver();
                    String androidId = Settings.Secure.getString(cr, "android_id");
                    userId = androidId != null ? androidId : "guest";
                } catch (Exception ignored) {
                    userId = "guest";
                }
            }

            HashMap<String, String[]> usernameToMacsMap = new HashMap<>();
            // The same map and token object are passed to syncDevicePermissions and to the delayed
            // BackgroundTask, which ties the two steps of this round together.
            Object token = new Object();

            if (this.syncClient != null) {
                String apiUserId = userId;
                this.syncClient.updateSharedPermissions(deviceList, apiUserId);
            }

            HashSet<String> lockMacSet = this.scanBinding.activity.lockMacs;

            if (this.scanState != null) {
                boolean isScanning = this.scanState.scanning;
            }

            int lockCount = lockMacSet.size();

            // The lock address set is read after updateSharedPermissions has been called; a scan
            // starts only if the set is non-empty and the scanner exists and is idle.
            if (!lockMacSet.isEmpty() && this.scanState != null && !this.scanState.scanning) {
                this.scanState.startScan();
                lockMacSet.size();
            } else if (lockMacSet.isEmpty()) {
                Log.w("SyncScanManager", "⚠⚠⚠ 没有需要蓝牙同步的门锁，不启动扫描（可能权限信息还未从服务器获取）");
            }

            if (this.syncClient != null) {
                this.syncClient.syncDevicePermissions(deviceList, userId, userId, usernameToMacsMap, token);
            }

            // Runs five seconds later. A null handler throws here, and the catch below then resets
            // scanning.
            this.handler.postDelayed(
                    new BackgroundTask(this, token, usernameToMacsMap, deviceList, 12),
                    5000L);
        } catch (Exception ex) {
            Log.e("SyncScanManager", "启动同步扫描失败", ex);
            // Clears the in-progress guard so a later call can retry after a failure.
            this.scanning = false;
        }
    }
}
