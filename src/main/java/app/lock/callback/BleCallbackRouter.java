/*
 * Routes BLE listener callbacks to one of three targets chosen by an integer mode: 0 casts the
 * target to DeviceOperation, 1 to MainActivity, and any other value to ScanActivity. For an
 * operation, onReady sends the pending command and starts an 8000 ms timeout. onDataReceived,
 * onError and onDisconnected then deliver a result to the stored callback and clear the
 * operation's state. For the main screen, connections, notifications and scan results update
 * online status, the allowed-lock set and the battery caches, then refresh the UI. For the scan
 * screen, matching devices are kept in a deduplicated list sorted by signal strength.
 */
package app.lock.callback;

import app.battery.BatteryUtil;
import app.ble.BleLogger;
import app.ble.LockCodec;
import app.bluetooth.BleDeviceListener;
import app.device2.DeviceRepositoryViewModel;
import app.api.ParseResult;
import app.lock.SyncScanManager;
import app.lock.UnlockAllManager;
import app.storage.DeviceListManager;
import session.SessionManager;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ScanActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * 按 mode 将蓝牙回调分发给不同的目标。
 * mode 0: DeviceOperation
 * mode 1: MainActivity
 * 其他: ScanActivity
 */
public final class BleCallbackRouter implements BleDeviceListener {

    /**
     * Selects which branch of every callback runs. Every value other than 0 and 1 falls into the
     * default branch, so it is treated as the scan screen.
     */
    public final int mode;
    /**
     * Each callback casts this to the type implied by mode without checking it first, so a
     * mismatched pair throws ClassCastException at the first callback. All mutable state the
     * router touches lives on this object.
     */
    public final Object target;

    /**
     * No validation happens here; a wrong mode/target combination only shows up when a callback
     * fires.
     */
    public BleCallbackRouter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private void handleData(byte[] data) {
    }

    private void handleDevice(BluetoothDevice device) {
    }

    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    private void reset() {
    }

    private void release() {
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        switch (mode) {
            case 0: { // DeviceOperation
                DeviceOperation t = (DeviceOperation) target;
                long connectDuration = System.currentTimeMillis() - t.startTime;
                String address = device != null ? device.getAddress() : "unknown";
                break;
            }
            case 1: { // MainActivity
                // In mode 1, referrerUrl holds the raw address of the most recently connected
                // device. onDataReceived and onError use it as the current device, and
                // onDisconnected clears it.
                if (device != null) {
                    ((MainActivity) target).referrerUrl = device.getAddress();
                    String address = device.getAddress();
                    // The shared flag comes from the first case-insensitive address match in
                    // devices. If nothing matches, or devices is null, it stays false and the
                    // device is treated as owned.
                    boolean isShared = false;
                    if (((MainActivity) target).devices != null && address != null) {
                        String addressUpper = address.toUpperCase();
                        for (com.telrirel.bledemo.model.BluetoothDevice d : ((MainActivity) target).devices) {
                            if (d != null && d.getAddress() != null &&
                                d.getAddress().toUpperCase().equals(addressUpper)) {
                                isShared = d.isShared();
                                break;
                            }
                        }
                    }
                    // 被分享的设备不更新蓝牙在线状态；其余设备在lockMacs中时才更新
                    if (!isShared && address != null) {
                        String macUpper = address.toUpperCase();
                        // lockMacs is locked because onScanResult also adds to it. Entries added
                        // by this class are upper-cased, so the lookup uses the upper-cased
                        // address.
                        synchronized (((MainActivity) target).lockMacs) {
                            if (((MainActivity) target).lockMacs.contains(macUpper)) {
                                ((MainActivity) target).updateBleOnlineStatus(macUpper, true);
                            }
                        }
                    }
                    // The UI refresh only happens when the status map holds exactly TRUE. For
                    // example, a lock missing from lockMacs is not marked online above, so its
                    // status stays null or false and no refresh runs.
                    String macFinal = address != null ? address.toUpperCase() : null;
                    if (macFinal != null) {
                        // 设备已在在线列表中时刷新UI
                        Boolean currentStatus = (Boolean) ((MainActivity) target).getOnlineStatusMap().get(macFinal);
                        if (Boolean.TRUE.equals(currentStatus)) {
                            ((MainActivity) target).refreshUi();
                        }
                    }
                }
                break;
            }
            // The label change goes through runOnUiThread so the view is touched on the main
            // thread whatever thread delivered the callback.
            default: { // ScanActivity
                ((ScanActivity) target).runOnUiThread(() -> {
                    ((ScanActivity) target).btnSyncScan.setText(((ScanActivity) target).getString(R.string.sync_scan) + " (Connected)");
                });
                break;
            }
        }
    }

