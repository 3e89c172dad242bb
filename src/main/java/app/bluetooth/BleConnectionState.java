/*
 * Keeps one Bluetooth LE client's state in public fields: the adapter, the scanner, the current
 * GATT handle, the device, and its write and notify characteristics. Scanning runs through
 * startScan and stopScan, which share the scanning flag and a main-looper handler holding the
 * delayed task posted after each start. connect opens a GATT client whose results go to
 * gattCallback, and writeData refuses to send until ready is true. Failures are logged and
 * reported to every registered listener through onError rather than thrown.
 */
package app.bluetooth;

import app.dispatch.ActionDispatcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BleConnectionState {

    public final Context appContext;
    public BluetoothAdapter adapter;
    public BluetoothLeScanner leScanner;
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Must be true before writeData will send; release resets it to false.
     */
    public boolean ready = false;
    public int pendingWrites = 0;
    public boolean paused = false;
    public int state = 0;
    /**
     * When true, connect stops any running scan before opening the GATT client.
     */
    public boolean stopScanBeforeConnect = true;
    /**
     * Set while a scan started here has not been stopped; startScan and stopScan read it to decide
     * whether to call the scanner's stopScan.
     */
    public boolean scanning = false;

    /**
     * Bound to the main looper and shared by startScan and stopScan; both clear every pending
     * message on it, so anything else posted here is dropped too.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScanResultCallback scanCallback;
    public final GattEventCallback gattCallback;
    /**
     * Copy-on-write so a listener can add or remove listeners during an onError loop without a
     * ConcurrentModificationException; each loop walks a snapshot.
     */
    public final CopyOnWriteArrayList<BleDeviceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * initBluetooth runs before the callbacks are built, so adapter and leScanner may already be
     * null if the service or adapter is missing; both callbacks receive this before construction
     * finishes.
     */
    public BleConnectionState(Context context) {
        this.appContext = context.getApplicationContext();
        initBluetooth();
        this.scanCallback = new ScanResultCallback(0, this);
        this.gattCallback = new GattEventCallback(this);
    }

    public final void addListener(BleDeviceListener listener) {
        // Null and duplicates are ignored, so each listener is notified at most once per event.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Checks run in order: a null or empty address, then a missing adapter, each reported to every
     * listener. Any other exception is caught and reported as a connect failure.
     */
    public final void connect(com.telrirel.bledemo.model.BluetoothDevice dev) {
        if (dev == null || dev.getAddress() == null || dev.getAddress().isEmpty()) {
            Iterator<BleDeviceListener> it = this.listeners.iterator();

            while(it.hasNext()) {
                BleDeviceListener l = it.next();
                l.onError("设备为空或地址无效");
            }

        } else if (this.adapter == null) {
            Iterator<BleDeviceListener> it = this.listeners.iterator();

            while(it.hasNext()) {
                BleDeviceListener l = it.next();
                l.onError("蓝牙适配器不可用");
            }

        } else {
            try {
                // Same address as the held device: no new GATT client is opened.
                if (this.device != null && dev.getAddress().equals(this.device.getAddress())) {
                    dev.getAddress();
                    return;
                }

                if (this.stopScanBeforeConnect) {
                    this.stopScan();
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // catch below reports it to listeners.
                BluetoothDevice btDevice = this.adapter.getRemoteDevice(dev.getAddress());
                if (btDevice == null) {
                    Iterator<BleDeviceListener> it = this.listeners.iterator();

                    while(it.hasNext()) {
                        BleDeviceListener l = it.next();
                        l.onError("无法获取系统设备对象");
                    }

                    return;
                }

                btDevice.getAddress();
                // autoConnect is false. Connection results arrive on gattCallback, and any
                // previous gatt is closed before the returned handle replaces it.
                if (this.gatt != null) {
                    this.gatt.close();
                    this.gatt = null;
                }
                this.gatt = btDevice.connectGatt(this.appContext, false, this.gattCallback);
                btDevice.getAddress();
            } catch (Exception e) {
                Log.e("BluetoothManager", "连接设备失败", e);
                Iterator<BleDeviceListener> it = this.listeners.iterator();

                while(it.hasNext()) {
                    BleDeviceListener l = it.next();
                    l.onError("连接设备失败: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Only asks the stack to disconnect; gatt stays set and open, so the disconnect callback can
     * still arrive and clear device.
     */
    public final void disconnect() {
        if (this.gatt != null) {
            try {
                this.gatt.disconnect();
            } catch (Exception e) {
                Log.e("BluetoothManager", "断开连接失败", e);
            }
        }

    }

    /**
     *
     * 初始化蓝牙
     */
    public final void initBluetooth() {
        // Leaves adapter and leScanner null when the service or adapter is missing;
        // getBluetoothLeScanner also returns null while Bluetooth is off, a case startScan
        // retries.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                this.adapter = bluetoothManager.getAdapter();
                if (this.adapter != null) {
                    this.leScanner = this.adapter.getBluetoothLeScanner();
                }
            }
        } catch (Exception e) {
            Log.e("BluetoothManager", "Failed to initialize Bluetooth", e);
        }
    }

    public final boolean isEnabled() {
        // A null adapter counts as disabled.
        boolean ok = this.adapter != null && this.adapter.isEnabled();
        if (!ok) {
            String statusStr = this.adapter != null ? String.valueOf(this.adapter.isEnabled()) : "N/A";
        }

        return ok;
    }

    /**
     * True between the GATT callback's STATE_CONNECTED and STATE_DISCONNECTED, which set and clear
     * device.
     */
    public final boolean isConnected() {
        return this.gatt != null && this.device != null;
    }

    /**
     * Closes the GATT client at once, without waiting for the disconnect callback. Listeners stay
     * registered.
     */
    public final void release() {
        // close right after disconnect unregisters the callback, so the disconnect event may never
        // arrive; the fields below are therefore reset here directly.
        if (this.gatt != null) {
            try {
                this.gatt.disconnect();
                this.gatt.close();
            } catch (Exception e) {
                Log.e("BluetoothManager", "关闭Gatt失败", e);
            }
            this.gatt = null;
        }
        this.device = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.ready = false;
        this.pendingWrites = 0;
    }

    /**
     * Null is ignored; removing an absent listener has no effect.
     */
    public final void removeListener(BleDeviceListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Restarts scanning from a clean state: stops any scan started here, drops pending handler
     * tasks, refreshes the scanner, then starts an unfiltered scan and posts a task 6000 ms later.
     * A failure after the enabled check leaves scanning false.
     */
    public final void startScan() {
        Handler h = this.handler;

        if ( !this.isEnabled()) {
            Log.e("BluetoothManager", "蓝牙未开启");
            Iterator<BleDeviceListener> it = this.listeners.iterator();

            while(it.hasNext()) {
                BleDeviceListener l = it.next();
                l.onError("蓝牙未开启，请打开蓝牙后重试");
            }

            return;
        }
        else{

            // Stop first so the same callback is not started again while the platform still has it
            // registered.
            if (this.scanning) {
                try {
                    if (this.leScanner != null && this.scanCallback != null) {
                        this.leScanner.stopScan(this.scanCallback);
                    }
                } catch (Exception e) {
                    Log.e("BluetoothManager", "Stop old scan failed", e);
                }

                this.scanning = false;
            }

            try {
                // A null token removes every pending runnable and message, including the task
                // posted by the previous start.
                h.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Log.e("BluetoothManager", "清理handler回调失败", e);
            }

            if (this.adapter != null) {
                try {
                    // Ask the adapter again because a scanner fetched while Bluetooth was off is
                    // null; if it is still null, initBluetooth rebuilds adapter and scanner once.
                    BluetoothLeScanner currentScanner = this.adapter.getBluetoothLeScanner();
                    if (currentScanner != null) {
                        this.leScanner = currentScanner;
                    } else {
                        Log.w("BluetoothManager", "蓝牙扫描器为null，尝试重新初始化");
                        this.initBluetooth();
                        if (this.adapter != null) {
                            this.leScanner = this.adapter.getBluetoothLeScanner();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BluetoothManager", "Get Bluetooth scanner error", e);
                }
            }

            if (this.leScanner == null) {
                Log.e("BluetoothManager", "Bluetooth scanner is null, cannot start scan");
                Iterator<BleDeviceListener> it = this.listeners.iterator();

                while(it.hasNext()) {
                    BleDeviceListener l = it.next();
                    l.onError("蓝牙扫描器不可用");
                }

                return;
            }

            if (this.scanCallback == null) {
                Log.e("BluetoothManager", "Scan callback is null, cannot start scan");
                Iterator<BleDeviceListener> it = this.listeners.iterator();

                while(it.hasNext()) {
                    BleDeviceListener l = it.next();
                    l.onError("扫描回调不可用");
                }

                return;
            }

            // Set before the start call; the catch below resets it if starting throws.
            this.scanning = true;

            try {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(2);

                // Each optional setting sits in its own try, so one rejected setter does not stop
                // the settings from being built.
                try {
                    builder.setCallbackType(1);
                    builder.setMatchMode(1);
                    builder.setNumOfMatches(1);
                } catch (Exception e) {
                    Log.w("BluetoothManager", "Configure aggressive match mode error", e);
                }

                try {
                    builder.setReportDelay(0L);
                } catch (Exception e) {
                    // 忽略
                }

                ScanSettings settings = builder.build();
                // A null filter list means every advertisement is reported to scanCallback.
                this.leScanner.startScan(null, settings, this.scanCallback);
                // Posted only after startScan returns, so a start that throws leaves no delayed
                // task behind.
                h.postDelayed(new ActionDispatcher(6, this), 6000L);
            } catch (Exception e) {
                Log.e("BluetoothManager", "启动扫描失败", e);
                this.scanning = false;
                Iterator<BleDeviceListener> it = this.listeners.iterator();

                while(it.hasNext()) {
                    BleDeviceListener l = it.next();
                    l.onError("启动扫描失败: " + e.getMessage());
                }
            }

        }
    }

    /**
     * No-op unless scanning is set.
     */
    public final void stopScan() {
        Handler h = this.handler;
        if (this.scanning) {
            try {
                if (this.leScanner != null && this.scanCallback != null) {
                    this.leScanner.stopScan(this.scanCallback);
                } else {
                    Log.w("BluetoothManager", "Scanner or callback is null; cannot stop scan");
                }
            } catch (Exception e) {
                Log.e("BluetoothManager", "停止扫描失败", e);
            } finally {
                // Runs even if the platform call throws, so the flag and the pending delayed task
                // are cleared together.
                this.scanning = false;

                try {
                    h.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    // 忽略清理失败
                }

            }

        }
    }

    /**
     * Returns true only when the write was handed to the stack. A missing gatt or characteristic,
     * ready still false, empty or null data, or an exception all give false.
     */
    public final boolean writeData(byte[] data) {
        // Address used only in log lines; "unknown" when no device is held.
        String deviceAddr = this.device != null ? this.device.getAddress() : "unknown";
        if (this.gatt != null && this.writeCharacteristic != null) {
            if (!this.ready) {
                Log.e("BluetoothManager", "【命令发送】写特征前未就绪（等待描述符写入完成）: device=" + deviceAddr);
                return false;
            } else if (data != null && data.length != 0) {
                try {
                    int result;
                    // API 33 and above go through the helper, where a zero status counts as
                    // success; older levels set write type and value on the shared characteristic
                    // object and return the stack's boolean.
                    if (Build.VERSION.SDK_INT >= 33) {
                        result = GattWriteHelper.writeCharacteristicNoResponse(this.gatt, this.writeCharacteristic, data);
                        return result == 0;
                    } else {
                        this.writeCharacteristic.setWriteType(1);
                        this.writeCharacteristic.setValue(data);
                        return this.gatt.writeCharacteristic(this.writeCharacteristic);
                    }
                } catch (Exception e) {
                    Log.e("BluetoothManager", "【命令发送】写入特征异常: device=" + deviceAddr, e);
                    return false;
                }
            } else {
                Log.e("BluetoothManager", "【命令发送】写入数据为空: device=" + deviceAddr);
                return false;
            }
        } else {
            Log.e("BluetoothManager", "【命令发送】蓝牙GATT或写特征为空: device=" + deviceAddr);
            return false;
        }
    }
}
