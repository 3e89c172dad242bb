package com.telrirel.bledemo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activity.DeviceCompatibilityManager;
import app.activity.MainActivityTask;
import app.api.ApiClient;
import app.battery.BatteryInfoManager;
import app.device.cache.BatteryCache;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.lock.PermissionResultRunnable;
import app.lock.callback.ActivityHolder2;
import app.lock.callback.InsetsTopListener;
import androidx.core.view.ViewCompat;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import app.ble.tasks.BleBroadcastReceiver;
import app.ble.tasks.TaskRunnable;
import app.bridge.ActivityResultHandler;
import app.bluetooth.BleConnectionState;
import app.device2.DeviceRepositoryViewModel;
import app.device2.DeviceSyncViewModel;
import app.device2.LockStatusViewModel;
import app.device2.SyncResultMaps;
import app.device3.DeviceAdapter;
import app.device3.MainEventHandlers;
import app.lock.ResultMapper;
import app.crash.DiagnosticContext;
import app.diagnostics.DiagnosticManager;
import app.dispatch.AuthCallback;
import app.lock.DispatchRunnable;
import app.dispatch.MqttManager;
import app.lock.BleScanner;
import app.lock.ConfirmDialog;
import app.lock.PermissionRequestTask;
import app.lock.sync.LockSyncState;
import app.ui.GatewayInfoManager;
import app.dispatch.ActionDispatcher;
import app.lock.ClickActionListener;
import app.lock.LiveDataObserver;
import app.lock.MainUiManager;
import app.lock.MainViewUpdater;
import app.lock.PermissionStatusConsumer;
import app.lock.RunnableClickListener;
import app.lock.ScanState;
import app.lock.SupplierTask;
import app.lock.SyncScanManager;
import app.lock.SyncStartManager;
import app.lock.UiTaskRunnable;
import app.sync.ConnectStateMachine;
import app.sync.PermissionCheckCallback;
import app.util.DirectDetector;
import app.lock.UnlockAllManager;
import app.lock.callback.BleCallbackRouter;
import app.lock.callback.BooleanObserver;
import app.lock.callback.DelayedActionRunnable;
import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.lock.callback.GatewayStatusQuery;
import app.lock.callback.ToastHelper;
import app.lock.callback.UiRefresher;
import app.lock.callback.UnlockAllRunnable;
import app.lock.sync.ResponseHandler;
import app.memory.EnhancedPermissionChecker;
import app.permission.share.DetectionManager;
import app.permission.share.RemoteControllerManager;
import app.privacy.PrivacyPolicyDialog;
import app.storage.DeviceListManager;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import session.SessionManager;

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
    /** Probes the listed locks over the local network. */
    public DetectionManager directDetectionManager;
    public SyncScanManager syncScanManager;
    /** Direct (gateway) detection; MainActivityTask 23/25/26/29 and pull-to-refresh probe through it. */
    public DirectDetector scanState;
    /** The same detector, as the forced sync's permission callback names it. */
    public DirectDetector gatewayProbeManager;
    /** The delayed sync check's timer (MainActivityTask 20-22). */
    public PermissionCheckCallback syncTimer = new PermissionCheckCallback(5);
    /** The lock-sync state machine; the privacy-policy flow creates it and DispatchRunnable reads its state. */
    public ConnectStateMachine sensitiveFeature;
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
    public BleBroadcastReceiver receiver;
    /** The kind-2 receiver's owner: gateway data changes refresh the gateway info, a new MQTT connection syncs. */
    public DirectDetector broadcastReceiverManager;
    /** Gateway MQTT status messages (app.lock.sync.BackgroundTask kind 2) refresh the list through it. */
    public GatewayMqttMessageHandler permissionRevokeCallback;
    /** The state that the main scan compares with (BleScanner.stopScan). */
    public DiagnosticContext cacheManager;
    /** The unlock handler of the list's unlock buttons. */
    public app.activity.ActivityHolder locationHelper;
    public MqttManager mqttCallbackManager;
    /** Refreshes the gateways' online states from the server (ActionDispatcher 14). */
    public GatewayInfoManager gatewayInfoManager;

    /** What the gateway MQTT handler refreshes, and the detector whose first result it marks. */
    public static final class GatewayMqttMessageHandler {
        public Object uiRefresher;
        public Object directDetector;

        public GatewayMqttMessageHandler(Object uiRefresher, Object directDetector) {
            this.uiRefresher = uiRefresher;
            this.directDetector = directDetector;
        }
    }

    // ---- state maps, static forms used by the tasks and receivers ----

    public static void updateBleOnlineStatus(MainActivity activity, String mac, boolean online) {
        activity.updateBleOnlineStatus(mac, online);
    }

    public static void updateRemoteOnlineStatus(MainActivity activity, String mac, boolean online) {
        if (mac != null) {
            activity.remoteOnlineStates.put(mac.toUpperCase(), online);
            // The unlock reads a lock's remote reach from its device state (HybridUnlockManager.isRemoteOnline).
            app.storage.DeviceListManager.getInstance().getOrCreateDevice(mac.toUpperCase()).setRemoteOnline(online);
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
        Object map = viewModel != null ? viewModel.typeMap.getValue() : null;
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
            // The lock's card shows BLE reachability from the view model's device states.
            if (mainViewModel != null) {
                mainViewModel.deviceListManager.getOrCreateDevice(mac.toUpperCase()).setBleOnline(online);
                mainViewModel.deviceListManager.publishSnapshot();
            }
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
        new UiRefresher(this).refreshUi();
    }

    public void updateLayoutManager() {
        if (deviceRecyclerView != null && deviceRecyclerView.getLayoutManager() == null) {
            deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    /**
     * Reloads the locks stored on this phone into the list; once the screen is set up (task 8 runs this when
     * the API client has its token), it syncs them with the server too: the sync fills the BLE allow-list that
     * the main scan needs.
     */
    public void reloadDevices() {
        if (deviceManager == null) {
            return;
        }
        try {
            devices.clear();
            devices.addAll(deviceManager.getDevices());
            updateDeviceViews();
        } catch (Exception e) {
            Log.e(TAG, "加载门锁列表失败", e);
            // Recovery: the list is shown again from the locks stored on this phone; if that fails too, a restart is asked for.
            try {
                devices.clear();
                devices.addAll(deviceManager.getDevices());
                deviceAdapter.refreshList();
                runOnUiThread(new MainActivityTask(this, 11));
            } catch (Exception e2) {
                Log.e(TAG, "门锁列表恢复失败", e2);
                runOnUiThread(new MainActivityTask(this, 12));
            }
        }
        refreshUi();
        if (initialized.get() && deviceListManager != null) {
            deviceListManager.syncDevices(false);
        }
    }

    /** Syncs the lock list with the server; a forced sync runs even while one is pending. */
    public void refreshDeviceList(boolean force) {
        if (deviceListManager != null) {
            deviceListManager.syncDevices(force);
        } else {
            reloadDevices();
        }
    }

    public void refreshDeviceStatus() {
        refreshUi();
    }

    public void updateDeviceViews() {
        updateLayoutManager();
        if (deviceAdapter != null) {
            deviceAdapter.refreshList();
        }
        // The unlock-all button is active only while there is a lock to unlock.
        new UnlockAllRunnable(this, !devices.isEmpty()).run();
    }

    public void refreshGatewayInfo() {
        // The gateways' online states from the server, one refresh at a time.
        if (gatewayInfoManager != null && !gatewayInfoManager.updating) {
            new Thread(new ActionDispatcher(14, gatewayInfoManager)).start();
        }
        refreshUi();
        if (deviceAdapter != null) {
            deviceAdapter.refreshList();
        }
    }

    /** Shows the location button while the location permission that BLE scans need is missing. */
    public void updateLocationIndicator() {
        if (locationIndicatorButton != null) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            locationIndicatorButton.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
    }

    public void onSyncFinished() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        refreshUi();
    }

    /** Creates the main screen's managers and hands each the others it works with. */
    public void initManagers() {
        ToastHelper toastHelper = new ToastHelper(this);
        if (gatewayManager != null) {
            gatewayManager.addListener(new BleCallbackRouter(1, this));
            eventHandler = new BleScanner(gatewayManager, toastHelper);
        }
        uiHelper = new UnlockAllManager(this);
        uiHelper.deviceStore = DeviceManager.getInstance(getApplicationContext());
        uiHelper.bleConnector = gatewayManager;
        uiHelper.pendingDevices = devices;
        uiHelper.activityView = toastHelper;
        uiHelper.scanController = eventHandler;
        locationHelper = new app.activity.ActivityHolder(this, toastHelper);
        BooleanObserver syncObserver = new BooleanObserver(this);
        batteryManager = new ScanState();
        batteryManager.activity = this;
        batteryManager.handler = mainHandler;
        batteryManager.manager = syncObserver;
        syncScanManager = new SyncScanManager();
        syncScanManager.activity = this;
        syncScanManager.handler = mainHandler;
        syncScanManager.scanState = eventHandler;
        syncScanManager.scanBinding = new UiRefresher(this);
        // The lock-sync state machine follows each sync scan (start, end).
        syncScanManager.stateMachine = sensitiveFeature;
        directDetectionState = new SyncStartManager();
        directDetectionState.scanManager = eventHandler;
        directDetectionState.devices = devices;
        directDetectionState.locksAllowedForBleSync = lockMacs;
        directDetectionState.syncCallback = syncObserver;
        // The battery manager: BLE first, then the server, then the stored level; levels reach the list through the view model.
        batteryManagerIntegration = new DiagnosticManager();
        batteryManagerIntegration.activityHolder = privacyPolicyHelper;
        batteryManagerIntegration.connectionState = gatewayManager;
        batteryManagerIntegration.exceptionCounts = ApiClient.getInstance();
        batteryManagerIntegration.reporter = this;
        BatteryInfoManager batteryInfo = new BatteryInfoManager(0);
        batteryInfo.store = DeviceStore.getInstance(this);
        batteryInfo.store.diagnostics = batteryManagerIntegration;
        batteryInfo.cache = new BatteryCache(this, 1);
        batteryInfo.callbacks = new MultiCallback(2, batteryManagerIntegration);
        batteryInfo.listener = new LiveDataObserver(batteryManagerIntegration, 3);
        batteryInfo.executor = Executors.newSingleThreadExecutor();
        batteryManagerIntegration.batteryInfo = batteryInfo;
        // What the main scan compares with when it stops: the listed locks and their misses.
        cacheManager = new DiagnosticContext(0);
        cacheManager.devices = devices;
        cacheManager.scanner = eventHandler;
        cacheManager.missCounts = new HashMap<String, Integer>();
    }

    /** Gets the view models and observes the device list and the per-lock maps. */
    public void initViewModels() {
        ViewModelProvider provider = new ViewModelProvider(this);
        mainViewModel = provider.get(DeviceRepositoryViewModel.class);
        lockStatusViewModel = provider.get(LockStatusViewModel.class);
        // The lock list's sync (DeviceListManager.syncDevices): the stored locks first, then the server's list.
        app.device2.DeviceSyncViewModel syncViewModel = provider.get(app.device2.DeviceSyncViewModel.class);
        syncViewModel.setDeviceManager(deviceManager);
        syncViewModel.userSession = SessionManager.getInstance();
        syncViewModel.setApiClient(app.api.ApiClient.getInstance());
        syncViewModel.mainViewUpdater = privacyPolicyHelper;
        deviceListManager = new DeviceListManager(2, true);
        deviceListManager.source = devices;
        deviceListManager.data = syncViewModel;
        if (syncScanManager != null) {
            syncScanManager.scanner = lockStatusViewModel;
        }
        if (directDetectionState != null) {
            directDetectionState.probeHelper = lockStatusViewModel;
            directDetectionState.updateDependencyReady();
        }
        DiagnosticManager observers = new DiagnosticManager();
        observers.activityHolder = new GatewayStatusQuery(this);
        mainViewModel.deviceList.observe(this, new LiveDataObserver(observers, 0));
        mainViewModel.gatewayIds.observe(this, new LiveDataObserver(observers, 1));
        mainViewModel.bleStates.observe(this, new LiveDataObserver(observers, 2));
        mainViewModel.batteryLevels.observe(this, new LiveDataObserver(observers, 3));
        mainViewModel.remoteStates.observe(this, new LiveDataObserver(observers, 4));
        mainViewModel.nameMap.observe(this, new LiveDataObserver(observers, 5));
        uiManager.deviceAdapter = deviceAdapter;
        uiManager.refreshLayout = swipeRefreshLayout;
        // The cards read each lock's gateway type and battery level from the view model.
        deviceAdapter.viewModel = mainViewModel;
        scanState = new DirectDetector();
        scanState.host = mainViewModel;
        scanState.receiver = lockStatusViewModel;
        scanState.manager = RemoteControllerManager.getInstance();
        scanState.probeCallback = observers.activityHolder;
        gatewayProbeManager = scanState;
        if (cacheManager != null) {
            cacheManager.gatewayQuery = observers.activityHolder;
        }
        directDetectionManager = new DetectionManager(this, scanState);
        directDetectionManager.addListener(new ActivityHolder2(this));
        permissionRevokeCallback = new GatewayMqttMessageHandler(new UiRefresher(this), scanState);
    }

    /** Per lock (upper-case MAC): its gateway, and whether BLE and remote unlocking are allowed. */
    public SyncResultMaps buildPermissionMap(ArrayList<BluetoothDevice> list) {
        SyncResultMaps maps = new SyncResultMaps();
        for (BluetoothDevice device : list) {
            if (device == null || device.getAddress() == null) {
                continue;
            }
            String mac = device.getAddress().toUpperCase();
            maps.permissions.put(mac, device.isPermissionBleAllowed());
            maps.remotePermissions.put(mac, device.isRemoteEnabled());
            if (device.getGatewayId() != null && !device.getGatewayId().isEmpty()) {
                maps.gateways.put(mac, device.getGatewayId());
            }
        }
        return maps;
    }

    public boolean isSyncing() {
        return syncScanManager != null && syncScanManager.scanning;
    }

    /** Starts a BLE and remote status sync of the listed locks. */
    public void triggerSync(String reason) {
        Log.i(TAG, "触发同步: " + reason);
        if (directDetectionState != null) {
            directDetectionState.startSync(false, false);
        }
    }

    /** A launch from the NFC tag or the "unlock_all" shortcut unlocks every listed lock. */
    public void handleLaunchIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("unlock_all", false)) {
            return;
        }
        boolean fromNfc = intent.getBooleanExtra("from_nfc", false)
                || (intent.getAction() != null && intent.getAction().startsWith("android.nfc.action."));
        runOnUiThread(new MainActivityTask(this, fromNfc ? 13 : 14));
        mainHandler.postDelayed(new UnlockAllRunnable(this, fromNfc, true), 1000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        privacyPolicyHelper = new MainViewUpdater(this);
        uiManager = new MainUiManager(this);
        // Registered before the activity starts: a result with gateway_id or disassociated reloads.
        new ResponseHandler(this).target = new PermissionStatusConsumer(this, 5);
        if (!getSharedPreferences("app_config", MODE_PRIVATE).getBoolean("privacy_policy_accepted", false)) {
            // Accepting recreates the screen; declining sets it up for local use only.
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, 0);
            dialog.callback = privacyPolicyHelper;
            dialog.show();
            return;
        }
        sensitiveFeature = new ConnectStateMachine();
        sensitiveFeature.owner = new UiRefresher(this);
        mqttCallbackManager = MqttManager.getInstance();
        gatewayInfoManager = new GatewayInfoManager(this);
        gatewayManager = new BleConnectionState(this);
        apiManager = new DeviceOperation(gatewayManager);
        initManagers();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View customView = getLayoutInflater().inflate(R.layout.action_bar_main, null);
            ((TextView) customView.findViewById(R.id.action_bar_title)).setText(getString(R.string.app_name));
            customView.findViewById(R.id.action_bar_back_button).setOnClickListener(new RunnableClickListener(new MainActivityTask(this, 16), 0));
            // The action bar's menu button anchors the popup menu (privacy, agreement, update, logout, feedback).
            lifecycleManager = new EnhancedPermissionChecker(this, customView.findViewById(R.id.action_bar_back_button));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView);
        }
        deviceManager = DeviceManager.getInstance(getApplicationContext());
        titleView = findViewById(R.id.title);
        scanButton = findViewById(R.id.scan_button);
        locationIndicatorButton = findViewById(R.id.location_indicator_button);
        backButton = findViewById(R.id.remote_button);
        emptyView = backButton;
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        deviceRecyclerView = findViewById(R.id.device_recycler_view);
        deviceAdapter = new DeviceAdapter(devices, this);
        // The cards' click, long-press and menu listeners reach this screen through the helper;
        // the ResponseHandler's target holds the card picked for a swap.
        deviceAdapter.helper = new MainEventHandlers(this, devices, deviceAdapter, new ResponseHandler(0),
                new ResultMapper(this, 1), deviceManager, privacyPolicyHelper);
        uiHelper.unlockListener = deviceAdapter;
        updateLayoutManager();
        deviceRecyclerView.setAdapter(deviceAdapter);
        initViewModels();
        reloadDevices();
        swipeRefreshLayout.setOnRefreshListener(new ActivityResultHandler(0, this));
        // The pull-to-refresh handler's state: what it refreshes, its last run and its handler.
        locationRequestManager = new DeviceCompatibilityManager();
        locationRequestManager.cachedReport = new UiRefresher(this);
        locationRequestManager.context = mainHandler;

        scanButton.setOnClickListener(new ClickActionListener(this, 1, new SupplierTask(2, this)));
        backButton.setOnClickListener(new RunnableClickListener(new UnlockAllRunnable(this, false, true), 1));
        locationIndicatorButton.setOnClickListener(new RunnableClickListener(new MainActivityTask(this, 0), 1));
        View bottomNav = findViewById(R.id.bottomNav);
        bottomNav.post(new MainActivityTask(this, 9));
        // Keeps the status bar height that task 9 offsets the bar by.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, new InsetsTopListener(this, null, 0));

        receiver = new BleBroadcastReceiver(11, this);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_DEVICES_UPDATED", "ACTION_REMOTE_DATA_CHANGED", "GATEWAY_STATUS_UPDATED",
                "LOCK_SYNCED_TO_SERVER", "LOCK_DELETED", "GATEWAY_DELETED", "PERMISSION_CHANGED", "LOCK_STATUS_UPDATED"}) {
            filter.addAction("com.telrirel.bledemo." + action);
        }
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        broadcastReceiverManager = new DirectDetector();
        broadcastReceiverManager.host = this;
        broadcastReceiverManager.primaryTask = new MainActivityTask(this, 24);
        broadcastReceiverManager.secondaryTask = new MainActivityTask(this, 28);
        broadcastReceiverManager.receiver = new BleBroadcastReceiver(2, broadcastReceiverManager);
        IntentFilter remoteFilter = new IntentFilter("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
        remoteFilter.addAction("com.telrirel.bledemo.MQTT_CONNECTED");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver((BleBroadcastReceiver) broadcastReceiverManager.receiver, remoteFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver((BleBroadcastReceiver) broadcastReceiverManager.receiver, remoteFilter);
        }
        broadcastReceiverManager.registered = true;

        // Startup work: duplicate rows, API session, shortcut, launch extras, first sync.
        new Thread(new TaskRunnable(this, 14, new MainActivityTask(this, 7))).start();
        mainHandler.post(new UiTaskRunnable(this, 27, SessionManager.getInstance()));
        // The session check: a token that the server refuses ends in the login page.
        mainHandler.post(new DispatchRunnable(1, new AuthCallback(0, this)));
        mainHandler.post(new DelayedActionRunnable(this, 2));
        mainHandler.post(new MainActivityTask(this, 2));
        mainHandler.post(new MainActivityTask(this, 3));
        new Thread(new MainActivityTask(this, 8)).start();
        new Thread(new MainActivityTask(this, 4)).start();
        mainHandler.postDelayed(new MainActivityTask(this, 6), 1000L);
        // Cached battery levels, the direct detection of the listed locks, the permission sync, the delayed sync.
        mainHandler.post(new MainActivityTask(this, 15));
        mainHandler.post(new DelayedActionRunnable(this, 0));
        mainHandler.post(new UiTaskRunnable(this, 25, new AtomicReference<>(buildPermissionMap(devices))));
        mainHandler.post(new DelayedActionRunnable(this, 3));
        mainHandler.postDelayed(new DelayedActionRunnable(this, 4), 3000L);
        initialized.set(true);
        // Set up: the state machine may start the first sync scan (DispatchRunnable 25).
        sensitiveFeature.setState(LockSyncState.READY_TO_SYNC);
        checkBlePermissions();
    }

    /** Without the Bluetooth permissions the locks cannot be scanned: the rationale first, then the request (code 100). */
    public void checkBlePermissions() {
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ConfirmDialog dialog = new ConfirmDialog(this, "权限申请说明", "为了发现和连接您的门锁，应用需要获取蓝牙权限。\n\n请在接下来的系统弹窗中点击“允许”。");
                dialog.callback = new PermissionRequestTask(locationHelper, permissions, 1);
                dialog.show();
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocationIndicator();
        if (initialized.get()) {
            mainHandler.post(new MainActivityTask(this, 25));
            mainHandler.post(new DelayedActionRunnable(this, 1));
            // The delayed sync check (10 s), then a direct probe.
            mainHandler.post(new MainActivityTask(this, 20));
        } else if (scanState != null) {
            // Back before the setup ran again (e.g. from the permission center, task 27): only the direct probe.
            mainHandler.post(new MainActivityTask(this, 23));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mainHandler.post(new MainActivityTask(this, 21));
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (broadcastReceiverManager != null) {
            broadcastReceiverManager.unregisterReceiver2();
        }
        new MainActivityTask(this, 22).run();
        super.onDestroy();
    }

    /** Request codes 100 (BLE) and 101 (location): a grant runs the pending task, a denial says why it is needed. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        runOnUiThread(new PermissionResultRunnable(locationHelper, requestCode, granted ? 0 : 1));
        runOnUiThread(new MainActivityTask(this, 18));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null && intent.getAction().startsWith("android.nfc.action.")) {
            runOnUiThread(new MainActivityTask(this, 1));
        }
        mainHandler.post(new UiTaskRunnable(this, 26, intent));
    }
}
