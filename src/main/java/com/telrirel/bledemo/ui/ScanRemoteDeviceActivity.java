/*
 * Scans for nearby BLE devices and shows them in a pull-to-refresh list. onCreate sets up the
 * views, the adapter and the callbacks, then looks up the Bluetooth adapter and LE scanner. It
 * stops early if Bluetooth is missing, switched off or fails to initialise; otherwise it calls
 * checkPermissionsAndScan. That method chooses which permissions to check by SDK level, then
 * either shows a rationale dialog or calls startScan. startScan and stopScan share the scanning
 * flag and the two result collections, and startScan posts a delayed task on the main-thread
 * handler after SCAN_PERIOD.
 */
package com.telrirel.bledemo.ui;

import androidx.activity.result.contract.ActivityResultContracts;
import app.compat.PermissionChecker;

import app.dispatch.ActionDispatcher;

import app.bluetooth.ScanResultCallback;

import app.lock.ConfirmDialog;
import app.lock.PermissionRequestTask;
import app.lock.RemoteListAdapter;
import app.lock.ScanPermissionCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.telrirel.bledemo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扫描遥控器设备 Activity
 * 使用 Android BLE API 扫描附近的遥控器设备
 */
public class ScanRemoteDeviceActivity extends AppCompatActivity {
    public static final int FLAG_NONE = 0;

    /**
     * onRequestPermissionsResult only handles this request code; results with any other code are
     * passed to super and nothing more.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1002;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView deviceList;
    public TextView emptyView;
    public RemoteListAdapter adapter;

    /**
     * Bound to the main looper, so the delayed timeout task runs on the UI thread, where it can
     * touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by startScan and cleared by stopScan; because of it, a second start while a scan runs,
     * or a stop while none runs, returns early.
     */
    public boolean scanning = false;
    private static final long SCAN_PERIOD = 10_000; // 扫描超时

    /**
     * onCreate hands this same list instance to the adapter, so it is only ever cleared in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    public final ArrayList devices = new ArrayList<>();
    /**
     * Cleared together with devices at the start of every scan.
     */
    public final HashMap devicesByAddress = new HashMap<>();

