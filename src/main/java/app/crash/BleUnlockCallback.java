/*
 * One class serves two unrelated roles, chosen by kind. A kind 1 instance is an operation callback
 * for a Bluetooth unlock attempt. Each of its three outcomes measures the time since startTime,
 * cancels the pending timeout runnable on the manager's main handler, and schedules a
 * BleDisconnectTask 500 ms later. Each outcome also logs the unlock event, drops the pending entry
 * for the MAC and reports to the UnlockCallback. A kind 0 instance only holds crash data for
 * toString. The callback methods cast the fields to kind 1 types, so they may only be called on
 * kind 1 instances.
 */
package app.crash;

import android.os.Handler;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bluetooth.BleConnectionState;
import app.lock.callback.DeviceOperation;
import app.unlock.BleDisconnectTask;
import app.unlock.HybridUnlockManager;
import app.unlock.UnlockCallback;
import session.SessionManager;

/**
 * Kind 1: callback of a local Bluetooth unlock attempt.
 * Kind 0: crash record; the fields then hold thread name (lockMac), exception type (timeoutHolder),
 * exception message (connectionState), stack trace (deviceOperation), app version (unlockCallback),
 * device info (device) and memory info (source).
 */
public final class BleUnlockCallback implements DeviceOperation.OperationCallback {

