/*
 * Reacts to the outcome of a Bluetooth connection and password initialisation in the add-lock
 * flow. Each outcome logs a step under sessionId with ActivityHolder. Success keeps the flow open
 * and posts AddLockTask with the dialog, device, lockInfo and start time. Failure and timeout end
 * the flow, clear the activity's connecting flag and post a UI task that holds the device and
 * dialog.
 */
package app.lock.callback;

import android.app.AlertDialog;
import android.util.Log;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import app.activity.ActivityHolder;
import app.api.BackgroundTask;
import app.dispatch.PermissionTaskRunnable;
import app.sync.PackageVersionHelper;

/**
 * 蓝牙连接回调
 */
public final class BleConnectCallback implements DeviceOperation.OperationCallback {
    public final AlertDialog dialog;
    public final BluetoothDevice device;
    public final String sessionId;
    public final ScanActivity activity;
    public final long startTime;
    public final String lockInfo;

    public BleConnectCallback(ScanActivity activity, String sessionId, long startTime, AlertDialog dialog, BluetoothDevice device, String lockInfo) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.dialog = dialog;
        this.device = device;
        this.lockInfo = lockInfo;
    }

    @Override
    public final void onInitSuccess(String message) {
        ActivityHolder.getInstance().logStep(this.sessionId, "蓝牙连接和密码初始化成功");
        PackageVersionHelper.logElapsed(this.startTime, "蓝牙连接成功");
        AddLockTask task = new AddLockTask(this, this.dialog, this.device, this.lockInfo, this.sessionId, this.startTime);
        this.activity.runOnUiThread(task);
    }

    @Override
    public final void onInitFailure(String msg) {
        ActivityHolder.getInstance().logStep(this.sessionId, "蓝牙连接或密码初始化失败");
        ActivityHolder.getInstance().endFlow(this.sessionId, "添加门锁流程");
        // The start point is fixed at 5000 ms before now, so the bracketed figure prints about
        // 5000ms rather than the time since startTime.
        long startedAt = System.currentTimeMillis() - 5000L;
        Log.w("PerformanceLogger", String.format("❌ 失败: %s - %s [%dms]", "添加门锁流程", "蓝牙连接失败: " + msg,
                System.currentTimeMillis() - startedAt));
        // This is cleared before the UI task is posted, so connecting is already false when that
        // task runs.
        this.activity.connecting = false;
        this.activity.runOnUiThread(new BackgroundTask(this, msg, this.device, this.dialog, 16));

    }

    @Override
    public final void onInitTimeout() {
        ActivityHolder.getInstance().logStep(this.sessionId, "蓝牙连接或密码初始化超时");
        ActivityHolder.getInstance().endFlow(this.sessionId, "添加门锁流程");
        this.activity.connecting = false;
        this.activity.runOnUiThread(new PermissionTaskRunnable(this, this.device, this.dialog, 25));
    }
}
