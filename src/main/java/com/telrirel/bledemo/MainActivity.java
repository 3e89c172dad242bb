package com.telrirel.bledemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activity.DeviceCompatibilityManager;
import app.bluetooth.BleConnectionState;
import app.device2.SyncResultMaps;
import app.device2.DeviceRepositoryViewModel;
import app.device2.LockStatusViewModel;
import app.device3.DeviceAdapter;
import app.diagnostics.DiagnosticManager;
import app.lock.BleScanner;
import app.lock.MainUiManager;
import app.lock.MainViewUpdater;
import app.lock.ScanState;
import app.lock.SyncScanManager;
import app.lock.SyncStartManager;
import app.lock.UnlockAllManager;
import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.memory.EnhancedPermissionChecker;
import app.storage.DeviceListManager;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main screen: the user's locks, their BLE, remote and battery state, and the entry points to
 * scanning, unlocking all locks and the popup menu. Maps are keyed by the upper-cased MAC.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /** Read and discarded by the deferred tasks. */
    public static final int DEFAULT_INT = 0;
    public static final int DEFAULT_INDEX = 0;
    public static final int CODE_INVALID = -1;

    /** The list the adapter shows; changed in place so the adapter keeps the same instance. */
    public final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /** Upper-case MACs of the locks that BLE sync may touch; users synchronize on it. */
    public final HashSet<String> lockMacs = new HashSet<>();
    /** BLE reachability by lock MAC. */
    public final HashMap<String, Boolean> onlineStatusMap = new HashMap<>();
    /** Remote (gateway) reachability by lock MAC. */
    public final HashMap<String, Boolean> remoteOnlineStates = new HashMap<>();
    /** Online state by gateway MAC or device id. */
    public final HashMap<String, Boolean> gatewayOnlineMap = new HashMap<>();
    /** Last accepted LOCK_STATUS_UPDATED time by lock MAC. */
    public final HashMap<String, Long> lastStatusUpdateTimes = new HashMap<>();

    public DeviceAdapter deviceAdapter;
    public RecyclerView deviceRecyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView titleView;
    public View scanButton;
    public View locationIndicatorButton;
    public View backButton;
    public View emptyView;
    public int retryCount;
    public boolean firstResume = true;
    public MainUiManager uiManager;
    public MainViewUpdater privacyPolicyHelper;
    /** The popup menu's owner. */
    public EnhancedPermissionChecker lifecycleManager;
    /** Pull-to-refresh state. */
    public DeviceCompatibilityManager locationRequestManager;

    public DeviceRepositoryViewModel mainViewModel;
    public LockStatusViewModel lockStatusViewModel;
    public DeviceManager deviceManager;
    public DeviceListManager deviceListManager;
    public SyncStartManager directDetectionState;
    public SyncScanManager syncScanManager;
    public ScanState batteryManager;
    public DiagnosticManager batteryManagerIntegration;
    public BleScanner eventHandler;
    public BleConnectionState gatewayManager;
    public DeviceOperation apiManager;
    public UnlockAllManager uiHelper;
    /** MAC of the lock the current BLE operation talks to. */
    public String referrerUrl;

    public long lastSyncTime;
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean navigationPending = new AtomicBoolean(false);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    public Runnable pendingRefresh;

    // ---- state maps, static forms used by the tasks and receivers ----

    public static void updateBleOnlineStatus(MainActivity activity, String mac, boolean online) {
        activity.updateBleOnlineStatus(mac, online);
    }

    public static void updateRemoteOnlineStatus(MainActivity activity, String mac, boolean online) {
        if (mac != null) {
            activity.remoteOnlineStates.put(mac.toUpperCase(), online);
        }
    }

    public static void setDeviceBattery(MainActivity activity, String mac, int battery) {
        activity.setDeviceBattery(mac, battery);
    }

    public static void reportBattery(MainActivity activity, String mac, int battery) {
        activity.reportBattery(mac, battery);
    }

    public static void updateGatewayOnline(MainActivity activity, String gatewayId, boolean online) {
        if (gatewayId != null) {
            activity.gatewayOnlineMap.put(gatewayId, online);
            activity.refreshUi();
        }
    }

    /** Lock MAC to the id of its gateway, as the view model last published it. */
    public static Map getLockStatusMap(MainActivity activity) {
        DeviceRepositoryViewModel viewModel = activity.mainViewModel;
        Object map = viewModel != null ? viewModel.gatewayIdMap.getValue() : null;
        return map != null ? (Map) map : new HashMap();
    }

    public static Map<String, Boolean> getRemoteOnlineStatusMap(MainActivity activity) {
        return activity.gatewayOnlineMap;
    }

    /** Lock MAC to its display name, as the view model last published it. */
    public static Map<String, String> getLockNameMap(MainActivity activity) {
        DeviceRepositoryViewModel viewModel = activity.mainViewModel;
        Object map = viewModel != null ? viewModel.nameMap.getValue() : null;
        return map != null ? (Map<String, String>) map : new HashMap<>();
    }

    public void updateBleOnlineStatus(String mac, boolean online) {
        if (mac != null) {
            onlineStatusMap.put(mac.toUpperCase(), online);
        }
    }

    public void setDeviceBattery(String mac, int battery) {
        if (mac != null && mainViewModel != null) {
            mainViewModel.updateBattery(battery, mac.toUpperCase());
        }
    }

    /** Uploads a lock's battery level to the server (the view model keeps what was uploaded). */
    public void reportBattery(String mac, int battery) {
        if (mac != null && lockStatusViewModel != null) {
            lockStatusViewModel.uploadBattery(battery, mac.toUpperCase());
        }
    }

    public Map<String, Boolean> getOnlineStatusMap() {
        return onlineStatusMap;
    }

    public Map<String, Boolean> getRemoteOnlineStates() {
        return remoteOnlineStates;
    }

    // ---- list and views ----

    public void refreshUi() {
    }

    public void updateLayoutManager() {
        if (deviceRecyclerView != null && deviceRecyclerView.getLayoutManager() == null) {
            deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    public void reloadDevices() {
    }

    public void refreshDeviceList(boolean force) {
    }

    public void refreshDeviceStatus() {
    }

    public void updateDeviceViews() {
    }

    public void refreshGatewayInfo() {
    }

    public void updateLocationIndicator() {
    }

    public void onSyncFinished() {
    }

    /** Per-lock battery, BLE permission, gateway and remote permission of the given devices. */
    public SyncResultMaps buildPermissionMap(ArrayList<BluetoothDevice> list) {
        SyncResultMaps maps = new SyncResultMaps();
        for (BluetoothDevice device : list) {
            if (device == null || device.getAddress() == null) {
                continue;
            }
            String mac = device.getAddress().toUpperCase();
            if (device.getBatteryLevel() >= 1 && device.getBatteryLevel() <= 5) {
                maps.batteries.put(mac, device.getBatteryLevel());
            }
            maps.permissions.put(mac, device.isBleEnabled());
            if (device.getGatewayId() != null && !device.getGatewayId().isEmpty()) {
                maps.gateways.put(mac, device.getGatewayId());
            }
            maps.remotePermissions.put(mac, device.isRemoteEnabled());
        }
        return maps;
    }

    public void initManagers() {
    }

    public void initViewModels() {
    }

    public boolean isSyncing() {
        return false;
    }

    public void triggerSync(String reason) {
    }

    public void handleLaunchIntent(Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
