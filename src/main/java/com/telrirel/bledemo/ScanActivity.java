/*
 * Scans for nearby Bluetooth locks, lists them, and runs the add-lock flow for a tapped device.
 * onCreate wires the views, the BleConnectionState scanner, the adapter over scanResults and the
 * permission launcher, then checks runtime permissions before it registers a BleCallbackRouter
 * listener. onResume stops any scan and posts a delayed ScanActionTask on mainHandler, while
 * onPause and onStop stop scanning and drop everything queued on that handler. addLock checks
 * network, login and user ID, then either runs two background checks whose results are combined by
 * ParallelVerifyConsumer, or goes straight to showPasswordDialog. State lives in public fields
 * because the callback objects here receive the activity itself.
 */
package com.telrirel.bledemo;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import app.sync.PermissionCheckCallback;

import app.memory.AppPrefs;

import app.lock.ConfirmDialog;
import app.lock.DialogClickListener;
import app.lock.LockPermissionAdapter;
import app.lock.PermissionRequestTask;

import session.SessionManager;

import app.device2.DeviceRepositoryViewModel;

import app.bluetooth.BleConnectionState;

import app.api.ApiClient;
import app.api.PermissionManager;

import app.lock.callback.BleCallbackRouter;
import app.lock.callback.DeviceAvailabilityChecker;
import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.lock.callback.DialogButtonListener;
import app.lock.callback.ParallelVerifyConsumer;
import app.lock.callback.ParallelVerifyErrorHandler;
import app.lock.callback.PinEntryShowListener;
import app.lock.callback.PreconnectChecker;
import app.lock.callback.ScanActionTask;
import app.lock.RunnableClickListener;
import app.lock.callback.ScanDialogDismissListener;
import app.lock.callback.ScanResultHandler;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

/**
 * 蓝牙设备扫描界面
 */
