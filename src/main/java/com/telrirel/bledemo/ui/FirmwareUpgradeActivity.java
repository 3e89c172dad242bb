/*
 * Shows one gateway's firmware upgrade screen: it reads the gateway id from the launching intent
 * and closes at once if the id is missing. It then binds the views, registers a receiver for the
 * app's gateway status broadcast, and starts two background threads, one listening with
 * TaskRunnable and one loading the firmware list with FirmwareUpgradeTask. The receiver and the
 * listener thread are handed the same AtomicBoolean, so connection state set by one is visible to
 * the other. Every collaborator gets this activity, which is why the views and data are public
 * fields. The receiver is unregistered in onDestroy, and formatSize turns byte counts into labels.
 */
package com.telrirel.bledemo.ui;

import app.ble.tasks.TaskRunnable;

import app.api.ApiClient;

import app.lock.ActivityActionListener;
import app.lock.FirmwareUpgradeTask;
import app.lock.GatewayStatusReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrirel.bledemo.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class FirmwareUpgradeActivity extends AppCompatActivity {

    public TextView gatewayIdText;
    public TextView currentVersionText;
    /** The same label as currentVersionText, as the version-query timeout reads it. */
    public TextView versionText;
    public RadioGroup firmwareGroup;
    public TextView noticeText;
    public Button upgradeButton;
    public ProgressBar progressBar;
    public TextView statusText;
    
    public String gatewayId;
    public JSONArray firmwareList;
    public GatewayStatusReceiver progressReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);

        // 获取网关ID
        gatewayId = getIntent().getStringExtra("gateway_id");
        // A null or empty id finishes before the receiver is created, so onDestroy finds
        // progressReceiver null and skips unregistering.
        if (TextUtils.isEmpty(gatewayId)) {
            Toast.makeText(this, "网关ID无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("固件升级");
        }

        gatewayIdText = findViewById(R.id.gatewayId);
        currentVersionText = findViewById(R.id.currentVersion);
        // Both fields point to one TextView, so text written through either one replaces the
        // other's.
        versionText = currentVersionText;
        firmwareGroup = findViewById(R.id.rgFirmwareVersion);
        noticeText = findViewById(R.id.noticeText);
        upgradeButton = findViewById(R.id.btnStartUpgrade);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);

        gatewayIdText.setText("网关ID: " + gatewayId);
        currentVersionText.setText("当前版本: 查询中...");

        // 注册广播接收器
        AtomicBoolean isConnected = new AtomicBoolean(false);
        // 创建监听器
        progressReceiver = new GatewayStatusReceiver(this, isConnected);
        // 注册广播
        IntentFilter filter = new IntentFilter();
        // Only this action is delivered to progressReceiver; other broadcasts are filtered out by
        // the system.
        filter.addAction("com.telrirel.bledemo.GATEWAY_STATUS_UPDATED");
        
        try {
            // On Android 13 and later a dynamic receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(progressReceiver, filter);
            }
        } catch (Exception e) {
            Log.e("FirmwareUpgrade", "注册广播接收器失败", e);
        }


        // 启动监听线程
        new Thread(new TaskRunnable(this, 16, isConnected)).start();

        noticeText.setText("固件升级注意事项：\n\n1. 升级过程中请勿断电或重启设备\n2. 确保网关在线且网络连接稳定\n3. 升级过程可能需要几分钟，请耐心等待\n4. 升级完成后设备会自动重启\n5. 升级失败时设备会自动回滚到原版本\n6. 建议在升级前备份重要配置");

        upgradeButton.setOnClickListener(new ActivityActionListener(0, this));

        // 初始时禁用升级按钮，直到加载到版本列表
        upgradeButton.setEnabled(false);

        // 加载最新固件列表
        ApiClient.getInstance().init(this);
        // The spinner and status text stay up and the button stays disabled until the background
        // task changes them.
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在加载固件列表...");
        upgradeButton.setEnabled(false);
        new Thread(new FirmwareUpgradeTask(this, 2)).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish for a missing gateway id.
        if (progressReceiver != null) {
            try {
                unregisterReceiver(progressReceiver);
            } catch (Exception e) {
                Log.e("FirmwareUpgrade", "注销BroadcastReceiver失败", e);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static String formatSize(long size) {
        // Picks the largest unit under 1024: 1023 gives "1023 B", 1536 gives "1.50 KB" and 1048576
        // gives "1.00 MB". Locale.CHINA keeps a dot as the decimal mark, and negative sizes fall
        // into the bytes branch.
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.CHINA, "%.2f KB", size / 1024.0);
        return String.format(Locale.CHINA, "%.2f MB", size / (1024.0 * 1024));
    }
}
