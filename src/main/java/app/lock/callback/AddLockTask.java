package app.lock.callback;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import app.activity.ActivityHolder;
import app.api.ApiClient;
import app.api.LockApi;
import app.device2.DeviceRepositoryViewModel;
import app.sync.PackageVersionHelper;
import session.SessionManager;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LoginActivity;

import java.util.Map;

/**
 * 添加门锁任务 - 检查网络和登录后向服务器添加设备
 */
public final class AddLockTask implements Runnable {
    public final BleConnectCallback owner;
    public final AlertDialog dialog;
    public final BluetoothDevice device;
    public final String password;
    public final String traceId;
    public final long startTime;

    public AddLockTask(BleConnectCallback owner, AlertDialog dialog, BluetoothDevice device, String password, String traceId, long startTime) {
        this.owner = owner;
        this.dialog = dialog;
        this.device = device;
        this.password = password;
        this.traceId = traceId;
        this.startTime = startTime;
    }

    /**
     * Must run on the main thread: it shows toasts, touches the dialog and starts an activity.
     */
    @Override
    public void run() {
        final ScanActivity activity = owner.activity;
        if (!activity.isNetworkConnected()) {
            Toast.makeText(activity, "添加设备需要网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
            // Every early exit stops scanning and clears addingDevice so another add can be
            // started.
            try { activity.scanController.disconnect(); } catch (Exception ignored) { }
            activity.addingDevice = false;
            if (dialog.isShowing()) {
                try {
                    Button organizationButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // The positive button is re-enabled so the user can retry once the network is
                    // back.
                    organizationButton.setEnabled(true);
                } catch (Exception ex) { }
            }
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.hasPhone()) {
            Toast.makeText(activity, "请先登录后再添加设备", Toast.LENGTH_SHORT).show();
            try { activity.scanController.disconnect(); } catch (Exception ignored) { }
            activity.addingDevice = false;
            if (dialog.isShowing()) dialog.dismiss();
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            return;
        }
        // 准备设备信息
        BluetoothDevice dev = device;
        String deviceName = dev.getName() != null ? dev.getName() : "门锁";
        String deviceAddress = dev.getAddress();
        String userId = (String) sessionManager.userId;
        int attribute = dev.getAttribute();
        // A zero timing from the device is treated as unset and replaced by defaults of 3, 5 and
        // 3.
        int openTime = dev.getOpenTime() != 0 ? dev.getOpenTime() : 3;
        int waitTime = dev.getWaitTime() != 0 ? dev.getWaitTime() : 5;
        int closeTime = dev.getCloseTime() != 0 ? dev.getCloseTime() : 3;
        Integer battery = null;
        DeviceRepositoryViewModel vm = activity.viewModel;
        if (vm != null) {
            Map levels = (Map) vm.batteryLevels.getValue();
            if (levels != null) {
                // The battery map is keyed by uppercase MAC, so the address is normalised before
                // lookup; battery stays null when unknown.
                String mac = deviceAddress != null ? deviceAddress.toUpperCase() : null;
                if (mac != null) battery = (Integer) levels.get(mac);
            }
        }
        // 调用服务器API
        ActivityHolder.getInstance().log(traceId, "开始服务器API添加设备");
        PackageVersionHelper.log(startTime, "开始服务器API");
        ApiClient apiClient = ApiClient.getInstance();
        LockApi lockApi = new LockApi(apiClient);
        lockApi.createOrUpdateLock(
                deviceAddress,
                deviceName,
                password,
                attribute,
                openTime,
                waitTime,
                closeTime,
                userId,
                battery,
                new ServerAddDeviceCallback(owner, traceId, dev, startTime, dialog)
        );
    }
}