public class ScanActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;
    public static final int INIT_FLAG = 0;

    private static final String TAG = "ScanActivity";

    public static final int DEFAULT_VALUE = 0;

    public TextView statusText;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public BleConnectionState bluetoothScanner;
    public DeviceOperation scanController;
    public BleCallbackRouter scanCallback;
    /**
     * Raw list that is the same instance passed to LockPermissionAdapter, so the adapter reads it
     * directly; startScan clears it after the scanner starts.
     */
    public final ArrayList scanResults = new ArrayList<>();
    /**
     * Keyed by device address string; checkConnectable casts each value to Integer, so values must
     * be Integer RSSI readings. Cleared together with scanResults in startScan.
     */
    public final HashMap rssiMap = new HashMap<>();
    public LockPermissionAdapter deviceAdapter;

    /**
     * Bound to the main looper, so posted tasks touch views safely; onPause and onStop call
     * removeCallbacksAndMessages(null), which drops every pending task here, including the delayed
     * restart that onResume posts.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean scanStarted = false;
    // 设备管理器
    public DeviceManager bleManager;

    public DeviceRepositoryViewModel viewModel;

    // 密码对话框显示标志
    public boolean passwordDialogShowing = false;
    public boolean bluetoothDisabledDialogShown = false;
    public boolean permissionRequested = false;
    /** A lock is being added; another add waits until this is cleared. */
    public boolean addingDevice = false;
    /** A connection to a lock is being set up; the scan does not restart meanwhile. */
    public boolean connecting = false;
    public boolean configuring = false;
    public boolean dialogBusy = false;
    /** The user asked to leave; the scan does not restart meanwhile. */
    public boolean exitRequested = false;
    /**
     * Set true in onPause and false in onResume.
     */
    public boolean isPaused = false;
    /** A list refresh is posted; refreshRunnable clears it. */
    public boolean refreshScheduled = false;
    /**
     * Bound to this activity; when run it clears refreshScheduled and then notifies the adapter.
     */
    public final Runnable refreshRunnable = new ScanListRefresh(this);
    public Button btnSyncScan;

    public final ScanActionTask scanTask = new ScanActionTask(this, 1);

    public AppPrefs lockManager;

    // 权限请求回调
    public ActivityResultLauncher permissionLauncher;
    public app.activity.ActivityHolder permissionHelper;
    public PermissionCheckCallback dialogHelper;
    public PermissionManager permissionStore;

    /**
     * 检查蓝牙连接准备情况
     */
    public final boolean checkConnectable(BluetoothDevice device) {
        try {
            // 检查蓝牙是否开启
            if (!this.bluetoothScanner.isEnabled()) {
                Log.w(TAG, "蓝牙不可用");
                return false;
            }

            // 检查设备信号强度（如果有的话）
            String deviceAddress = device.getAddress();
            Integer rssi = (Integer) this.rssiMap.get(deviceAddress);
            // The cutoff is strict: -95 passes silently, while -96 and weaker are logged as very
            // weak.
            if (rssi != null && rssi < -95) {
                Log.w(TAG, "设备信号极弱，不建议连接: " + deviceAddress + ", RSSI=" + rssi);
                // 信号极弱时给出警告，但仍允许连接尝试
            } else if (rssi == null) {
                Log.w(TAG, "无法获取设备信号强度，允许尝试连接: " + deviceAddress);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "蓝牙连接预检查异常", e);
            // Any exception, including a null device or scanner, ends in true, so a failed check
            // never blocks a connection attempt.
            return true; // 异常情况下允许连接尝试
        }
    }

    /**
     * 显示密码输入对话框
     */
    public final void showPasswordDialog(BluetoothDevice device, com.telrirel.bledemo.model.BluetoothDevice lockDevice, String traceId) {
        // 步骤3: 显示密码对话框
        String mac = device != null ? device.getAddress() : "";
        app.activity.ActivityHolder.getInstance().logStep(traceId, "开始显示密码输入对话框");

        // 立即给卡片显示提示
        try {
            // The label goes on the card right away, before the dialog is built. The call
            // dereferences device, so when device is null the exception is swallowed here and the
            // dialog is still built.
            deviceAdapter.putShareLabel(device.getAddress(), "请设置设备密码...");
        } catch (Exception ignored) {}

        // The six fields go to PinEntryShowListener twice, one by one and as this ordered array,
        // so index 0 to 5 must match pin_box_1 to pin_box_6.
        EditText[] pinBoxes = new EditText[6];

        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password_input, null);

        // 获取PIN框
        EditText pin1 = dialogView.findViewById(R.id.pin_box_1);
        EditText pin2 = dialogView.findViewById(R.id.pin_box_2);
        EditText pin3 = dialogView.findViewById(R.id.pin_box_3);
        EditText pin4 = dialogView.findViewById(R.id.pin_box_4);
        EditText pin5 = dialogView.findViewById(R.id.pin_box_5);
        EditText pin6 = dialogView.findViewById(R.id.pin_box_6);

        pinBoxes[0] = pin1;
        pinBoxes[1] = pin2;
        pinBoxes[2] = pin3;
        pinBoxes[3] = pin4;
        pinBoxes[4] = pin5;
        pinBoxes[5] = pin6;

        // 创建按钮不立即绑定点击事件，交由 setOnShowListener 控制
        AlertDialog pinDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_password))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel), new DialogClickListener(this, device, 4))
                .setPositiveButton(getString(R.string.confirm), null)
                .create();

        // Set before show(); if show() throws, the catch below does not reset it.
        this.passwordDialogShowing = true;
        pinDialog.setOnDismissListener(new ScanDialogDismissListener(this));

        // The back key cancels the dialog but an outside tap does not; either way dismissal goes
        // through ScanDialogDismissListener.
        pinDialog.setCancelable(true);
        pinDialog.setCanceledOnTouchOutside(false);

        // 在显示回调中处理确认按钮与PIN输入
        pinDialog.setOnShowListener(new PinEntryShowListener(this, pin1, pin2, pin3, pin4, pin5, pin6, pinDialog, pinBoxes, lockDevice));

        // If show fails, the trace is closed with the same flow name that addLock passed to
        // startFlow, so the flow is not left open.
        try {
            pinDialog.show();
            app.activity.ActivityHolder.getInstance().logStep(traceId, "密码输入对话框显示完成");
        } catch (Exception e) {
            Log.e(TAG, "显示密码输入对话框失败", e);
            app.activity.ActivityHolder.getInstance().logStep(traceId, "密码输入对话框显示失败");
            app.activity.ActivityHolder.getInstance().endFlow(traceId, "添加门锁流程");
            Toast.makeText(this, "操作失败，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 停止扫描
     */
    public final void stopScan() {
        // Unlike startScan, this has no null check on the scanner, so it must run after onCreate
        // has created it.
        this.bluetoothScanner.stopScan();
        this.refreshLayout.setRefreshing(false);
        this.statusText.setText(getString(R.string.scan_stopped));
    }

    /**
     * 显示权限请求说明对话框
     */
    public final void showPermissionRationale(String message, String[] permissions) {
        // The rationale text gets a fixed closing line that tells the user to allow the system
        // prompt that follows.
        String fullMessage = message + "\n\n请在接下来的系统弹窗中点击“允许”。";
        ConfirmDialog owner = new ConfirmDialog(this, "权限申请说明", fullMessage);
        // The confirm callback carries the permission array, so pressing the confirm button leads
        // to the request for exactly these permissions.
        PermissionRequestTask setCancelText = new PermissionRequestTask(this, permissions, 4);
        owner.confirmText = "同意并继续";
        owner.callback = setCancelText;
        ScanResultHandler observer = new ScanResultHandler(this);
        owner.cancelText = "暂不授权";
        // The dialog's owner field gets a ScanResultHandler bound to this activity.
        owner.owner = observer;
        owner.show();
    }

    /**
     * 开始扫描
     */
    public final void startScan() {
        // The status text and spinner are set first, so each failure path below has to reset the
        // spinner itself.
        this.statusText.setText(getString(R.string.scanning));
        this.refreshLayout.setRefreshing(true);

        // Returns early with its own message when the scanner is null, before any list is touched.
        if (this.bluetoothScanner == null) {
            Log.e(TAG, "蓝牙管理器为null，无法启动扫描");
            this.statusText.setText(getString(R.string.bluetooth_not_initialized));
            this.refreshLayout.setRefreshing(false);
            return;
        }

        try {
            // The scanner is started before the lists are cleared; if startScan throws, the old
            // results and RSSI values stay on screen.
            this.bluetoothScanner.startScan();
            this.scanResults.clear();
            this.rssiMap.clear();
            this.deviceAdapter.notifyReset();
        } catch (Exception e) {
            Log.e(TAG, "启动扫描异常", e);
            this.statusText.setText(getString(R.string.scan_failed));
            this.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_scan);

        // 设置ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.scan_devices));
        }

        // 初始化UI组件
        this.statusText = this.findViewById(R.id.tv_scan_status);
        this.refreshLayout = this.findViewById(R.id.swipe_refresh);
        this.recyclerView = this.findViewById(R.id.recycler_view);
        this.btnSyncScan = this.findViewById(R.id.btn_sync_scan);
        // The sync button runs a ScanActionTask in mode 0 through RunnableClickListener.
        this.btnSyncScan.setOnClickListener(new RunnableClickListener(new ScanActionTask(this, 0), 0));

        // 初始化蓝牙管理器
        this.bluetoothScanner = new BleConnectionState(this);
        // DeviceOperation wraps the same scanner instance, so both act on one scanner.
        this.scanController = new DeviceOperation(this.bluetoothScanner);

        // 初始化设备管理器
        this.bleManager = DeviceManager.getInstance(getApplicationContext());
        this.lockManager = new AppPrefs(this);

        // 初始化ViewModel
        this.viewModel = (DeviceRepositoryViewModel) new ViewModelProvider((AppCompatActivity) this)
                .get(DeviceRepositoryViewModel.class);

        // 初始化帮助类
        this.permissionHelper = new app.activity.ActivityHolder(this);
        this.dialogHelper = new PermissionCheckCallback(this);
        this.permissionStore = new PermissionManager(this);

        // 注册权限请求回调
        this.permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ScanResultHandler(this)
        );

        // 设置适配器
        this.deviceAdapter = new LockPermissionAdapter(this.scanResults, new ScanResultHandler(this), this);

        // 设置RecyclerView
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 适配器数据动态变化，关闭固定大小优化
        try { this.recyclerView.setHasFixedSize(false); } catch (Exception ignored) {}
        this.recyclerView.setAdapter(this.deviceAdapter);

        // 设置刷新监听器
        this.refreshLayout.setOnRefreshListener(new ScanResultHandler(this));

        boolean hasAllRequiredPermissions = false;
        // From Android 12 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed; below that only
        // ACCESS_FINE_LOCATION is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasScanPermission = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
            // Because of the && short-circuit, CONNECT is checked only when SCAN is granted; if
            // SCAN is missing, the result is false either way.
            boolean hasConnectPermission = hasScanPermission && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
            hasAllRequiredPermissions = hasScanPermission && hasConnectPermission;
        } else {
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            hasAllRequiredPermissions = hasLocationPermission;
        }

        if (!hasAllRequiredPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12及以上需要蓝牙权限
                boolean scanDenied = ((SharedPreferences) this.permissionStore.store)
                        .getBoolean(PermissionManager.getPermissionDisplayName("android.permission.BLUETOOTH_SCAN"), false);
                // The CONNECT flag is read only when the SCAN flag is false; either flag alone
                // takes the no-dialog branch.
                boolean connectDenied = !scanDenied && ((SharedPreferences) this.permissionStore.store)
                        .getBoolean(PermissionManager.getPermissionDisplayName("android.permission.BLUETOOTH_CONNECT"), false);
                // With a denied flag set, no prompt is shown; the user only sees a toast and the
                // denied status text.
                if (scanDenied || connectDenied) {
                    Log.w(TAG, "蓝牙权限已被永久拒绝，不再自动弹窗");
                    Toast.makeText(this, "蓝牙权限已被永久拒绝，请在设置中手动开启", Toast.LENGTH_LONG).show();
                    this.statusText.setText(getString(R.string.ble_permission_denied));
                } else {
                    // 应用级说明
                    String message = "为了扫描和连接附近的门锁设备，应用需要获取蓝牙权限。\n\n" +
                            "• 蓝牙扫描：用于发现附近的门锁\n" +
                            "• 蓝牙连接：用于与门锁建立通信";
                    String[] permissions = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
                    showPermissionRationale(message, permissions);
                }
            } else {
                // Android 6.0-11需要位置权限才能进行蓝牙扫描
                String message = "为了扫描附近的蓝牙设备，应用需要获取位置权限。\n\n" +
                        "• 位置权限：Android 6.0-11 系统要求开启位置权限才能进行蓝牙扫描";
                String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                showPermissionRationale(message, permissions);
            }
        }

        // 注册蓝牙状态监听器
        this.scanCallback = new BleCallbackRouter(2, this);
        this.bluetoothScanner.addListener(this.scanCallback);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        try {
            // 清理蓝牙资源
            this.bluetoothScanner.release();
            this.bluetoothScanner.stopScan();
            this.bluetoothScanner.removeListener(this.scanCallback);
        } catch (Exception e) {
            Log.e(TAG, "清理资源异常", e);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The ActionBar up arrow, enabled in onCreate, finishes the activity instead of navigating
        // up.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Set before stopping so the flag is already true while the scan is being stopped.
        isPaused = true;

        try {
            // 暂停时停止扫描
            this.bluetoothScanner.stopScan();
            // 清理所有待处理的延迟任务
            this.mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Log.e(TAG, "onPause 停止扫描异常", e);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 is handled; results for other codes only reach the superclass.
        if (requestCode == 101) { // REQUEST_BLUETOOTH_PERMISSION
            boolean allGranted = true;
            int[] grantResultArray = grantResults;

            // With an empty grantResults array the loop does not run and allGranted stays true, so
            // startScan is called.
            for (int result : grantResultArray) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // 权限已授予，开始扫描
                this.startScan();
            } else {
                // 权限被拒绝
                Toast.makeText(this, getString(R.string.permission_required), Toast.LENGTH_LONG).show();
                this.statusText.setText(getString(R.string.ble_permission_denied));
                this.refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isPaused = false;

        try {
            // 恢复监听器
            if (this.scanCallback != null) {
                // Removing before adding keeps a resume from registering the same callback object
                // a second time on top of the one from onCreate.
                this.bluetoothScanner.removeListener(this.scanCallback);
                this.bluetoothScanner.addListener(this.scanCallback);
            }

            // Any running scan is stopped first, and the restart is delayed by 500 ms through a
            // ScanActionTask in mode 3; if this block throws, a mode 4 task is posted after 800 ms
            // instead.
            this.bluetoothScanner.stopScan();
            this.mainHandler.postDelayed(new ScanActionTask(this, 3), 500);

        } catch (Exception e) {
            Log.e(TAG, "onResume 处理异常", e);
            this.mainHandler.postDelayed(new ScanActionTask(this, 4), 800);
        }
    }

    @Override
    public final void onStop() {
        // Does the same cleanup as onPause, so a scan stays stopped even when onStop comes without
        // a new resume.
        super.onStop();

        try {
            // 停止时停止扫描
            this.bluetoothScanner.stopScan();
            // 清理所有待处理的延迟任务
            this.mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Log.e(TAG, "onStop 停止扫描异常", e);
        }
    }

    /**
     * 添加门锁
     */
    public final void addLock(BluetoothDevice device) {
        // A null device yields the label unknown here, but the lockDevice setup further down still
        // calls device.getAddress().
        String deviceAddress = device != null ? device.getAddress() : "unknown";

        // 创建添加设备的主流程（唯一trace_id）
        String mainTraceId = "add_device_" + deviceAddress + "_" + System.currentTimeMillis();
        long startTime = System.currentTimeMillis();

        // 步骤1: 开始添加设备流程
        app.activity.ActivityHolder.getInstance().startFlow(mainTraceId, "添加门锁流程");

        // 步骤2: 检查设备权限
        app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "开始检查设备权限");
        long logTime = System.currentTimeMillis();
        String.format("🚀 开始: %s - %s [%d]", "添加门锁流程", "设备: " + deviceAddress, logTime);
        // Each failed gate logs a step, closes the flow and shows a non-cancelable dialog. Its
        // button listener gets mode 0 for network, 1 for login and 2 for user ID.
        if (!this.isNetworkConnected()) {
            Log.w(TAG, "网络不可用，无法添加门锁");
            app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "网络检查失败");
            app.activity.ActivityHolder.getInstance().endFlow(mainTraceId, "添加门锁流程");
            new AlertDialog.Builder(this)
                    .setTitle("无法添加")
                    .setMessage("添加门锁需要网络连接，请检查网络设置后重试")
                    .setPositiveButton("确定", new DialogButtonListener(this, deviceAddress, 0))
                    .setCancelable(false)
                    .show();
            return;
        }

        app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "网络检查通过");

        com.telrirel.bledemo.model.BluetoothDevice lockDevice =
            com.telrirel.bledemo.model.BluetoothDevice.createNewDevice();
        lockDevice.setAddress(device.getAddress());
        String deviceName = device.getName();
        // The name is kept unless it is empty or equals YILA in any case. For example, yila or an
        // empty name both become 门锁, while FrontDoor is kept.
        if (!TextUtils.isEmpty(deviceName) && !"YILA".equalsIgnoreCase(deviceName)) {
            lockDevice.setName(deviceName);
        } else {
            lockDevice.setName("门锁");
        }
        // 检查用户登录状态
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.hasPhone()) {
            Log.w(TAG, "用户未登录，无法添加门锁");
            app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "用户未登录检查失败");
            app.activity.ActivityHolder.getInstance().endFlow(mainTraceId, "添加门锁流程");
            new AlertDialog.Builder(this)
                    .setTitle("无法添加")
                    .setMessage("请先登录后再添加设备")
                    .setPositiveButton("确定", new DialogButtonListener(this, deviceAddress, 1))
                    .setCancelable(false)
                    .show();
            return;
        }

        app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "登录状态检查通过");

        // The session userId is cast to String, so the field must hold a String or null.
        String userId = (String) sessionManager.userId;
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "用户ID为空，无法添加门锁");
            app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "用户ID检查失败");
            app.activity.ActivityHolder.getInstance().endFlow(mainTraceId, "添加门锁流程");
            new AlertDialog.Builder(this)
                    .setTitle("无法添加")
                    .setMessage("用户信息异常，请重新登录")
                    .setPositiveButton("确定", new DialogButtonListener(this, deviceAddress, 2))
                    .setCancelable(false)
                    .show();
            return;
        }

        app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "用户ID检查通过");

        // 如果API已初始化，先调用API验证
        ApiClient api = ApiClient.getInstance();
        // An empty userId has already returned above, so in practice the branch depends only on
        // whether ApiClient.getInstance() returned null.
        if (api != null && !TextUtils.isEmpty(userId)) {
            // 步骤4: 启动并行验证流程
            app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "开始并行验证流程");
            try { deviceAdapter.putShareLabel(deviceAddress, "正在验证设备..."); } catch (Exception ignored) {}
            // 1. API验证检查（后台异步）
            CompletableFuture isAvailableFuture = CompletableFuture.supplyAsync(new DeviceAvailabilityChecker(this, mainTraceId, deviceAddress, api, lockDevice, userId));

            // 2. 设备预连接检查（后台异步）
            CompletableFuture canConnectFuture = CompletableFuture.supplyAsync(new PreconnectChecker(device, this, mainTraceId, deviceAddress));

            // 3. 等待两个异步操作都完成
            CompletableFuture.allOf(isAvailableFuture, canConnectFuture)
                .thenAcceptAsync(new ParallelVerifyConsumer(this, isAvailableFuture, canConnectFuture, mainTraceId, deviceAddress, userId, device, lockDevice))
                .exceptionally(new ParallelVerifyErrorHandler(device, this, mainTraceId, deviceAddress));
        } else {
            // 如果API未初始化，直接允许添加
            app.activity.ActivityHolder.getInstance().logStep(mainTraceId, "API未初始化，直接允许添加");
            // Without an API client, the verification is skipped and the PIN dialog opens directly
            // on the calling thread.
            this.showPasswordDialog(device, lockDevice, mainTraceId);
        }
    }

    /**
     * 检查网络连接状态
     */
    public final boolean isNetworkConnected() {
        try {
            // Each missing piece (service, active network, capabilities) returns false, as does
            // any exception.
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) return false;
            // Both INTERNET and VALIDATED are required, so a network that is connected but not
            // validated (for example behind a captive portal) counts as offline.
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            Log.e(TAG, "检查网络连接失败", e);
            return false;
        }
    }

    /** Refreshes the scan list once for a burst of connection events. */
    public static final class ScanListRefresh implements Runnable {
        public final ScanActivity activity;

        public ScanListRefresh(ScanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The flag is cleared before notifying, so a refresh asked for during
            // notifyDataSetChanged can schedule a new run.
            activity.refreshScheduled = false;
            if (activity.deviceAdapter != null) {
                activity.deviceAdapter.notifyDataSetChanged();
            }
        }
    }
}
