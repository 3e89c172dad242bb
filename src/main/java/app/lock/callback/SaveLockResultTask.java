/*
 * Final step of adding a lock after the server has accepted it. The device is saved through the
 * activity's bleManager. On success the trace is closed, a valid cached battery level is uploaded
 * on a background thread and a devices-updated broadcast is sent within this app. On failure the
 * step is logged and a toast is shown. Either way it then disconnects, clears addingDevice,
 * dismisses the dialog and sets the activity result, then finishes the ScanActivity.
 */
package app.lock.callback;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.activity.ActivityHolder;
import app.activity.DeviceTransferHandler;
import app.api.ApiClient;
import app.api.LockApi;
import app.api.LockBackgroundTask;
import app.battery.BatteryUtil;
import app.device2.DeviceRepositoryViewModel;
import session.SessionManager;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.Map;

// 本地设备保存任务

/**
 * 本地设备保存任务 - 保存到本地并关闭对话框
 */
public final class SaveLockResultTask implements Runnable {
    public final ServerAddDeviceCallback owner;
    public final String traceId;
    public final BluetoothDevice device;
    public final long startTime;
    public final AlertDialog dialog;

    public SaveLockResultTask(ServerAddDeviceCallback owner, String traceId, BluetoothDevice device, long startTime,
                              AlertDialog dialog) {
        this.owner = owner;
        this.traceId = traceId;
        this.device = device;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // 本地设备保存任务开始
        ActivityHolder.getInstance().logStep(traceId, "本地设备保存开始");
        // owner is the ServerAddDeviceCallback, and its owner is the BleConnectCallback that holds
        // the activity.
        final ScanActivity activity = owner.owner.activity;
        Toast.makeText(owner.owner.activity, owner.owner.activity.getString(2131755113), Toast.LENGTH_SHORT).show();
        // This result picks the branch below and also the activity result code.
        boolean ok = activity.bleManager.addDevice(device);
        if (ok) {
            String successMsg = "成功添加设备: " + device.getAddress();
            // 成功日志（完整流程）
            ActivityHolder.getInstance().logStep(traceId, "添加门锁流程完全成功");
            ActivityHolder.getInstance().endFlow(traceId, "添加门锁流程");
            long elapsed = System.currentTimeMillis() - startTime;
            // Marks the duration: 4000 ms gives ✅, 6200 ms gives 🟡 and 12000 ms gives 🔴.
            String emoji = elapsed > 10000 ? "🔴" : elapsed > 5000 ? "🟡" : "✅";
            String.format("%s 完成: %s - %s [%dms]", emoji, "添加门锁流程", successMsg, elapsed);
            // Upper-case MAC, matching the batteryLevels keys and used as the broadcast extra. A
            // null address skips both the battery upload and the broadcast.
            final String lockMacForEvents = device.getAddress() != null ? device.getAddress().toUpperCase() : null;
            if (lockMacForEvents != null) {
                // 获取电量
                Integer battery = null;
                DeviceRepositoryViewModel vm = activity.viewModel;
                if (vm != null) {
                    Map levels = (Map) vm.batteryLevels.getValue();
                    if (levels != null) {
                        battery = (Integer) levels.get(lockMacForEvents);
                    }
                }
                // 上报电量并发送广播
                final Integer finalBattery = battery;
                // The upload happens only when a level is cached and BatteryUtil.isValidLevel
                // accepts it.
                if (finalBattery != null && BatteryUtil.isValidLevel(finalBattery)) {
                    // 上传电量信息
                    try {
                        String uid = null;
                        SessionManager sessionManager = SessionManager.getInstance();
                        if (sessionManager != null)
                            uid = (String) sessionManager.userId;
                        // With no logged-in user id, the upload is skipped with a warning.
                        if (uid == null || uid.isEmpty()) {
                            Log.w("ScanActivity", "用户ID为空，无法上报电量信息: lockMac=" + lockMacForEvents);
                        } else {
                            ApiClient apiClient = ApiClient.getInstance();
                            if (apiClient != null) {
                                LockApi lockApi = new LockApi(apiClient);
                                final String finalLockMac = lockMacForEvents;
                                final String finalUid = uid;
                                // The upload runs on its own thread. This try block catches only
                                // errors raised while setting it up, not failures inside the
                                // thread.
                                new Thread(new LockBackgroundTask(lockApi, finalBattery,
                                        new DeviceTransferHandler(finalLockMac, 7, finalBattery), finalLockMac, finalUid)).start();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ScanActivity", "上报电量信息异常: lockMac=" + lockMacForEvents + ", battery=" + finalBattery, e);
                    }
                }
                // 发送设备更新广播
                try {
                    Intent it = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                    // setPackage limits delivery to receivers in this app's own package.
                    it.setPackage(activity.getPackageName());
                    it.putExtra("new_lock_mac", lockMacForEvents);
                    activity.sendBroadcast(it);
                } catch (Exception e) {
                    Log.e("ScanActivity", "发送设备更新广播失败", e);
                }
            }
        } else {
            ActivityHolder.getInstance().logStep(traceId, "本地设备保存失败");
            // 失败日志
            ActivityHolder.getInstance().endFlow(traceId, "添加门锁流程");
            String message = "保存失败";
            Toast.makeText(owner.owner.activity, owner.owner.activity.getString(2131755038) + ": " + message, Toast.LENGTH_SHORT).show();
        }
        // 添加完成，重置标志
        try {
            // This cleanup runs after both success and failure, so another add can start.
            activity.scanController.disconnect();
        } catch (Exception ignored) { }
        activity.addingDevice = false;
        // 关闭添加确认对话框
        if (dialog.isShowing()) dialog.dismiss();
        // 直接发送结果数据并完成 Activity，不显示额外对话框
        try {
            android.content.Intent response = new android.content.Intent();
            // The extra is added only after a successful save with a non-null address.
            String lockId = device.getAddress() != null ? device.getAddress().toUpperCase() : null;
            if (ok && lockId != null)
                response.putExtra("new_lock_mac", lockId);
            // RESULT_OK is set only when the local save succeeded; the MAC extra is present only for
            // a successful save with a non-null address.
            activity.setResult(ok ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, response);
        } catch (Exception ignored) { }
        // 完成 Activity
        activity.finish();
    }
}
