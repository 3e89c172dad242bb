/*
 * Lets the user send WiFi credentials to a nearby BLE device. onCreate gets the WiFi and Bluetooth
 * services, binds the views and wires listeners, then fills in the current SSID. It then either
 * reports that Bluetooth is missing, asks to turn it on, or starts the permission flow.
 * loadCurrentSsid writes either a real SSID in black or an error in red to ssidText, and
 * startProvisioning treats red text as "no SSID". Provisioning normally runs on a background
 * thread, and the activity falls back to calling the provisioner directly only if that setup
 * throws. The devices list is shared with the adapter, and stopBleScan reads it to pick the final
 * status text.
 */
package com.telrirel.bledemo.ui;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import app.api.ApiClient;
import app.api.DeviceApi;
import app.api.PermissionManager;

import app.ble.tasks.TaskRunnable;

import app.bluetooth.ScanResultCallback;

import app.device3.EditTextHelper;

import app.lock.AdminSettingsLongClickListener;
import app.lock.BleProvisioningListener;
import app.lock.ConfirmDialog;
import app.lock.DeviceStore;
import app.lock.MultiTypeAdapter;
import app.lock.PermissionRequestTask;
import app.lock.ProvisioningClickListener;
import app.lock.ProvisioningTask;
import app.lock.ScanResultItem;

import app.sync.UnlockSecretCallback;

import ble.provisioning.BleProvisioner;


import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.telrirel.bledemo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * BLE设备配网Activity
 * 支持通过BLE向设备配置WiFi网络信息
 */
