/*
 * Lets the user choose locks to bind to a BLE gateway and fills in the Wi-Fi network to provision,
 * taking the gateway's address and name from the launching intent. onCreate loads the stored
 * devices from DeviceManager and drops the gateway-type ones. It turns the rest into
 * PermissionEntry rows for a MultiTypeAdapter, which shares the selectedAddresses set with the
 * click listeners through the public getters at the end. loadCurrentWifi gates SSID lookup on the
 * fine-location permission and on location services being on. A missing permission is requested
 * under code 1001, and its result returns through onRequestPermissionsResult to PermissionManager.
 * The BleProvisioner made in onCreate is closed in onDestroy.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import app.api.PermissionManager;
import app.lock.MultiTypeAdapter;
import app.lock.ProvisionClickListener;
import app.lock.RemoteProvisioningTask;
import app.lock.callback.DeviceManager;
import app.permission.share.PermissionEntry;
import app.permission.share.PermissionShareManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

import ble.provisioning.BleProvisioner;


import session.SessionManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RemoteProvisioningActivity extends AppCompatActivity {
    public static final int NO_FLAG = 0;

    private static final String TAG = "RemoteProvisioning";

    /**
     * Created in onCreate with this activity and closed in onDestroy, where any failure from close
     * is only logged.
     */
    public BleProvisioner provisioningManager;

    public TextView ssidText;
    private MultiTypeAdapter deviceAdapter;
    public RemoteController lockRecord; // 直接持有设备对象
    public boolean loading = false;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    public DeviceManager deviceRepository;
    private PermissionManager permissionHelper;
    public String deviceAddress, deviceName;
    public EditText ssidInput, passwordInput;
    public TextInputLayout ssidInputLayout;
    /**
     * Holds Integer positions rather than address strings; the same set instance goes to each
     * adapter built in onCreate and is returned by getSelectedPositions.
     */
    public HashSet<Integer> selectedAddresses;
    public ImageButton editSsidButton;
    private RecyclerView deviceList;
    public TextView emptyHint;
    public ProgressBar progressBar;
    public Button nextButton;
    /**
     * Raw list of BluetoothDevice after name filtering; buildDeviceItems stores each element's
     * index in its row's flags field.
     */
    private ArrayList devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_provisioning);

        // 获取传递的数据
        deviceAddress = getIntent().getStringExtra("device_address");
        deviceName = getIntent().getStringExtra("device_name");

        // TextUtils.isEmpty rejects both a missing extra (null) and an empty string; the return
        // stops the rest of setup from running on a finishing activity.
        if (TextUtils.isEmpty(deviceAddress)) {
            Toast.makeText(this, "设备地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The application context is used, so the WifiManager is not tied to this activity
        // instance.
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);

        // 初始化设备仓库和配网管理器
        deviceRepository = DeviceManager.getInstance(getApplicationContext());
        provisioningManager = new BleProvisioner(this);

        // 初始化权限管理器
        permissionHelper = new PermissionManager(this);

        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarRemote);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.provisioning_title));
        }

        // 初始化UI组件
        ssidText = findViewById(R.id.current_wifi_ssid);
        ssidInput = findViewById(R.id.ssid_input);
        ssidInputLayout = findViewById(R.id.ssid_input_layout);
        editSsidButton = findViewById(R.id.btn_edit_ssid);
        passwordInput = findViewById(R.id.password_input);
        deviceList = findViewById(R.id.rv_unlock_devices);
        progressBar = findViewById(R.id.progress_bar);
        emptyHint = findViewById(R.id.tv_empty_hint);
        nextButton = findViewById(R.id.btn_next);

        // 初始化设备列表 - 多类型适配器
        selectedAddresses = new HashSet<>();
        devices = new ArrayList<>();
        // Built over the still-empty list so the RecyclerView has an adapter from the start; it is
        // replaced once the device list is filled below.
        deviceAdapter = new MultiTypeAdapter(buildDeviceItems(devices), selectedAddresses);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(deviceAdapter);

        // 设置点击事件
        nextButton.setOnClickListener(new ProvisionClickListener(this, 0));
        editSsidButton.setOnClickListener(new ProvisionClickListener(this, 1));

        // 加载当前WiFi信息
        loadCurrentWifi();
        List<BluetoothDevice> list = deviceRepository.getDevices();
        devices.clear();
        for (BluetoothDevice d : list) {
            String name = d.getName();
            // 过滤名称中含 ADAPTER 或 REMOTE 的设备
            if (name != null && (name.toUpperCase().contains("ADAPTER") ||
                    name.toUpperCase().contains("REMOTE"))) {
                continue; // 跳过适配器本身
            }
            devices.add(d);
        }
        // A fresh adapter over the filtered list, still sharing the same selection set.
        deviceAdapter = new MultiTypeAdapter(buildDeviceItems(devices), selectedAddresses);
        deviceList.setAdapter(deviceAdapter);
        // The hint text and visibility change only when no device remains; otherwise the view
        // keeps whatever the layout defines.
        if (devices.isEmpty()) emptyHint.setText("请先在首页添加门锁");
        if (devices.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 获取当前SSID
     */
    private String getCurrentSsid() {
        // Three fallbacks in order. On API 29 and up, connection info is read only when the active
        // network has Wi-Fi transport. Below 29, it is read directly. Then, if fine location is
        // granted, the connection BSSID is matched against the scan results. The result may still
        // carry surrounding quotes, and null means every step failed; any exception along the way
        // is logged, not thrown.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            WifiInfo wifiInfo = (WifiInfo) wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                String ssid = wifiInfo.getSSID();
                                // Placeholder values are rejected here so the lookup falls through
                                // to the scan-result step instead of returning them.
                                if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
                                    return ssid;
                                }
                            }
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                WifiInfo wifiInfo = (WifiInfo) wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
                        return ssid;
                    }
                }
            }

            // For example, if the connection reports BSSID aa:bb:cc:dd:ee:ff and a scan entry has
            // that BSSID, that entry's SSID is returned; ScanResult.SSID has no surrounding
            // quotes.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults != null && !scanResults.isEmpty()) {
                        WifiInfo wifiInfo = (WifiInfo) wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String currentBssid = wifiInfo.getBSSID();
                            for (ScanResult scanResult : scanResults) {
                                String scanBssid = scanResult.BSSID;
                                if (scanBssid != null && scanBssid.equals(currentBssid)) {
                                    return scanResult.SSID;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "WiFi scan failed", e);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "WiFi访问被拒绝，可能是权限问题", e);
        } catch (Exception e) {
            Log.w(TAG, "获取WiFi SSID异常", e);
        }

        return null;
    }

    /**
     * 加载当前WiFi信息
     */
    public void loadCurrentWifi() {
        // 检查权限状态
        boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Without the permission the SSID is not read at all; the request under code 1001 passes
        // two RemoteProvisioningTask instances, and the answer arrives in
        // onRequestPermissionsResult.
        if (!hasLocationPermission) {
            Log.w(TAG, "Location permission not granted, may not be able to get WiFi SSID");
            // 请求定位权限
            permissionHelper.requestLocationPermission(this, 1001,
                    new RemoteProvisioningTask(this, 2),
                    new RemoteProvisioningTask(this, 3));
            return;
        }

        // 检查定位服务是否开启
        boolean isLocationEnabled = true;
        // LocationManager.isLocationEnabled exists from API 28. Older versions read
        // Settings.Secure.LOCATION_MODE, treating a missing value as off. If that read throws, the
        // flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                isLocationEnabled = locationManager.isLocationEnabled();
            }
        } else {
            // Android 8及以下版本需要检查定位服务是否开启
            try {
                int mode = Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                isLocationEnabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Exception e) {
                Log.w(TAG, "Failed to check location mode", e);
            }
        }

        // An SSID may not be readable while location services are off, so the error is shown and
        // the lookup skipped.
        if (!isLocationEnabled) {
            Log.w(TAG, "Location services not enabled, WiFi SSID access will be restricted");
            showWifiError("Please enable location services to access WiFi information");
            return;
        }

        try {
            String ssid = getCurrentSsid();
            if (ssid != null && !ssid.isEmpty()) {
                // Strips one leading and one trailing double quote, so "\"HomeNet\"" becomes
                // HomeNet; quotes inside the name are kept.
                String cleanSsid = ssid.replaceAll("^\"|\"$", "");

                if (isValidSsid(cleanSsid)) {
                    ssidText.setText(cleanSsid);
                    ssidText.setTextColor(Color.BLACK);
                    editSsidButton.setVisibility(View.VISIBLE);
                } else {
                    Log.w(TAG, "获取到无效SSID: " + cleanSsid);
                    showWifiError("WiFi网络信息异常");
                }
            } else {
                Log.w(TAG, "无法获取WiFi SSID");
                showWifiError("无法获取WiFi网络信息");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取WiFi信息异常", e);
            showWifiError("获取WiFi信息失败");
        }
    }


    /**
     * Puts the message in the SSID field in red and shows the edit button, so the user can type
     * the network name instead.
     */
    public void showWifiError(String message) {
        ssidText.setText(message);
        ssidText.setTextColor(Color.RED);
        editSsidButton.setVisibility(View.VISIBLE);
        Toast.makeText(this, message + "，请手动输入WiFi名称", Toast.LENGTH_LONG).show();
    }

    /**
     * Rejects blank names and the placeholder strings (case-insensitive), and caps the length in
     * bytes rather than characters. For example, 11 CJK characters encode to 33 UTF-8 bytes and
     * are rejected.
     */
    private boolean isValidSsid(String ssid) {
        if (ssid == null || ssid.trim().isEmpty()) {
            return false;
        }

        if (ssid.equalsIgnoreCase("unknown") ||
                ssid.equalsIgnoreCase("<unknown ssid>") ||
                ssid.equalsIgnoreCase("0x")) {
            return false;
        }

        // SSID最大长度为32字节
        if (ssid.getBytes().length > 32) {
            return false;
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 1001, the one loadCurrentWifi requests, is forwarded; PermissionManager
        // receives one RemoteProvisioningTask for each outcome.
        if (requestCode == 1001) {
            permissionHelper.onPermissionsResult(permissions, grantResults,
                    new RemoteProvisioningTask(this, 0),
                    new RemoteProvisioningTask(this, 1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            provisioningManager.close();
        } catch (Exception e) {
            Log.e(TAG, "关闭配网管理器失败", e);
        }
    }

    /**
     * 构建设备项列表（从BluetoothDevice转换为PermissionEntry用于显示）
     */
    private static ArrayList buildDeviceItems(ArrayList devices) {
        // Each row's flags is its index in the device list and ownerId is the device address; an
        // unnamed third device is shown as 门锁3.
        ArrayList<PermissionEntry> items = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = (BluetoothDevice) devices.get(i);
            PermissionEntry item = new PermissionEntry();
            item.flags = i;
            item.ownerId = device.getAddress();
            item.name = device.getName() != null ? device.getName() : "门锁" + (i + 1);
            items.add(item);
        }
        return items;
    }

    /**
     * 确保当前用户对设备拥有owner权限，如果没有则创建
     */
    public static void ensureOwnerPermission(long deviceId) {
        // Reads the user id from SessionManager only when PermissionShareManager has an instance
        // and the session has a phone, and returns if none is found. It then looks up this user's
        // record for deviceId. A missing record becomes a new self-granted owner record. An
        // existing non-owner record only has role and active set on the returned object, with no
        // add or save call made. Every exception is caught and logged.
        try {
            RemoteControllerManager deviceManager = RemoteControllerManager.getInstance();
            PermissionShareManager permissionManager = PermissionShareManager.getInstance();

            // 获取当前用户ID
            String currentUserId = null;
            if (permissionManager != null) {
                try {
                    SessionManager userManager = SessionManager.getInstance();
                    if (userManager != null && userManager.hasPhone()) {
                        currentUserId = (String) userManager.userId;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "无法从UserManager获取用户ID", e);
                }
            }

            if (TextUtils.isEmpty(currentUserId)) {
                Log.w(TAG, "无法获取当前用户ID，跳过创建owner权限");
                return;
            }

            // 检查当前用户是否已有此设备的权限记录
            RemotePermission existingRecord = deviceManager.getPermission(deviceId, currentUserId);

            if (existingRecord == null) {
                // 用户没有权限记录，创建owner权限
                RemotePermission newRecord = new RemotePermission();
                newRecord.controllerId = deviceId;
                newRecord.userId = currentUserId;
                // The user id also fills userName and grantedBy, since no separate display name is
                // read here.
                newRecord.userName = currentUserId; // 自己授权给自己
                newRecord.role = "owner"; // owner表示设备所有者，拥有特定权限
                newRecord.grantedBy = currentUserId; // 创建者ID
                newRecord.expiresAt = 0L; // 永久有效
                newRecord.active = true;

                boolean success = deviceManager.addPermission(newRecord);
                if (!success) {
                    Log.e(TAG, "创建owner权限记录失败");
                }
            } else {
                // 已有权限记录，检查是否是owner权限
                if (!existingRecord.isOwner()) {
                    // 记录存在但不是owner，只在内存中修改
                    existingRecord.role = "owner";
                    existingRecord.active = true;
                    Log.w(TAG, "需要升级权限为owner，但当前实现不支持更新，请手动处理");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "确保owner权限失败", e);
        }
    }



    /** The gateway being provisioned: its BLE address and name, as the lock binding reads them. */
    public final String getGatewayMac() {
        return deviceAddress;
    }

    public final String getGatewayName() {
        return deviceName;
    }

    /** Positions of the locks picked in the list, and the scanned locks they index. */
    public final HashSet<Integer> getSelectedPositions() {
        return selectedAddresses;
    }

    /**
     * The live filtered list rather than a copy; each row's flags value is an index into it.
     */
    public final ArrayList getScannedLocks() {
        return devices;
    }
}