    /**
     * startScan and stopScan both use this one instance; the platform matches a stop to its start
     * by callback identity.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(2, this);

    // 用于请求开启蓝牙的 Launcher
    public ActivityResultLauncher enableBluetoothLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_remote_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("扫描设备");
        }

        refreshLayout = findViewById(R.id.refresh_layout);
        deviceList = findViewById(R.id.device_list);
        emptyView = findViewById(R.id.empty_view);

        deviceList.setLayoutManager(new LinearLayoutManager(this));
        ScanPermissionCallback clickCallback = new ScanPermissionCallback(this);
        adapter = new RemoteListAdapter(0);
        adapter.host = this;
        adapter.items = devices;
        adapter.extra = clickCallback;
        deviceList.setAdapter(adapter);

        // Each of these ScanPermissionCallback instances is bound to this activity: list clicks,
        // pull-to-refresh, the enable-Bluetooth result and dialog cancel.
        refreshLayout.setOnRefreshListener(new ScanPermissionCallback(this));

        // 初始化请求开启蓝牙的 Launcher
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ScanPermissionCallback(this));

        // 初始化蓝牙适配器
        try {
            // getSystemService can return null. Even with an adapter, bleScanner can stay null,
            // for example while Bluetooth is off, so startScan checks it again.
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                // 获取 LE 扫描器
                if (bluetoothAdapter != null) {
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
            }
            // These early returns skip checkPermissionsAndScan, so onCreate starts no scan in
            // these cases.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
                return;
            }

            // onCreate returns without scanning here; what follows the enable request is left to
            // the result callback registered above.
            if (!bluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "请开启蓝牙以扫描设备", Toast.LENGTH_SHORT).show();
                // 请求开启蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    enableBluetoothLauncher.launch(enableBtIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "无法开启蓝牙，请检查蓝牙设置", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        } catch (Exception e) {
            Toast.makeText(this, "蓝牙初始化失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查权限并开始扫描
        checkPermissionsAndScan();
    }

    /**
     * 检查权限并开始扫描
     */
    public final void checkPermissionsAndScan() {
        // On Android 12 (S) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted,
        // and if either is missing both are requested together; older versions check fine location
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scanPermission = PermissionChecker.checkPermissionGranted(this,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean connectPermission = PermissionChecker.checkPermissionGranted(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            if (!scanPermission || !connectPermission) {
                String message = "为了扫描和连接蓝牙遥控器，应用需要获取蓝牙权限。\n\n" +
                        "• 蓝牙扫描：用于发现附近的遥控器设备\n" +
                        "• 蓝牙连接：用于与遥控器建立通信";
                showPermissionRationale(message, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                });
                return;
            }
        } else {
            boolean locationPermission = PermissionChecker.checkPermissionGranted(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!locationPermission) {
                String message = "为了扫描附近的蓝牙设备，应用需要获取位置权限。\n\n" +
                        "• 位置权限：Android 6.0-11 系统要求开启位置权限才能进行蓝牙扫描";
                showPermissionRationale(message, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                return;
            }
        }

        startScan();
    }

    /**
     * 显示权限申请说明弹窗，用户确认后再申请权限
     */
    public final void showPermissionRationale(String message, String[] permissions) {
        // The dialog shows the caller's text followed by a fixed line asking the user to tap Allow
        // in the system prompt.
        String fullMessage = message.concat("\n\n请在接下来的系统弹窗中点击“允许”。");
        ConfirmDialog dialog = new ConfirmDialog(this, "权限申请说明", fullMessage);
        dialog.confirmText = "同意并继续";
        // The confirm button runs the permission request for the given array; a
        // ScanPermissionCallback handles cancel.
        dialog.callback = new PermissionRequestTask(this, permissions, 2);
        dialog.cancelText = "暂不授权";
        dialog.owner = new ScanPermissionCallback(this);
        dialog.show();
    }

    /**
     * 开始扫描遥控器设备
     */
    @SuppressLint("MissingPermission")
    public final void startScan() {
        // Stops the same callback from being registered for a second, overlapping scan.
        if (scanning) {
            return;
        }

        if (bleScanner == null) {
            Toast.makeText(this, "蓝牙扫描器未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        // Results from the previous scan are dropped first; notifyDataSetChanged is needed because
        // the adapter shares this list.
        devices.clear();
        devicesByAddress.clear();
        adapter.notifyDataSetChanged();
        updateEmptyView();

        // The flag is set before the platform call, so the catch branch's stopScan gets past its
        // guard and turns the spinner off.
        scanning = true;
        refreshLayout.setRefreshing(true);

        // 启动 BLE 扫描（不带过滤器）
        try {
            bleScanner.startScan(scanCallback);
        } catch (Exception e) {
            Toast.makeText(this, "扫描失败，请稍后重试", Toast.LENGTH_SHORT).show();
            stopScan();
            return;
        }

        // The timeout task is posted only after startScan succeeds, with a delay of SCAN_PERIOD,
        // which is 10,000 ms.
        final ActionDispatcher scanTimeoutRunnable = new ActionDispatcher(26, this);
        handler.postDelayed(scanTimeoutRunnable, SCAN_PERIOD);
    }

    /**
     * 停止扫描
     */
    @SuppressLint("MissingPermission")
    public final void stopScan() {
        // Lets onDestroy call this whether or not a scan is running.
        if (!scanning) {
            return;
        }
        scanning = false;
        refreshLayout.setRefreshing(false);
        // Exceptions from the platform stop are swallowed; the flag and spinner have already been
        // reset.
        try {
            if (bleScanner != null) {
                bleScanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        }
        // Runs after scanning is cleared, so an empty list now shows the "no devices found" hint
        // instead of the scanning text.
        updateEmptyView();
    }

    /**
     * 更新空视图显示状态
     */
    public final void updateEmptyView() {
        // For example, an empty list with scanning true shows "正在扫描..."; an empty list with
        // scanning false shows the power and pairing-mode hint; a non-empty list hides the empty
        // view.
        if (devices.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
            emptyView.setText(scanning ? "正在扫描..." : "未发现设备\n请确保设备已通电且处于配网模式");
        } else {
            emptyView.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Ends any running scan as the activity goes away; if none is running, stopScan returns at
        // once.
        stopScan();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles the toolbar up arrow enabled in onCreate by closing this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // Starts true, so an empty grantResults array also leads to startScan; for example,
            // [GRANTED, DENIED] sets it false at the second entry and shows the toast.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startScan();
            } else {
                Toast.makeText(this, "需要蓝牙/定位权限才能扫描设备", Toast.LENGTH_LONG).show();
            }
        }
    }
}
