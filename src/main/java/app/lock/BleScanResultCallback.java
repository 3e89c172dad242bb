/*
 * Reacts to connection and data events for one lock address during an unlock run of its owning
 * UnlockAllManager. onConnected checks that the run is active and the address is still connecting.
 * For non-shared devices it marks the lock online and refreshes the main UI. It then cancels the
 * address's pending timeout in the owner's timeouts map and asks the connection to unlock.
 * onDataReceived logs each packet and, when a battery level from 1 to 5 can be read, stores and
 * reports it only if it differs from the last known value. Disconnect, scan, ready and error
 * events do nothing.
 */
package app.lock;

import app.bluetooth.BleDeviceListener;
import app.battery.BatteryUtil;
import app.ble.BleLogger;
import app.ble.LockCodec;
import app.lock.callback.DeviceOperation;
import app.lock.callback.ToastHelper;
import app.sync.ConnectStateMachine;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

/**
 * BLE 设备回调处理类。
 */
public final class BleScanResultCallback
        implements BleDeviceListener {

    /**
     * Shared state read from the owner: the running flag, connectingAddresses, the timeouts map,
     * the handler and activityView.
     */
    public final app.lock.UnlockAllManager owner;
    public final String address;
    public final BluetoothDevice device;
    public final DeviceOperation connection;

    /**
     * 构造函数
     * @param owner        所属的管理器实例
     * @param address      目标设备的蓝牙 MAC 地址
     * @param device       目标设备的配置模型对象
     * @param connection   底层 BLE 连接操作接口实现
     */
    public BleScanResultCallback(
            app.lock.UnlockAllManager owner, 
            String address, 
            BluetoothDevice device, 
            DeviceOperation connection) {
        this.owner = owner;
        this.address = address;
        this.device = device;
        this.connection = connection;
    }

    /**
     * 设备已连接回调
     * @param bleDevice 已连接的系统蓝牙设备
     */
    @Override
    public void onConnected(android.bluetooth.BluetoothDevice bleDevice) {
        // Events that arrive after the run has stopped are dropped, so no late unlock starts.
        if (!owner.running) {
            return;
        }

        // When the system passes no device, the expected address is used instead, so the address
        // match below passes.
        String connectedAddress = null;
        if (bleDevice != null) {
            connectedAddress = bleDevice.getAddress();
        } else {
            connectedAddress = address;
        }

        // Only addresses still in the owner's connecting set are handled. Once the address has
        // been removed from that set, this callback does nothing.
        if (!owner.connectingAddresses.contains(address)) {
            return;
        }

        // A connection reported for a different MAC is ignored. The comparison uses equals, so it
        // is case-sensitive.
        if (connectedAddress != null) {
            if (!address.equals(connectedAddress)) {
                return;
            }
        }

        // Online marking and UI refresh apply only to non-shared devices, and only while the main
        // screen's view is attached.
        if (!device.isShared() && owner.activityView != null) {
            try {
                String normAddr = (address != null) ? address.toUpperCase() : null;
                if (normAddr != null) {
                    // Membership is checked with the address upper-cased, while holding the set's
                    // own monitor, so code that synchronizes on lockMacs cannot change it during
                    // the check.
                    synchronized (owner.activityView.activity.lockMacs) {
                        if (owner.activityView.activity.lockMacs.contains(normAddr)) {
                            MainActivity.updateBleOnlineStatus(owner.activityView.activity, normAddr, true);
                        }
                    }
                }
                ToastHelper view = owner.activityView;
                int index = MainActivity.DEFAULT_INDEX;
                // Any exception from the status update or the refresh is swallowed, so the timeout
                // cancel and the unlock below still run.
                view.activity.refreshUi();
            } catch (Exception e) {
                // NOTE: UI 刷新异常静默忽略
            }
        }

        // The pending timeout for this address is removed from the map and from the handler, so it
        // cannot fire after a successful connection.
        Runnable scanTimeoutTask = (Runnable) owner.timeouts.remove(address);
        if (scanTimeoutTask != null) {
            owner.handler.removeCallbacks(scanTimeoutTask);
        }

        // Unlock starts only after all the checks above. The state machine gets the owner and the
        // address, so its outcome is tied to this run and this lock.
        connection.unlock(device, new ConnectStateMachine(owner, 4, address));
    }

    /**
     * 设备数据接收回调
     * @param raw 设备上报的原始 BLE 数据包
     */
    @Override
    public void onDataReceived(byte[] raw) {
        try {
            // Logging has its own try block, so a logging failure never stops battery parsing.
            BleLogger.logRaw(raw);
        } catch (Exception e) {
           // NOTE: 日志记录失败静默忽略
        }

        try {
            Integer batteryVal = null;
            // The decoded value is cast to Integer at once. A null parse result or a non-Integer
            // value throws, and the outer catch then skips the whole update.
            Integer standardBat = (Integer) LockCodec.parseResponse(raw).value;

            // A decoded value counts only from 1 to 5. If it is out of range, the raw fallback is
            // not tried. If it is null, a single raw byte from 1 to 5 is used: {0x03} gives 3,
            // while {0x08} or a two-byte packet gives nothing.
            if (standardBat != null && standardBat instanceof Integer) {
                int val = (int) standardBat;
                if (val >= 1 && val <= 5) {
                    batteryVal = val;
                }
            } else if (raw != null) {
                if (raw.length == 1) {
                    int b = raw[0] & 0xFF;
                    if (b >= 1 && b <= 5) {
                        batteryVal = b;
                    }
                }
            }

            if (batteryVal != null) {
                boolean valid = BatteryUtil.isValidLevel(batteryVal);
                if (valid) {
                    String normAddr = address.toUpperCase();
                    if (owner.activityView != null) {
                        // The last level is looked up by the upper-case address. If the new level
                        // is 3 and the last was 3, nothing happens; a new level of 2 triggers set,
                        // report and refresh.
                        Integer last = (Integer) BatteryUtil.getBatteryMap(owner.activityView.activity.mainViewModel).get(normAddr);
                        if (last == null || !last.equals(batteryVal)) {
                            // setDeviceBattery gets the address as given, while reportBattery gets
                            // the upper-cased form.
                            MainActivity.setDeviceBattery(owner.activityView.activity, address, batteryVal);
                            MainActivity.reportBattery(owner.activityView.activity, normAddr, batteryVal);
                            owner.activityView.activity.refreshUi();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // NOTE: 电池电量解析或上报失败静默忽略
        }
    }

    /**
     * 设备已断开连接回调（本类不处理）
     * @param bleDevice 已断开的系统蓝牙设备
     */
    @Override
    public void onDisconnected(android.bluetooth.BluetoothDevice bleDevice) {
    }

    /**
     * 扫描结果回调（本类不处理）
     */
    @Override
    public void onScanResult(android.bluetooth.BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
    }

    /**
     * BLE 协议就绪回调（本类不处理）
     */
    @Override
    public void onReady() {
    }

    @Override
    public void onError(String msg) {
    }
}
