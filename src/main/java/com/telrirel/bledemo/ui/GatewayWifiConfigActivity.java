/*
 * Collects the WiFi name and password that a gateway, found by its device address, should join.
 * The address comes from the intent, and the activity closes without it. Setup builds a BLE
 * provisioner, a permission manager, and the shared ApiClient, which gets the session token when
 * one exists and is wrapped in a DeviceApi. The scan, submit and help buttons each get a
 * GatewayWifiClickHandler with its own integer. The phone's current SSID is then prefilled:
 * loadCurrentSsid needs location permission and location services turned on, and it calls
 * readCurrentSsid, which tries up to three lookups. Any failure goes through showError, which
 * shows the reason in red and asks for manual entry.
 */
package com.telrirel.bledemo.ui;

import app.api.ApiClient;
import app.api.DeviceApi;
import app.api.PermissionManager;

import ble.provisioning.BleProvisioner;

import app.lock.GatewayWifiClickHandler;
import app.lock.WifiConfigUiTask;

import session.SessionManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.telrirel.bledemo.R;

import java.util.List;

public class GatewayWifiConfigActivity
  extends AppCompatActivity
{
  public static final int DEFAULT_CODE = 0;
  public static final int INIT_FLAG = 0;
  public EditText ssidInput;
  public EditText passwordInput;
  public TextInputLayout passwordLayout;
  public ImageButton scanButton;
  public ImageButton helpButton;
  public TextView ssidText;
  /** Manual SSID entry is shown instead of the detected SSID. */
  public boolean manualSsidMode = false;
  public boolean passwordVisible = false;
  public View manualSsidLayout;
  public Button submitButton;
  public ProgressBar progressBar;
  public TextView statusText;
  public String deviceAddress;
  public String deviceName;
  public BleProvisioner helper;
  public WifiManager wifiManager;
  public DeviceApi configSender;
  public ApiClient gatewayManager;
  public PermissionManager permissionManager;
  public boolean locationPrompted = false;
  public boolean wifiScanned = false;
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gateway_wifi_config);
    
    // 获取Intent参数
    deviceAddress = getIntent().getStringExtra("device_address");
    deviceName = getIntent().getStringExtra("device_name");
    
    // Finishes before any service, API client or view is set up, so nothing needs releasing on
    // this path.
    if (TextUtils.isEmpty(deviceAddress)) {
      Toast.makeText(this, "设备地址无效", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    
    // 初始化组件
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    
    helper = new BleProvisioner(this);
    permissionManager = new PermissionManager(this);
    gatewayManager = ApiClient.getInstance();
    gatewayManager.init(this);
    
    // 设置token
    String token = (String) SessionManager.getInstance().authToken;
    if (!TextUtils.isEmpty(token)) {
      gatewayManager.token = token;
    }
    
    // Built after the token is applied, and it shares the same ApiClient instance, so later token
    // changes on gatewayManager are seen here too.
    configSender = new DeviceApi(gatewayManager);
    
    // 初始化UI
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("网关WiFi配网");
    }
    
    ssidText = findViewById(R.id.tvCurrentSsid);
    ssidInput = findViewById(R.id.etSsid);
    // The "layout" field is the EditText itself, so showing or hiding it affects only the input
    // field.
    manualSsidLayout = ssidInput;
    passwordLayout = findViewById(R.id.tilPassword);
    helpButton = findViewById(R.id.btnWifiHelp);
    passwordInput = findViewById(R.id.etPassword);
    scanButton = findViewById(R.id.btnScanWifi);
    progressBar = findViewById(R.id.progressBar);
    statusText = findViewById(R.id.statusText);
    submitButton = findViewById(R.id.btnSubmitWifiConfig);
    
    // Each button gets its own handler with the activity, which lets the handler reach these
    // public fields; 0, 1 and 2 go to scan, submit and help.
    scanButton.setOnClickListener(new GatewayWifiClickHandler(this, 0));
    submitButton.setOnClickListener(new GatewayWifiClickHandler(this, 1));
    helpButton.setOnClickListener(new GatewayWifiClickHandler(this, 2));
    
    // 加载当前WiFi SSID
    loadCurrentSsid();
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                        int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    // 1001 matches the request code sent from loadCurrentSsid; results for any other code are left
    // to the superclass.
    if (requestCode == 1001) {
      permissionManager.onPermissionsResult(permissions, grantResults,
        new WifiConfigUiTask(this, 2),
        new WifiConfigUiTask(this, 3)
      );
    }
  }

  public final void loadCurrentSsid() {
    // 检查位置权限（WiFi SSID获取需要位置权限）
    boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    
    // Without permission the lookup stops here, and further work depends on the WifiConfigUiTask
    // callbacks handed to PermissionManager.
    if (!hasLocationPermission) {
      Log.w("GatewayWifiConfig", "Location permission not granted, may not be able to get WiFi SSID");
      // 请求位置权限（WiFi SSID获取需要此权限）
      permissionManager.requestLocationPermission(this, 1001,
        new WifiConfigUiTask(this, 0),
        new WifiConfigUiTask(this, 1)
      );
      return;
    }
    
    // 检查位置服务是否开启（Android 9+需要检查位置服务开关）
    boolean isLocationEnabled = true;
    // API 28 and later ask LocationManager directly; older releases read the LOCATION_MODE secure
    // setting. If that lookup throws, or no LocationManager is returned, isLocationEnabled stays
    // true and the SSID read is still attempted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null) {
        isLocationEnabled = locationManager.isLocationEnabled();
      }
    } else {
      try {
        int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        isLocationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
      } catch (Exception e) {
        Log.w("GatewayWifiConfig", "Failed to check location mode", e);
      }
    }
    
    if (!isLocationEnabled) {
      Log.w("GatewayWifiConfig", "Location services not enabled, WiFi SSID access will be restricted");
      showError("Please enable location services to access WiFi information");
      return;
    }
    
    // 尝试获取WiFi SSID
    try {
      String ssid = readCurrentSsid();
      
      if (ssid != null && !ssid.isEmpty()) {
        // 清理SSID格式
        String cleanSsid = ssid.replaceAll("^\"|\"$", "");
        
        // 验证SSID有效性
        if (cleanSsid != null && !cleanSsid.trim().isEmpty() && 
            !cleanSsid.equalsIgnoreCase("unknown") &&
            !cleanSsid.equalsIgnoreCase("<unknown ssid>") &&
            !cleanSsid.equalsIgnoreCase("0x") &&
            cleanSsid.getBytes().length <= 32) {
          
          // 读取成功，显示WiFi SSID
          ssidText.setText(cleanSsid);
          // 0xFF000000 is opaque black in ARGB; showError uses 0xFFFF0000, opaque red.
          ssidText.setTextColor(0xFF000000); // 黑色
          helpButton.setVisibility(View.VISIBLE); // 读取成功时显示帮助按钮
        } else {
          // 获取到无效SSID
          Log.w("GatewayWifiConfig", "获取到无效SSID: " + cleanSsid);
          showError("WiFi网络信息异常");
        }
      } else {
        // 无法获取SSID，显示错误信息并提示手动输入
        Log.w("GatewayWifiConfig", "无法获取WiFi SSID");
        showError("无法获取WiFi网络信息");
      }
    } catch (Exception e) {
      Log.e("GatewayWifiConfig", "获取WiFi信息异常", e);
      showError("获取WiFi信息失败");
    }
  }
  
  /**
   * 显示错误信息并提示手动输入
   * 
   * @param errorMessage 错误信息
   */
  public final void showError(String errorMessage) {
    // Puts the error where the SSID would go, so the label shows either a valid name in black or a
    // reason in red.
    ssidText.setText(errorMessage);
    ssidText.setTextColor(0xFFFF0000); // 红色
    helpButton.setVisibility(View.VISIBLE);
    // The toast adds a prompt to type the WiFi name by hand; the label keeps the short message.
    Toast.makeText(this, errorMessage.concat("，请手动输入WiFi名称"), Toast.LENGTH_LONG).show();
  }
  
  /**
   * 读取当前连接的WiFi SSID
   * 
   * 先通过WifiInfo获取，失败时通过WiFi扫描结果匹配BSSID
   * 
   * @return 当前WiFi的SSID，如果获取失败则返回null
   */
  public final String readCurrentSsid() {
    // Tries three lookups in order and returns the first usable one. On API 29 and later, WifiInfo
    // is read only when the active network uses WiFi. Before API 29 it is read directly. On any
    // release with fine location, the connected BSSID is matched against scan results. The first
    // two return the raw WifiInfo string, which may still be quoted.
    try {
      // 方法1：尝试通过WifiInfo获取（Android 10+可能返回<unknown ssid>）
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
          Network activeNetwork = connectivityManager.getActiveNetwork();
          if (activeNetwork != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
              @SuppressWarnings("deprecation")
              WifiInfo connectionInfo = wifiManager.getConnectionInfo();
              if (connectionInfo != null) {
                String ssid = connectionInfo.getSSID();
                // Only the exact lowercase placeholders are filtered here; other odd values are
                // returned, and loadCurrentSsid checks them again.
                if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
                  return ssid;
                }
              }
            }
          }
        }
      }
      
      // 方法2：使用已弃用的getConnectionInfo（Android 9及以下可能可用）
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        @SuppressWarnings("deprecation")
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
          String ssid = connectionInfo.getSSID();
          if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("unknown")) {
            return ssid;
          }
        }
      }
      
      // 方法3：通过WiFi扫描结果匹配BSSID（Android 10+的替代方案）
      // 注意：此方法需要位置权限
      boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      if (hasLocationPermission) {
        try {
          // This reads whatever results the last scan left; nothing here starts a new scan, so the
          // list can be empty or stale.
          List<ScanResult> scanResults = wifiManager.getScanResults();
          if (scanResults != null && !scanResults.isEmpty()) {
            @SuppressWarnings("deprecation")
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
              String bssid = connectionInfo.getBSSID();
              if (bssid != null) {
                // 查找匹配的扫描结果
                for (ScanResult result : scanResults) {
                  // The first scan entry whose BSSID equals the connected one wins, and its SSID
                  // is returned unquoted.
                  if (result.BSSID != null && result.BSSID.equals(bssid)) {
                    return result.SSID;
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          Log.w("GatewayWifiConfig", "WiFi scan failed", e);
        }
      }
      
      // Null means all three lookups failed; loadCurrentSsid then shows "无法获取WiFi网络信息".
      return null;
    } catch (SecurityException e) {
      Log.w("GatewayWifiConfig", "WiFi访问被拒绝，可能是权限问题", e);
      return null;
    } catch (Exception e) {
      Log.w("GatewayWifiConfig", "获取WiFi SSID异常", e);
      return null;
    }
  }
  

}
