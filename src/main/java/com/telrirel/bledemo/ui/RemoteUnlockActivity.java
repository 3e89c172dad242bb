/*
 * Shows the remote-unlock state of one lock, found from the MAC address in the launching intent,
 * and finishes if that address is missing. onCreate seeds FormViewModel's LiveData fields: the
 * MAC, the name, the controller found by lock MAC, its online flag, HybridUnlockManager's
 * remote-online flag and the two combined. Seven UiStateObserver instances share one
 * InfrastructureManager holder of views, so each LiveData change updates the screen. A receiver
 * for the LOCK_STATUS_UPDATED broadcast is registered in onCreate and unregistered in onDestroy.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ble.tasks.BleBroadcastReceiver;
import app.device2.FormViewModel;
import app.flags.InfrastructureManager;
import app.lock.ActivityActionListener;
import app.lock.MainUiManager;
import app.lock.UiStateObserver;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.unlock.HybridUnlockManager;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.telrirel.bledemo.R;


/**
 * 远程开锁界面
 */
public class RemoteUnlockActivity extends AppCompatActivity {

    private TextView nameText, addressText, typeText, onlineText, statusText;
    private Button unlockButton;
    public FormViewModel viewModel;

    // 广播接收器
    private BleBroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_code_view);

        // 获取目标MAC地址和设备名称
        String targetMac = getIntent().getStringExtra("device_address");
        String deviceName = getIntent().getStringExtra("device_name");
        if (targetMac == null || targetMac.isEmpty()) {
            Toast.makeText(this, "设备信息错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarRemote);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示返回按钮
            getSupportActionBar().setTitle("远程开锁");
        }

        // 初始化视图
        bindView();

        // 初始化ViewModel
        viewModel = (FormViewModel) new ViewModelProvider(this).get(FormViewModel.class);
        viewModel.searchText.setValue(targetMac);
        viewModel.filterText.setValue(deviceName);

        // 获取设备信息并设置初始状态
        RemoteController selectedDevice = RemoteControllerManager.getInstance().findControllerByLockMac(targetMac);
        viewModel.selectedItem.setValue(selectedDevice);

        // 设备是否在线
        boolean deviceIsOnline = selectedDevice != null && selectedDevice.isOnline;
        // The loading field carries the controller's online flag, which is false when no
        // controller matches the MAC.
        viewModel.loading.setValue(deviceIsOnline);

        // 门锁远程在线状态
        boolean deviceReady = false;
        try {
            // isRemoteOnline is only called when an instance exists, and any exception leaves
            // deviceReady false.
            if (HybridUnlockManager.getInstance() != null) {
                deviceReady = HybridUnlockManager.isRemoteOnline(targetMac);
            }
        } catch (Exception e) {
            Log.w("RemoteUnlockViewModel", "获取门锁远程在线状态失败", e);
        }
        viewModel.saving.setValue(deviceReady);

        // 在线 且 远程可用
        viewModel.connecting.setValue(deviceIsOnline && deviceReady);

        // 初始提示
        if (selectedDevice == null) {
            // The hint is set only when no controller matches the MAC.
            viewModel.hint.setValue("");
        }

        // 绑定ViewModel到UI
        InfrastructureManager viewHolder = new InfrastructureManager();
        viewHolder.lockManager = nameText;
        viewHolder.bluetoothChecker = addressText;
        viewHolder.compatibilityChecker = typeText;
        viewHolder.syncTask = onlineText;
        viewHolder.metrics = statusText;
        viewHolder.macSet = unlockButton;
        viewHolder.owner = new MainUiManager(this);
        viewModel.filterText.observe(this, new UiStateObserver(viewHolder, 0));
        viewModel.searchText.observe(this, new UiStateObserver(viewHolder, 1));
        viewModel.loading.observe(this, new UiStateObserver(viewHolder, 2));
        viewModel.saving.observe(this, new UiStateObserver(viewHolder, 3));
        viewModel.connecting.observe(this, new UiStateObserver(viewHolder, 4));
        viewModel.hint.observe(this, new UiStateObserver(viewHolder, 5));
        viewModel.errorText.observe(this, new UiStateObserver(viewHolder, 6));

        // 注册广播接收器
        statusReceiver = new BleBroadcastReceiver(7, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
        // From API 33, the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    private void bindView() {
        nameText = findViewById(R.id.lock_name);
        addressText = findViewById(R.id.lock_address);
        typeText = findViewById(R.id.lock_type);
        onlineText = findViewById(R.id.lock_online_status);
        statusText = findViewById(R.id.lock_network_status);
        unlockButton = findViewById(R.id.unlock_button);

        // The click listener receives this activity, so it can reach the public viewModel.
        unlockButton.setOnClickListener(new ActivityActionListener(7, this));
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
    protected void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }
}