public class BleProvisioningActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;
    public static final int DEFAULT_CODE = 0;

    // WiFi相关
    public WifiManager wifiManager;
    public PermissionManager permissionHelper;
    
    // UI组件
    public TextView ssidText;
    public EditText ssidInput;
    public TextInputLayout ssidLayout;
    public ImageButton clearSsidButton;
    public EditText passwordInput;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button provisionButton;
    public RecyclerView deviceList;
    
    // 适配器
    public MultiTypeAdapter deviceAdapter;
    
    // 状态管理
    public boolean manualSsidMode = false;
    
    // BLE相关
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;
    public BleProvisioner provisioner;
    /**
     * The adapter is built on this same list instance, so items added here are what the
     * RecyclerView shows; stopBleScan checks whether it is empty.
     */
    public final ArrayList devices = new ArrayList<>();
    public final HashMap deviceCache = new HashMap<>();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread and may touch
     * views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards stopBleScan, which returns at once while this is false and clears it after stopping,
     * so extra stop calls do nothing.
     */
    public boolean scanning = false;
    
    /**
     * The same callback instance has to be passed to stopScan as was used to start the scan, or
     * Android will not stop it, so it is kept in a final field.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(1, this);
    /**
     * Assigned in onCreate, because AndroidX only allows registerForActivityResult before the
     * activity reaches the STARTED state.
     */
    public ActivityResultLauncher enableBluetoothLauncher;

    /**
     * Setup order matters here: the views must be bound before loadCurrentSsid writes to them, and
     * the launcher must be registered before the Bluetooth branch at the end can launch it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_provisioning);
        
        // 初始化WiFi Manager
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        // 初始化BLE Manager
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager leaves the adapter null, which later shows the "no Bluetooth" toast
        // instead of crashing.
        bluetoothAdapter = bm != null ? bm.getAdapter() : null;
        
        // Created once per activity and closed in onDestroy.
        provisioner = new BleProvisioner(this);
        permissionHelper = new PermissionManager(this);
        
        // 设置标题
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.ble_provisioning_title));
        }
        
        // 标题栏长按监听
        try {
            // Any exception from building the long-click listener is swallowed so the rest of the
            // setup still runs.
            toolbar.setOnLongClickListener(new AdminSettingsLongClickListener(this));
        } catch (Exception ignored) {}
        
        // 初始化视图
        ssidText = findViewById(R.id.text_ssid);
        ssidInput = findViewById(R.id.input_ssid);
        ssidLayout = findViewById(R.id.layout_ssid_input);
        clearSsidButton = findViewById(R.id.btn_clear_ssid);
        passwordInput = findViewById(R.id.input_password);
        statusText = findViewById(R.id.status_text);
        progressBar = findViewById(R.id.progress_bar);
        provisionButton = findViewById(R.id.btn_provision);
        deviceList = findViewById(R.id.device_list);
        
        // 设置设备列表
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        // Shares the devices list with this activity rather than keeping a copy.
        deviceAdapter = new MultiTypeAdapter(devices, new BleProvisioningListener(this), 0);
        deviceList.setAdapter(deviceAdapter);
        
        // 设置配网按钮
        provisionButton.setOnClickListener(new ProvisioningClickListener(this, 0));
        
        // 清除按钮点击事件
        clearSsidButton.setOnClickListener(new ProvisioningClickListener(this, 1));
        
        // 加载当前WiFi
        loadCurrentSsid();
        
        // 注册蓝牙开启结果
        this.enableBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new BleProvisioningListener(this));
        
        // 检查蓝牙状态
        if (bluetoothAdapter == null) {
            // Three cases: no adapter only shows a toast; Bluetooth off asks the system to enable
            // it, and the answer arrives at the BleProvisioningListener registered above;
            // Bluetooth on goes straight to the permission check.
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_LONG).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            enableBluetoothLauncher.launch(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            requestBlePermissions();
        }
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Errors from closing are ignored so that stopBleScan still runs.
        try {
            provisioner.close();
        } catch (Exception ignored) {
        }
        stopBleScan();
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate, which simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 加载当前WiFi SSID
     */
    public final void loadCurrentSsid() {
        // 检查位置权限
        boolean hasLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        // Without fine location the SSID is not read yet; the request uses code 1003, and its
        // result comes back through onRequestPermissionsResult, which forwards only that code.
        if (!hasLocationPermission) {
            Log.w("BleProvisioning", "Location permission not granted, may not be able to get WiFi SSID");
            // 请求位置权限
            permissionHelper.requestLocationPermission(this, 1003,
                    new ProvisioningTask(this, 0),
                    new ProvisioningTask(this, 1));
            return;
        }
        
        // 检查位置服务是否开启
        boolean locationEnabled = true;
        // API 28+ asks LocationManager directly; older versions read LOCATION_MODE and count any
        // mode other than OFF as enabled. If that read fails, locationEnabled stays true and the
        // SSID read is still tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationEnabled = locationManager.isLocationEnabled();
            }
        } else {
            try {
                locationEnabled = Settings.Secure.getInt(getContentResolver(), 
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                Log.w("BleProvisioning", "Failed to check location mode", e);
            }
        }
        
        if (!locationEnabled) {
            Log.w("BleProvisioning", "Location services not enabled, WiFi SSID access will be restricted");
            showSsidError("Please enable location services to access WiFi information");
            return;
        }
        
        // 尝试获取WiFi SSID
        try {
            String ssid = getCurrentWifiSsid();
            if (ssid != null && !ssid.isEmpty()) {
                // 验证SSID是否有效（不为空，且不是占位符）
                // 去除可能的双引号用于验证
                String cleanSsid = ssid.replaceAll("^\"|\"$", "");
                // cleanSsid has one leading and one trailing quote stripped, so "\"Home\"" becomes
                // Home. Blank and placeholder values are then rejected, as is any name over 32
                // bytes in the default charset (UTF-8 on Android). For example, 11 Chinese
                // characters take 33 bytes and fail here even though they are only 11 characters.
                if (cleanSsid != null && !cleanSsid.trim().isEmpty() && 
                    !cleanSsid.equalsIgnoreCase("unknown") && 
                    !cleanSsid.equalsIgnoreCase("<unknown ssid>") &&
                    !cleanSsid.equalsIgnoreCase("0x") &&
                    cleanSsid.getBytes().length <= 32) {
                    // Black text is what startProvisioning reads as a valid SSID.
                    ssidText.setText(cleanSsid);
                    ssidText.setTextColor(Color.BLACK);
                    // 显示清除按钮
                    clearSsidButton.setVisibility(View.VISIBLE);
                } else {
                    Log.w("BleProvisioning", "Invalid SSID obtained: " + cleanSsid);
                    showSsidError("WiFi network information abnormal");
                }
            } else {
                Log.w("BleProvisioning", "无法获取WiFi SSID");
                showSsidError("无法获取WiFi网络信息");
            }
        } catch (Exception e) {
            Log.e("BleProvisioning", "获取WiFi信息异常", e);
            showSsidError("获取WiFi信息失败");
        }
    }
    
    /**
     * 获取当前WiFi SSID（兼容不同版本）
     */
    public final String getCurrentWifiSsid() {
        // Tries up to three sources in turn. On Q+ it reads WifiInfo only when the active network
        // has WIFI transport; below Q it reads WifiInfo directly. Otherwise, with fine location
        // granted, it looks for the connected BSSID among the scan results. SSIDs from WifiInfo
        // may still carry quotes, while ones from scan results do not. Returns null when every
        // source fails or throws.
        try {
            String ssid = null;
            
            // Android 10+ 先通过 ConnectivityManager 确认当前为WiFi连接
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                        // A non-WiFi active network, such as cellular, skips this block, and since
                        // the pre-Q block is also skipped on Q+, only the scan-result lookup
                        // remains.
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            // 使用 WifiManager 获取 SSID
                            android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                ssid = wifiInfo.getSSID();
                                // Android 返回的 SSID 可能带双引号
                                if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
                                    return ssid; // 直接返回，不去掉双引号，让调用者处理
                                }
                            }
                        }
                    }
                }
            }
            
            // Android 10 以下使用 WifiManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                    // Android 返回的 SSID 可能带双引号
                    if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
                        return ssid; // 直接返回，不去掉双引号，让调用者处理
                    }
                }
            }
            
            // 如果都失败，尝试通过扫描结果获取（需要位置权限）
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 
                    PackageManager.PERMISSION_GRANTED) {
                try {
                    java.util.List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults != null && !scanResults.isEmpty()) {
                        // 找到当前连接的SSID
                        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String bssid = wifiInfo.getBSSID();
                            for (ScanResult result : scanResults) {
                                // A null BSSID from WifiInfo never matches here, so the method
                                // falls through to return null.
                                if (result.BSSID != null && result.BSSID.equals(bssid)) {
                                    return result.SSID;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("BleProvisioning", "WiFi scan failed", e);
                }
            }
            
        } catch (SecurityException e) {
            Log.w("BleProvisioning", "WiFi访问被拒绝，可能是权限问题", e);
        } catch (Exception e) {
            Log.w("BleProvisioning", "获取WiFi SSID异常", e);
        }
        
        return null;
    }
    
    /**
     * 显示SSID错误信息
     */
    public final void showSsidError(String message) {
        // Red text is the marker that startProvisioning reads as "no SSID", so every error path
        // must come through here to keep that check working.
        ssidText.setText(message);
        ssidText.setTextColor(Color.RED);
        // 显示清除按钮
        clearSsidButton.setVisibility(View.VISIBLE);
        // The toast adds a prompt to type the WiFi name by hand to the shown message.
        Toast.makeText(this, message.concat("，请手动输入WiFi名称"), Toast.LENGTH_LONG).show();
    }
    
    /**
     * 开始配网
     */
    public final void startProvisioning(final ScanResultItem device) {
        // 获取WiFi信息
        final String ssid = manualSsidMode ? EditTextHelper.getTrimmedText(ssidInput)
                : (ssidText.getCurrentTextColor() == Color.RED ? "" : ssidText.getText().toString().trim());
        // The password is taken as is: it is not trimmed, and it may be empty.
        final String pwd = passwordInput.getText().toString();
        
        // 验证
        if (TextUtils.isEmpty(ssid)) {
            // Reached both for an empty manual input and for an SSID label in the red error state.
            Toast.makeText(this, getString(R.string.ble_provisioning_error_no_ssid), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 验证SSID长度（最多32个字符）
        if (ssid.length() > 32) {
            // This counts UTF-16 characters, while loadCurrentSsid counted bytes, so a manually
            // typed name can pass here with more than 32 bytes.
            Toast.makeText(this, "WiFi名称长度超过32个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示进度
        statusText.setText(getString(R.string.ble_provisioning_status_sending));
        statusText.setVisibility(View.VISIBLE);
        // The progress UI is shown before the work starts on either path.
        progressBar.setVisibility(View.VISIBLE);

        // 开始配网（后台任务创建失败时直接交给配网器下发）
        try {
            // Only an exception while building these objects or starting the thread reaches the
            // catch below; anything thrown later inside the thread is not caught here. The
            // fallback calls the provisioner on the calling thread with the same address, SSID and
            // password.
            DeviceApi api = new DeviceApi(ApiClient.getInstance());
            UnlockSecretCallback ThreadObserver = new UnlockSecretCallback(this, device, ssid, pwd, 2);
            new Thread(new TaskRunnable(api, 3, ThreadObserver)).start();
        } catch (Exception e) {
            provisioner.provision(device.address, ssid, pwd, new DeviceStore(8, this));
        }
    }
    
    /**
     * 请求BLE权限
     */
    public final void requestBlePermissions() {
        // Does nothing once the permissions are granted; otherwise it shows an explanation dialog
        // before any system prompt. S+ needs SCAN and CONNECT, and older versions need fine
        // location.
        if (hasBlePermissions()) {
            return;
        }
        
        // 根据Android版本准备权限说明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String message = "为了扫描和连接设备，应用需要获取蓝牙权限。\n\n• 蓝牙扫描：用于发现附近的设备\n• 蓝牙连接：用于与设备建立通信";
            showPermissionRationale(message, new String[]{
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            });
        } else {
            String message = "为了扫描附近的蓝牙设备，应用需要获取位置权限。\n\n• 位置权限：Android 6.0-11 系统要求开启位置权限才能进行蓝牙扫描";
            showPermissionRationale(message, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }
    
    /**
     * 显示权限使用说明对话框
     */
    public final void showPermissionRationale(String baseMessage, String[] permissions) {
        // The dialog's confirm action runs PermissionRequestTask with exactly the permission array
        // given here.
        String fullMessage = baseMessage.concat("\n\n请在接下来的系统弹窗中点击“允许”。");
        
        ConfirmDialog dialog = new ConfirmDialog(
                this,
                "权限申请说明",
                fullMessage);
        dialog.confirmText = "同意";
        dialog.callback = new PermissionRequestTask(this, permissions, 0);
        dialog.cancelText = "拒绝";
        dialog.owner = new BleProvisioningListener(this);
        dialog.show();
    }
    
    /**
     * 停止BLE扫描
     */
    public final void stopBleScan() {
        // Resets the scanning flag, hides the progress bar and shows a found or not-found status.
        if (!scanning) return;
        try {
            // Any exception from stopScan, including one from a null scanner, is ignored so the
            // flag and UI are still reset.
            bleScanner.stopScan(scanCallback);
        } catch (Exception ignored) {
        }
        scanning = false;
        progressBar.setVisibility(View.GONE);

        // Counts what is in the shared list when the scan stops, not what was seen during the
        // scan.
        if (devices.isEmpty()) {
            statusText.setText(getString(R.string.ble_provisioning_not_found));
        } else {
            statusText.setText(getString(R.string.ble_provisioning_found));
        }
    }
    
    /**
     * 检查BLE权限
     */
    public final boolean hasBlePermissions() {
        // On S+ both permissions must be granted; below S only fine location counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == 
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == 
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == 
                    PackageManager.PERMISSION_GRANTED;
        }
    }
    
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1003 from loadCurrentSsid is handed to permissionHelper; other codes are only
        // passed to super.
        if (requestCode == 1003) {
            permissionHelper.onPermissionsResult(permissions, grantResults,
                    new ProvisioningTask(this, 3),
                    new ProvisioningTask(this, 4));
        }
    }

}
