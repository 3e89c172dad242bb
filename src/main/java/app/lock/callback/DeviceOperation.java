/*
 * Runs a single BLE unlock: unlock validates the device and its password, builds the command with
 * LockCodec, stores command, device and callback, then asks the shared BleConnectionState to
 * connect. A BleCallbackRouter bound to this instance is registered on that connection at
 * construction. sendCommand writes only while a callback is still set and reports a failed write
 * once by clearing the callback first. Each unlock call resets the public state fields, so
 * starting a new unlock drops the previous one's command, device and callback.
 */
package app.lock.callback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.LogUtil;

import app.ble.LockCodec;
import app.bluetooth.BleConnectionState;

import com.telrirel.bledemo.model.BluetoothDevice;

/**
 * Device operation controller
 */
public final class DeviceOperation {

    private static final String TAG = "DeviceOperator";

    /**
     * Result of one operation. Implementers override the form they handle: onSuccess/onFailure/
     * onTimeout, the onInit* trio of the add-lock flow, or onResult/onFailure() of unlock-all.
     */
    public interface OperationCallback {
        /**
         * The defaults chain: onSuccess calls onInitSuccess and onResult; onError calls
         * onFailure(String), which calls onInitFailure and then onFailure(); onTimeout calls
         * onInitTimeout and then onFailure(). Overriding only onFailure() hears every failure and
         * timeout, while overriding a method higher up stops the calls below it.
         */
        default void onSuccess(String message) {
            onInitSuccess(message);
            onResult(message);
        }

        default void onFailure(String error) {
            onInitFailure(error);
        }

        default void onError(String error) {
            onFailure(error);
        }

        default void onTimeout() {
            onInitTimeout();
        }

        default void onInitSuccess(String message) {
        }

        default void onInitFailure(String error) {
            onFailure();
        }

        default void onInitTimeout() {
            onFailure();
        }

        default void onResult(String message) {
        }

        default void onFailure() {
        }
    }

    public final BleConnectionState connection;
    /**
     * Bound to the main looper, so tasks posted here run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * pendingCommand and device are set only after unlock has passed every check; an unlock that
     * ends early leaves both null.
     */
    public byte[] pendingCommand;
    public BluetoothDevice device;

    /**
     * A null callback means no operation is active or it has already reported, and sendCommand
     * refuses to write while it is null.
     */
    public DeviceOperation.OperationCallback callback;
    public long startTime;
    public Runnable timeoutTask;

    public DeviceOperation(BleConnectionState connection) {
        this.connection = connection;
        // Each instance adds its own listener, so several DeviceOperation objects on one
        // connection add one listener each.
        this.connection.addListener(new BleCallbackRouter(0, this));
    }

    public void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    public void connect(BluetoothDevice device) {
        try {
            // An invalid device is only logged and no callback is told, so unlock validates before
            // calling this.
            if (device == null || device.getAddress() == null || device.getAddress().isEmpty()) {
                Log.e(TAG, "设备参数无效");
                return;
            }
            connection.connect(device);
        } catch (Exception e) {
            Log.e(TAG, "连接设备异常", e);
        }
    }

    public void disconnect() {
        try {
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "断开设备连接异常", e);
        }
    }

    public void sendCommand(byte[] command) {
        String lockMac = device != null ? device.getAddress() : "unknown";
        if (callback == null) {
            LogUtil.log("【命令发送】操作已取消，停止写入: lockMac=", lockMac, TAG);
            return;
        }
        boolean writeResult = connection.writeData(command);
        if (!writeResult) {
            long totalElapsed = System.currentTimeMillis() - startTime;
            Log.e(TAG, "【命令发送】命令发送失败: 总耗时=" + totalElapsed + "ms, lockMac=" + lockMac);
            cancelTimeout();
            // The callback is cleared before onFailure runs, so any later check sees the operation
            // as finished and cannot report it again.
            DeviceOperation.OperationCallback saved = callback;
            if (saved != null) {
                callback = null;
                saved.onFailure("设备未就绪，请稍后重试");
            }
            // This follow-up is posted 500 ms later only after a failed write; a successful write
            // schedules nothing here.
            handler.postDelayed(new OperationTimeoutRunnable(this, 3), 500);
        }
    }

    public void unlock(BluetoothDevice device, DeviceOperation.OperationCallback callback) {
        // Cancelling the timeout and clearing command and device first means nothing from an
        // earlier unlock remains.
        cancelTimeout();
        pendingCommand = null;
        this.device = null;
        startTime = System.currentTimeMillis();
        this.callback = callback;
        try {
            if (device == null) {
                callback.onFailure("设备参数为空");
                return;
            }
            if (device.getAddress() == null || device.getAddress().isEmpty()) {
                callback.onFailure("设备地址无效");
                return;
            }
            String lockMac = device.getAddress();
            String password = device.getPassword();
            if (password == null || password.isEmpty()) {
                Log.e(TAG, "【开锁流程】设备密码未配置: lockMac=" + lockMac + ", isSharedUser=false");
                cancelTimeout();

                // A shared device with a non-empty owner id gets a message asking the user to have
                // the lock administrator set a six-digit password; any other device gets a generic
                // not-synced message.
                if (device.isShared() && device.getOwnerId() != null && !device.getOwnerId().isEmpty()) {
                    callback.onFailure("门锁密码未配置，请联系门锁管理员在APP中编辑门锁并设置6位数字密码");
                } else {
                    callback.onFailure("设备信息未同步，请稍后再试或刷新设备列表");
                    Log.w(TAG, "【开锁流程】拥有者密码为空，显示通用错误（不显示密码相关）: lockMac=" + lockMac);
                }
                return;
            }
            byte[] unlockCommand = LockCodec.unlock(device);
            // A null or empty command from LockCodec is reported as a failure instead of being
            // sent.
            if (unlockCommand == null || unlockCommand.length == 0) {
                Log.e(TAG, "【开锁流程】生成开锁命令失败: lockMac=" + lockMac);
                cancelTimeout();
                callback.onFailure("开锁失败，请稍后重试");
                return;
            }
            byte[] commandArray = unlockCommand;
            int attribute = device.getAttribute();
            float openTime = device.getOpenTime();
            float waitTime = device.getWaitTime();
            float closeTime = device.getCloseTime();
            pendingCommand = commandArray;
            this.device = device;
            connect(device);
        } catch (Exception e) {
            long totalElapsed = System.currentTimeMillis() - startTime;
            Log.e(TAG, "开锁操作异常: elapsed=" + totalElapsed + "ms", e);
            cancelTimeout();
            callback.onFailure("开锁失败，请稍后重试");
            pendingCommand = null;
            this.device = null;
        }
    }
}