    @Override
    public void onReady() {
        // Only mode 0 reacts to service discovery; the other modes ignore it.
        switch (mode) {
            case 0: { // DeviceOperation
                DeviceOperation t = (DeviceOperation) target;
                // 检查是否有待发送的命令
                if (t.pendingCommand != null && t.callback != null) {
                    String address = t.device != null ? t.device.getAddress() : "unknown";
                    long readyTime = System.currentTimeMillis();
                    byte[] command = t.pendingCommand;
                    // pendingCommand is cleared before sending, so a repeated onReady on the same
                    // connection does not resend the command. onDisconnected and onError clear it
                    // as well.
                    t.pendingCommand = null;
                    // 启动超时机制（注意：不清除 callback，等待命令响应）
                    t.cancelTimeout();
                    t.timeoutTask = new OperationTimeoutRunnable(t, 4);
                    // The device has 8000 ms from ready to respond before the timeout task runs on
                    // the operation's handler.
                    t.handler.postDelayed(t.timeoutTask, 8000);
                    // 发送开锁命令
                    t.sendCommand(command);
                } else {
                    Log.w("DeviceOperator", "【开锁流程】服务发现完成，但无待发送命令或回调已清除");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        switch (mode) {
            case 0: { // DeviceOperation
                DeviceOperation t = (DeviceOperation) target;
                // Only the pending command and the device reference are dropped here. The callback
                // and any scheduled timeout task stay in place.
                t.pendingCommand = null;
                t.device = null;
                break;
            }
            case 1: { // MainActivity
                if (device != null && device.getAddress() != null) {
                    // 断开的是当前连接的设备时，清空referrerUrl
                    if (device.getAddress().equals(((MainActivity) target).referrerUrl)) {
                        ((MainActivity) target).referrerUrl = null;
                    }
                    String address = device.getAddress();
                    if (((MainActivity) target).devices != null && address != null) {
                        String addressUpper = address.toUpperCase();
                        for (com.telrirel.bledemo.model.BluetoothDevice d : ((MainActivity) target).devices) {
                            if (d != null && d.getAddress() != null &&
                                d.getAddress().toUpperCase().equals(addressUpper)) {
                                d.isShared();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        switch (mode) {
            case 0: { // DeviceOperation
                DeviceOperation t = (DeviceOperation) target;
                // The operation's handler schedules the delayed follow-up runnables after a result
                // has been delivered.
                Handler handler = t.handler;

                try {
                    // A null or zero-length payload counts as no response. The callback gets the
                    // error once, the timeout is cancelled, and the method returns without
                    // scheduling a follow-up runnable.
                    if (data == null || data.length == 0) {
                        long duration = System.currentTimeMillis() - t.startTime;
                        Log.e("DeviceOperator", "收到空数据响应: 总耗时=" + duration + "ms");
                        if (t.callback != null) {
                            // The callback is read, nulled, and only then invoked. Any later path
                            // in this class that checks callback finds null and reports nothing a
                            // second time.
                            DeviceOperation.OperationCallback cb = t.callback;
                            t.callback = null;
                            cb.onError("设备无响应，请稍后重试");
                        }
                        t.cancelTimeout();
                        return;
                    }

                    // The raw payload is decoded by LockCodec. Its success flag and message decide
                    // which callback method runs.
                    ParseResult parseResult = LockCodec.parseResponse(data);
                    long duration = System.currentTimeMillis() - t.startTime;
                    String macAddress = t.device != null ? t.device.getAddress() : "unknown";

                    boolean success = parseResult.success;
                    String message = (String) parseResult.message;

                    if (t.callback != null) {
                        DeviceOperation.OperationCallback cb = t.callback;
                        t.callback = null;
                        // Each outcome schedules its own follow-up 500 ms later with a distinct
                        // code: 0 after success, 1 after a device-reported failure, and 2 after an
                        // exception. A follow-up is scheduled only when a callback was still
                        // present.
                        if (success) {
                            cb.onSuccess(message);
                            // 500ms后执行后续清理
                            handler.postDelayed(new OperationTimeoutRunnable(t, 0), 500);
                        } else {
                            // The check is a case-insensitive substring test. For example, a
                            // message "Error: 03" contains ERROR after upper-casing and is
                            // replaced by the fixed wrong-password text before reaching onError.
                            if (message.toUpperCase().contains("ERROR")) {
                                message = "密码错误";
                            }
                            Log.w("DeviceOperator", "开锁失败: " + message + ", 总耗时=" + duration + "ms");
                            cb.onError(message);
                            // 500ms后执行后续清理
                            handler.postDelayed(new OperationTimeoutRunnable(t, 1), 500);
                        }
                    }

                    // The timeout is cancelled whether or not a callback was still present, so a
                    // late response also stops the timer.
                    t.cancelTimeout();

                } catch (Exception e) {
                    // Exceptions from parsing or the casts end up here. The caller sees only a
                    // generic retry message, and follow-up code 2 is always scheduled on this
                    // path.
                    Log.e("DeviceOperator", "处理设备响应异常", e);
                    if (t.callback != null) {
                        DeviceOperation.OperationCallback cb = t.callback;
                        t.callback = null;
                        cb.onError("操作失败，请稍后重试");
                    }
                    t.cancelTimeout();
                    handler.postDelayed(new OperationTimeoutRunnable(t, 2), 500);
                }
                break;
            }
            // In mode 1, raw logging runs in its own try so that a logging failure cannot block
            // the battery handling below.
            case 1: { // MainActivity
                try {
                    // 1) 记录原始数据
                    BleLogger.logRaw(data);
                } catch (Exception ignored) {}

                try {
                    // 2) 从通知数据中提取电量（当前连接设备）
                    String macForLog = ((MainActivity) target).referrerUrl;
                    if (macForLog != null) {
                        String macForLog2 = macForLog;
                    }
                    ParseResult parseResult = LockCodec.parseResponse(data);
                    // The decoded value is taken as a battery level. Only levels 1 to 5 are kept;
                    // an out-of-range decoded value becomes null and does not fall through to the
                    // single-byte fallback.
                    Integer notifyBattery = (Integer) parseResult.value;
                    // 验证电量范围（1-5档有效）
                    if (notifyBattery != null) {
                        if (notifyBattery < 1 || notifyBattery > 5) {
                            notifyBattery = null; // 无效档位
                        }
                        if (((MainActivity) target).referrerUrl != null) {
                            String macForLog2 = ((MainActivity) target).referrerUrl;
                        }
                    } else if (data != null && data.length == 1) {
                        int battery = data[0] & 0xFF;
                        // 检查是否是有效电量档位
                        if (battery >= 1 && battery <= 5) {
                            notifyBattery = battery;
                            if (((MainActivity) target).referrerUrl != null) {
                                String macForLog2 = ((MainActivity) target).referrerUrl;
                            }
                        } else {
                            if (((MainActivity) target).referrerUrl != null) {
                                String macForLog2 = ((MainActivity) target).referrerUrl;
                            }
                        }
                    } else {
                        notifyBattery = null;
                    }

                    // The battery is applied only while a current device is known. Caches are
                    // keyed by the upper-cased address, while setDeviceBattery receives the raw
                    // referrerUrl.
                    if (((MainActivity) target).referrerUrl != null) {
                        String mac = ((MainActivity) target).referrerUrl.toUpperCase();
                        if (notifyBattery != null && BatteryUtil.isValidLevel(notifyBattery)) {
                            // 从BatteryUtil获取统一的电量缓存
                            Integer cachedBattery = (Integer) BatteryUtil.getBatteryMap(((MainActivity) target).mainViewModel).get(mac);
                            // The new level is compared with the shared battery cache from
                            // BatteryUtil. Only a changed value updates the device and refreshes
                            // the UI.
                            boolean isSameBattery = (cachedBattery != null && cachedBattery.equals(notifyBattery));

                            if (isSameBattery) {
                                // 相同电量，但ViewModel没有电量记录时仍需上报
                                Integer viewModelBattery = ((MainActivity) target).lockStatusViewModel != null
                                        ? (Integer) ((MainActivity) target).lockStatusViewModel.uploadedBattery.get(mac) : null;
                                // With an unchanged level, a report is still sent while
                                // uploadedBattery has no entry for this address. For example,
                                // cache 4, notification 4 and nothing uploaded gives one report
                                // and no refresh.
                                if (viewModelBattery == null) {
                                    ((MainActivity) target).reportBattery(mac, notifyBattery);
                                }
                                // 相同电量，不刷新UI
                                String macForLog2 = ((MainActivity) target).referrerUrl;
                            } else {
                                // 不同电量，更新电量并刷新UI
                                ((MainActivity) target).setDeviceBattery(((MainActivity) target).referrerUrl, notifyBattery);
                                String macForLog2 = ((MainActivity) target).referrerUrl;
                                ((MainActivity) target).reportBattery(mac, notifyBattery);
                                ((MainActivity) target).refreshUi();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onError(String error) {
        switch (mode) {
            case 0: { // DeviceOperation
                DeviceOperation t = (DeviceOperation) target;
                // Mode 0 delivers the error text once, cancels the timeout, and clears the pending
                // command and device, so the next operation starts from empty state.
                if (t.callback != null) {
                    DeviceOperation.OperationCallback cb = t.callback;
                    t.callback = null;
                    cb.onError(error);
                }
                t.cancelTimeout();
                t.pendingCommand = null;
                t.device = null;
                break;
            }
            case 1: { // MainActivity
                // The error is published through the MQTT callback manager, tagged with the
                // current address or "unknown" when no device is connected. A null error is not
                // published.
                if (((MainActivity) target).mqttCallbackManager != null && error != null) {
                    String macForLog = ((MainActivity) target).referrerUrl != null ? ((MainActivity) target).referrerUrl : "unknown";
                    ((MainActivity) target).mqttCallbackManager.publish(macForLog, error);
                }
                if (error != null && !error.isEmpty()) {
                    ((MainActivity) target).runOnUiThread(() -> {
                    });
                }
                break;
            }
            // The scan screen shows the error text in parentheses after the sync-scan label.
            default: { // ScanActivity
                ((ScanActivity) target).runOnUiThread(() -> {
                    ((ScanActivity) target).btnSyncScan.setText(((ScanActivity) target).getString(R.string.sync_scan) + " (Error: " + error + ")");
                });
                break;
            }
        }
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        switch (mode) {
            // Operations in mode 0 ignore scan results.
            case 0: {
                break;
            }
            case 1: {
                if (device != null && device.getAddress() != null) {
                    String scannedMac = device.getAddress();
                    if (((MainActivity) target).devices != null) {
                        ((MainActivity) target).devices.size();
                    }

                    // Only addresses that match an entry in devices, ignoring case, go through the
                    // lock handling below. Other scanned devices are passed over.
                    boolean isLock = false;
                    if (((MainActivity) target).devices != null) {
                        Iterator deviceIterator = ((MainActivity) target).devices.iterator();

                        while (deviceIterator.hasNext()) {
                            com.telrirel.bledemo.model.BluetoothDevice d = (com.telrirel.bledemo.model.BluetoothDevice) deviceIterator.next();
                            if (d.getAddress() != null && d.getAddress().equalsIgnoreCase(scannedMac)) {
                                isLock = true;
                                break;
                            }
                        }
                    }

                    UnlockAllManager uiHelper = ((MainActivity) target).uiHelper;
                    if (!isLock) {
                        if (device.getAddress() != null) {
                            device.getAddress();
                        }
                    } else {
                        // lockMac is the upper-cased key used for lockMacs, the permission map,
                        // the battery map and the online status map.
                        String lockMac = device.getAddress() != null ? device.getAddress().toUpperCase() : null;
                        if (lockMac == null) {
                            Log.w("MainActivity", "onDeviceFound: lockMacUpper为null，跳过");
                        } else {
                            boolean hasBluetoothPermission = false;
                            ((MainActivity) target).lockMacs.size();
                            ((MainActivity) target).lockMacs.toString();
                            // A null permission means no permission data exists for this lock,
                            // which is handled separately from an explicit false.
                            Boolean permission = (Boolean) BatteryUtil.getBlePermissions(((MainActivity) target).mainViewModel).get(lockMac);
                            synchronized (((MainActivity) target).lockMacs) {
                                hasBluetoothPermission = ((MainActivity) target).lockMacs.contains(lockMac);
                            }

                            // A lock with permission true that is missing from lockMacs is added
                            // under the set's lock and treated as allowed from now on.
                            if (!hasBluetoothPermission && permission != null && permission) {
                                Log.w("MainActivity", "【关键修复】onDeviceFound: 门锁有蓝牙权限但不在locksAllowedForBleSync中，动态添加: lockMac=" + lockMac);
                                synchronized (((MainActivity) target).lockMacs) {
                                    if (!((MainActivity) target).lockMacs.contains(lockMac)) {
                                        ((MainActivity) target).lockMacs.add(lockMac);
                                    }
                                    hasBluetoothPermission = true;
                                }
                            }

                            if (!hasBluetoothPermission) {
                                Log.w("MainActivity", "⚠⚠⚠ onDeviceFound: 门锁不在locksAllowedForBleSync中: lockMac=" + lockMac);
                                Log.w("MainActivity", "⚠⚠⚠ onDeviceFound: locksAllowedForBleSync大小="
                                        + ((MainActivity) target).lockMacs.size() + ", 内容: "
                                        + ((MainActivity) target).lockMacs.toString());
                                Log.w("MainActivity", "⚠⚠⚠ onDeviceFound: lockBlePermissionMap中lockMac=" + lockMac
                                        + " 的权限=" + permission);
                                // When permission is unknown, an owned device found in devices is
                                // granted BLE permission in the device list manager. A snapshot is
                                // published and the lock is added to lockMacs. A shared device is
                                // left waiting for server data.
                                if (permission == null) {
                                    com.telrirel.bledemo.model.BluetoothDevice allowedDevice = null;
                                    Iterator allowedIterator = ((MainActivity) target).devices.iterator();

                                    while (allowedIterator.hasNext()) {
                                        com.telrirel.bledemo.model.BluetoothDevice d = (com.telrirel.bledemo.model.BluetoothDevice) allowedIterator.next();
                                        if (d != null && d.getAddress() != null && d.getAddress().toUpperCase().equals(lockMac)) {
                                            allowedDevice = d;
                                            break;
                                        }
                                    }

                                    SessionManager.getInstance();
                                    if (allowedDevice != null && !allowedDevice.isShared()) {
                                        DeviceRepositoryViewModel viewModel = ((MainActivity) target).mainViewModel;
                                        if (viewModel != null) {
                                            DeviceListManager deviceListManager = viewModel.deviceListManager;
                                            // lockMac is already upper-case, so the device entry
                                            // is keyed the same way as the other maps.
                                            deviceListManager.getOrCreateDevice(lockMac.toUpperCase()).setBlePermission(true);
                                            deviceListManager.publishSnapshot();
                                        }

                                        if (!((MainActivity) target).lockMacs.contains(lockMac)) {
                                            ((MainActivity) target).lockMacs.add(lockMac);
                                        }
                                        hasBluetoothPermission = true;
                                    } else if (allowedDevice != null && allowedDevice.isShared()) {
                                        Log.w("MainActivity", "⚠ 权限未知且设备是被分享的，等待服务器权限数据: " + lockMac);
                                    }
                                }

                                // contains is case-sensitive, so an entry that differs from
                                // lockMac only in letter case would not match. This loop logs such
                                // entries, for example a saved lower-case address against the
                                // scanned upper-case one.
                                Iterator savedIterator = ((MainActivity) target).lockMacs.iterator();

                                while (savedIterator.hasNext()) {
                                    String saved = (String) savedIterator.next();
                                    if (saved != null && saved.equalsIgnoreCase(lockMac) && !saved.equals(lockMac)) {
                                        Log.e("MainActivity", "❌❌❌ 发现大小写不一致: 扫描到的=" + lockMac
                                                + ", locksAllowedForBleSync中的=" + saved);
                                    }
                                }

                                if (permission != null && permission) {
                                    Log.e("MainActivity", "❌❌❌ 权限信息显示有蓝牙权限，但locksAllowedForBleSync中没有！ 这可能是填充locksAllowedForBleSync时的bug，现在动态添加");
                                    synchronized (((MainActivity) target).lockMacs) {
                                        if (!((MainActivity) target).lockMacs.contains(lockMac)) {
                                            ((MainActivity) target).lockMacs.add(lockMac);
                                            hasBluetoothPermission = true;
                                        }
                                    }
                                }
                            }

                            if (hasBluetoothPermission) {
                                Boolean currentStatus = (Boolean) ((MainActivity) target).getOnlineStatusMap().get(lockMac);
                                // A refresh is needed when the lock was not already marked online,
                                // meaning its status was null or false before the update below.
                                boolean needsRefreshUi = currentStatus == null || !currentStatus;
                                boolean batteryChanged = false;
                                // Scan-record battery handling: a new or changed level updates the
                                // device, the battery integration and the report. An unchanged
                                // level is reported only if nothing has been uploaded yet. A parse
                                // failure is logged and does not stop the lock from being marked
                                // online.
                                if (scanRecord != null) {
                                    try {
                                        Integer scanBattery = LockCodec.parseBattery(scanRecord);
                                        if (scanBattery != null && BatteryUtil.isValidLevel(scanBattery)) {
                                            Integer cachedScanBattery = (Integer) BatteryUtil.getBatteryMap(((MainActivity) target).mainViewModel).get(lockMac);
                                            if (cachedScanBattery == null || !cachedScanBattery.equals(scanBattery)) {
                                                batteryChanged = true;
                                                ((MainActivity) target).setDeviceBattery(device.getAddress(), scanBattery);
                                                if (((MainActivity) target).batteryManagerIntegration != null) {
                                                    ((MainActivity) target).batteryManagerIntegration.updateBatteryInfo(scanBattery, lockMac);
                                                }

                                                ((MainActivity) target).reportBattery(lockMac, scanBattery);
                                            } else {
                                                Integer viewModelBattery = ((MainActivity) target).lockStatusViewModel != null ? (Integer) ((MainActivity) target).lockStatusViewModel.uploadedBattery.get(lockMac) : null;
                                                if (viewModelBattery == null) {
                                                    ((MainActivity) target).reportBattery(lockMac, scanBattery);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w("MainActivity", "解析扫描电量失败: lockMac=" + lockMac, e);
                                    }
                                }
                                ((MainActivity) target).updateBleOnlineStatus(lockMac, true);

                                Boolean statusAfterUpdate = (Boolean) ((MainActivity) target).getOnlineStatusMap().get(lockMac);
                                // The upper-cased address is recorded here, and the check below
                                // compares upper-cased list addresses with contains(), so both
                                // sides use the same case.
                                if (((MainActivity) target).eventHandler != null && device.getAddress() != null) {
                                    ((MainActivity) target).eventHandler.connectedAddresses.add(lockMac);
                                }

                                // For example, if the lock was already online and the battery is
                                // unchanged, neither flag is set and the UI is not refreshed.
                                if (needsRefreshUi || batteryChanged) {
                                    ((MainActivity) target).refreshUi();
                                }

                                if (((MainActivity) target).eventHandler != null && ((MainActivity) target).eventHandler.scanning) {
                                    // 扫描中且所有门锁都已扫描到时停止扫描
                                    boolean allConnected = false;
                                    // allConnected becomes true only when devices exists, and it
                                    // turns false at the first device whose upper-cased address is
                                    // not in connectedAddresses. Entries with a null address are
                                    // skipped, and an empty devices list counts as all connected.
                                    if (((MainActivity) target).eventHandler.scanning && ((MainActivity) target).devices != null) {
                                        allConnected = true;
                                        Iterator connectedIterator = ((MainActivity) target).devices.iterator();

                                        while (connectedIterator.hasNext()) {
                                            com.telrirel.bledemo.model.BluetoothDevice d = (com.telrirel.bledemo.model.BluetoothDevice) connectedIterator.next();
                                            if (d.getAddress() != null && !((MainActivity) target).eventHandler.connectedAddresses.contains(d.getAddress().toUpperCase())) {
                                                allConnected = false;
                                                break;
                                            }
                                        }
                                    }

                                    // Once every listed lock has been seen, scanning stops and the
                                    // sync scan manager, if present, is flagged as pending.
                                    if (allConnected) {
                                        ((MainActivity) target).eventHandler.stopScan();
                                        SyncScanManager syncScanManager = ((MainActivity) target).syncScanManager;
                                        if (syncScanManager != null) {
                                            syncScanManager.pending = true;
                                        }
                                    }
                                }
                            } else {
                                // Without permission the online status and UI are left untouched.
                                // The scan-record battery is still stored and reported using the
                                // same changed or not-yet-uploaded rule.
                                Log.w("MainActivity", "⚠ 扫描到门锁但无蓝牙权限，不更新状态: lockMac=" + lockMac
                                        + ", locksAllowedForBleSync大小=" + ((MainActivity) target).lockMacs.size());
                                if (scanRecord != null) {
                                    try {
                                        Integer scanBattery = LockCodec.parseBattery(scanRecord);
                                        if (scanBattery != null && BatteryUtil.isValidLevel(scanBattery)) {
                                            Integer cachedScanBattery = (Integer) BatteryUtil.getBatteryMap(((MainActivity) target).mainViewModel).get(lockMac);
                                            if (cachedScanBattery == null || !cachedScanBattery.equals(scanBattery)) {
                                                ((MainActivity) target).setDeviceBattery(device.getAddress(), scanBattery);
                                                ((MainActivity) target).reportBattery(lockMac, scanBattery);
                                            } else {
                                                Integer viewModelBattery = ((MainActivity) target).lockStatusViewModel != null ? (Integer) ((MainActivity) target).lockStatusViewModel.uploadedBattery.get(lockMac) : null;
                                                if (viewModelBattery == null) {
                                                    ((MainActivity) target).reportBattery(lockMac, scanBattery);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w("MainActivity", "无BLE权限时上报电量失败: lockMac=" + lockMac, e);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.w("MainActivity", "【onDeviceFound监控】设备或地址为null，跳过");
                }
                break;
            }
            default:
                // The display name comes from the device, or is parsed from the scan record when
                // the device reports none. A parse exception leaves the name null, so the device
                // is skipped.
                if (device != null) {
                    String deviceName = device.getName();
                    if (deviceName == null && scanRecord != null) {
                        try {
                            deviceName = LockCodec.parseName(scanRecord);
                        } catch (Exception e) {
                        }
                    }

                    // Only devices whose name contains a fixed substring, compared
                    // case-insensitively, are collected.
                    if (deviceName != null && deviceName.toUpperCase().contains("YILA")) {
                        String deviceAddress = device.getAddress();
                        ScanActivity scan = (ScanActivity) target;
                        // Devices the BLE manager already holds are skipped. When bleManager is
                        // null, every matching device passes.
                        if (scan.bleManager == null || !scan.bleManager.hasDevice(deviceAddress)) {
                            // The RSSI is stored before deduplication, so repeat sightings refresh
                            // the signal strength used for sorting.
                            scan.rssiMap.put(deviceAddress, rssi);
                            if (scanRecord != null) {
                                // Unlike the main-screen path, the parsed battery level is not
                                // range-checked before it reaches the view model.
                                Integer scanBattery = LockCodec.parseBattery(scanRecord);
                                // The parsed scan battery is passed to updateBattery under the
                                // upper-cased address.
                                if (scanBattery != null && scan.viewModel != null) {
                                    String mac = deviceAddress != null ? deviceAddress.toUpperCase() : null;
                                    if (mac != null) {
                                        scan.viewModel.updateBattery(scanBattery, mac);
                                    }
                                }
                            }

                            // Deduplication compares exact addresses. The first sighting is
                            // appended, and repeats only refresh the RSSI and battery.
                            ArrayList<BluetoothDevice> deviceList = scan.scanResults;
                            boolean isDup = false;
                            Iterator deviceIterator = deviceList.iterator();

                            while (deviceIterator.hasNext()) {
                                BluetoothDevice d = (BluetoothDevice) deviceIterator.next();
                                if (d != null && deviceAddress.equals(d.getAddress())) {
                                    isDup = true;
                                    break;
                                }
                            }

                            if (!isDup) {
                                deviceList.add(device);
                            }
                            // While the screen is paused, the list and RSSI values are still
                            // updated, but sorting and the UI notification task are deferred until
                            // a later scan result arrives unpaused.
                            if (!scan.isPaused) {
                                Collections.sort(deviceList, new RssiComparator(this));
                                scan.runOnUiThread(new ConnectedNotifyTask(this, 0));
                            }
                        }
                    }
                }
                break;
        }
    }
}