    /**
     * Set only by the constructors: 1 for the unlock callback and 0 for the crash record.
     */
    public final int kind;
    public final Object source;
    public final String lockMac;
    /**
     * Declared as Serializable so that it can hold either the one-slot Runnable array (kind 1) or
     * the exception type string (kind 0).
     */
    public final Serializable timeoutHolder;
    /**
     * For kind 1 this is supplied by the caller and used to measure elapsed time. For kind 0 it is
     * the construction time and is printed as the crash time.
     */
    public final long startTime;
    public final Object connectionState;
    public final Object deviceOperation;
    public final Object unlockCallback;
    public final Object device;

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                // The sections come out in a fixed order: time, app version, thread, exception
                // type, message, device info, memory info and stack trace. The time is formatted
                // as yyyy-MM-dd HH:mm:ss in the default locale.
                return "=== \u5d29\u6e83\u4fe1\u606f ===\n\u65f6\u95f4: "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(this.startTime))
                        + "\n\u5e94\u7528\u7248\u672c: " + (String) this.unlockCallback + "\n\u7ebf\u7a0b: " + this.lockMac
                        + "\n\u5f02\u5e38\u7c7b\u578b: " + (String) this.timeoutHolder + "\n\u5f02\u5e38\u6d88\u606f: " + (String) this.connectionState
                        + "\n\n=== \u8bbe\u5907\u4fe1\u606f ===\n" + ((DeviceInfo) this.device).toString()
                        + "\n=== \u5185\u5b58\u4fe1\u606f ===\n" + ((MemoryInfo) this.source).toString()
                        + "\n=== \u5806\u6808\u8ddf\u8e2a ===\n" + (String) this.deviceOperation;
            // Kind 1 instances fall back to the default Object text.
            default:
                return super.toString();
        }
    }

    @Override
    public void onSuccess(String message) {
        // For example, with startTime 1000 and now 3500, elapsed is 2500, and the reason becomes
        // the label followed by 2500ms.
        long elapsed = System.currentTimeMillis() - this.startTime;
        // Slot 0 is read when the outcome arrives, so whatever runnable is stored there at that
        // moment is the one cancelled. It may be null if nothing was stored.
        Runnable timeout = ((Runnable[]) this.timeoutHolder)[0];
        HybridUnlockManager manager = (HybridUnlockManager) this.source;
        // Removing the timeout stops it from running after this outcome has already been handled.
        if (timeout != null) {
            ((Handler) manager.mainHandler).removeCallbacks(timeout);
        }

        String reason = "耗时=" + elapsed + "ms";
        HybridUnlockManager.logUnlockEvent(manager, this.lockMac, null, "BLE", "SUCCESS", reason);
        String mac = this.lockMac;
        // Clears the MAC's pending entry before the disconnect is scheduled and before the caller
        // is told of success.
        manager.removePending(mac);
        // Disconnect code 2 marks success, 0 marks failure and 1 marks timeout. Each one runs 500
        // ms later on the main handler.
        Runnable disconnect =
         new BleDisconnectTask((BleConnectionState) this.connectionState, mac, (DeviceOperation) this.deviceOperation, 2);
        ((Handler) manager.mainHandler).postDelayed(disconnect, 500L);
        ((UnlockCallback) this.unlockCallback).onSuccess("bluetooth");
    }

    @Override
    public void onFailure(String error) {
        long elapsed = System.currentTimeMillis() - this.startTime;
        String mac = this.lockMac;
        Log.w("HybridUnlockManager",
         "\u84dd\u7259\u5f00\u9501\u5931\u8d25: lockMac=" + mac + ", error=" + error + ", \u8017\u65f6=" + elapsed + "ms");
        Runnable timeout = ((Runnable[]) this.timeoutHolder)[0];
        HybridUnlockManager manager = (HybridUnlockManager) this.source;
        if (timeout != null) {
            ((Handler) manager.mainHandler).removeCallbacks(timeout);
        }

        // In this path the disconnect is scheduled before the event is logged and the pending
        // entry removed, unlike onSuccess.
        Runnable disconnect =
         new BleDisconnectTask((BleConnectionState) this.connectionState, mac, (DeviceOperation) this.deviceOperation, 0);
        ((Handler) manager.mainHandler).postDelayed(disconnect, 500L);
        String reason = error + "\uff08\u8017\u65f6=" + elapsed + "ms\uff09";
        HybridUnlockManager.logUnlockEvent(manager, this.lockMac, null, "BLE", "FAILED", reason);
        manager.removePending(mac);
        UnlockCallback callback = (UnlockCallback) this.unlockCallback;
        // Errors that carry the first marker text reach the caller unchanged. Errors that carry
        // the second marker get the shared-user check, and all others are prefixed. A null error
        // goes to the last branch and is appended as the text null.
        if (error != null
         && (error.contains("\u6743\u9650") || error.contains("\u6743\u9650\u4fe1\u606f\u672a\u540c\u6b65"))) {
            callback.onFailure(error);
        } else if (error != null && error.contains("\u5bc6\u7801")) {
            // A user the lock was shared with (not its owner) gets a generic message.
            boolean sharedWithOtherUser = false;
            // Any exception from the session or device lookup leaves the flag false, so the
            // prefixed message is sent instead.
            try {
                String userId = (String) SessionManager.getInstance().userId;
                if (userId != null && !userId.isEmpty()) {
                    BluetoothDevice bleDevice = (BluetoothDevice) this.device;
                    // All of these must hold: the user id is non-empty, the device is non-null and
                    // shared, and its owner id is non-empty and different from the user id.
                    if (bleDevice != null && bleDevice.isShared() && bleDevice.getOwnerId() != null
                            && !bleDevice.getOwnerId().isEmpty() && !bleDevice.getOwnerId().equals(userId)) {
                        sharedWithOtherUser = true;
                    }
                }
            } catch (Exception ex) {
                Log.e("HybridUnlockManager", "\u68c0\u67e5\u662f\u5426\u4e3a\u88ab\u5206\u4eab\u7528\u6237\u5931\u8d25", ex);
            }

            if (sharedWithOtherUser) {
                callback.onFailure("\u5f00\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                return;
            }
            callback.onFailure("本地蓝牙开锁失败: " + error);
        } else {
            callback.onFailure("\u672c\u5730\u84dd\u7259\u5f00\u9501\u5931\u8d25: " + error);
        }
    }

    @Override
    public void onTimeout() {
        // A timeout sends a fixed message to the caller with no detail, while the logged reason
        // includes the elapsed time.
        long elapsed = System.currentTimeMillis() - this.startTime;
        String mac = this.lockMac;
        Log.w("HybridUnlockManager", "\u84dd\u7259\u5f00\u9501\u8d85\u65f6: lockMac=" + mac + ", \u8017\u65f6=" + elapsed + "ms");
        Runnable timeout = ((Runnable[]) this.timeoutHolder)[0];
        HybridUnlockManager manager = (HybridUnlockManager) this.source;
        if (timeout != null) {
            ((Handler) manager.mainHandler).removeCallbacks(timeout);
        }

        Runnable disconnect =
         new BleDisconnectTask((BleConnectionState) this.connectionState, mac, (DeviceOperation) this.deviceOperation, 1);
        ((Handler) manager.mainHandler).postDelayed(disconnect, 500L);
        String reason = "\u84dd\u7259\u5f00\u9501\u8d85\u65f6\uff08\u8017\u65f6=" + elapsed + "ms\uff09";
        HybridUnlockManager.logUnlockEvent(manager, this.lockMac, null, "BLE", "TIMEOUT", reason);
        manager.removePending(mac);
        ((UnlockCallback) this.unlockCallback).onFailure("\u672c\u5730\u84dd\u7259\u5f00\u9501\u8d85\u65f6");
    }

    /**
     * Builds the kind 1 form. timeoutHolder is kept as the same array, so later writes to slot 0
     * are seen by the callback methods.
     */
    public BleUnlockCallback(HybridUnlockManager manager, long startTime, String lockMac, Runnable[] timeoutHolder,
     BleConnectionState connectionState, DeviceOperation deviceOperation, UnlockCallback unlockCallback,
     BluetoothDevice device) {
        this.kind = 1;
        this.source = manager;
        this.startTime = startTime;
        this.lockMac = lockMac;
        this.timeoutHolder = timeoutHolder;
        this.connectionState = connectionState;
        this.deviceOperation = deviceOperation;
        this.unlockCallback = unlockCallback;
        this.device = device;
    }

    /**
     * Builds the kind 0 form by reusing the unlock fields for crash data, as listed in the class
     * comment. The time is taken here rather than passed in.
     */
    public BleUnlockCallback(String threadName, String exceptionType, String exceptionMessage, String stackTrace,
                   DeviceInfo deviceInfo, String appVersion, MemoryInfo memoryInfo) {
        this.kind = 0;
        this.lockMac = threadName;
        this.timeoutHolder = exceptionType;
        this.connectionState = exceptionMessage;
        this.deviceOperation = stackTrace;
        this.device = deviceInfo;
        this.unlockCallback = appVersion;
        this.source = memoryInfo;
        this.startTime = System.currentTimeMillis();
    }
}
