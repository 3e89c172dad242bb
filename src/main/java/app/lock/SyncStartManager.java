/*
 * Starts a lock sync from injected dependencies: it rebuilds the set of MACs allowed for BLE sync
 * from checked permissions plus shared devices, starts a sync scan through the main activity
 * unless one is running, and runs a direct probe on page entry or forced refresh. Callers assign
 * the fields and then call updateDependencyReady. A startSync issued before scanManager, devices
 * and syncCallback are all set is stored and replayed once when readiness first turns true.
 */
package app.lock;

import android.util.Log;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import app.device2.LockStatusViewModel;
import app.battery.BatteryUtil;
import app.lock.callback.BooleanObserver;
import app.util.DirectDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 【核心管理器接口】同步启动管理器
 * 统一管理所有同步启动场景，内部处理依赖检查和请求挂起
 */
public final class SyncStartManager {

    /**
     * 【核心依赖】蓝牙扫描管理器
     * 用于依赖就绪检查
     */
    public BleScanner scanManager;

    /**
     * 【核心依赖】设备列表（共享引用）
     * 用于构建白名单
     */
    public ArrayList devices;

    /**
     * 【核心依赖】直连探测助手
     * 直连探测前清除其 pending 集合
     */
    public LockStatusViewModel probeHelper;

    /**
     * 【核心依赖】网关探测管理器
     * 用于启动直连探测
     */
    public DirectDetector gatewayProbeManager;

    /**
     * 【核心依赖】蓝牙扫描允许的门锁集合
     * 用于过滤蓝牙扫描时可发现的门锁
     */
    public HashSet locksAllowedForBleSync;

    /**
     * 【核心依赖】回调接口
     * 用于获取主界面及其扫描管理器
     */
    public BooleanObserver syncCallback;

    /**
     * 依赖是否已初始化完成
     * 只有当 scanManager、devices、syncCallback 都不为null时才能执行实际操作
     */
    public boolean dependenciesReady = false;

    /**
     * 是否有待处理的同步启动请求
     * 当依赖未初始化时设为true，依赖注入后自动执行
     */
    public boolean pendingStart = false;

    /**
     * 待处理请求的UI启动标志
     * 用于在依赖初始化后自动执行待处理的同步启动请求
     */
    public boolean pendingIsOnCreate = false;

    /**
     * 待处理请求的强制探测标志
     * 用于在依赖初始化后自动执行待处理的同步启动请求
     */
    public boolean pendingForceProbe = false;

    /**
     * 启动同步流程接口方法
     * 【注意】如果依赖未初始化，请求会被挂起，待依赖就绪后自动执行
     *
     * @param isOnCreate 是否是UI启动（true=进入同步页面，false=下拉刷新）
     * @param forceProbe 是否强制执行一次直连探测（用于按需刷新场景）
     */
    public void startSync(boolean isOnCreate, boolean forceProbe) {
        // 使用共享引用，避免拷贝
        int deviceCount = this.devices != null ? this.devices.size() : 0;
        int allowedCount = this.locksAllowedForBleSync != null ? this.locksAllowedForBleSync.size() : 0;
        // 使用字段
        boolean hasCallback = this.syncCallback != null;

        // 检查所有依赖是否已就绪
        if (!this.dependenciesReady) {
            Log.w("SyncStartManager", "【同步启动】依赖未就绪，请求已挂起，等待依赖就绪后自动执行: isOnCreate=" + isOnCreate);
            // 标记有待处理的请求，并保存标志参数
            this.pendingStart = true;
            // Only the latest deferred request survives; an earlier call's flags are overwritten,
            // not queued.
            this.pendingIsOnCreate = isOnCreate;
            this.pendingForceProbe = forceProbe;
            return;
        }

        // 重建蓝牙同步白名单
        if (this.syncCallback == null || this.locksAllowedForBleSync == null) {
            Log.e("SyncStartManager", "SyncStartCallback或locksAllowedForBleSync未设置，无法更新蓝牙同步列表");
        } else {
            // 4.1 从勾选状态表中提取已勾选的MAC
            Map boundDeviceMacs = BatteryUtil.getBlePermissions(this.syncCallback.activity.mainViewModel);
            // Only permissions whose value is true are kept, with keys taken as they are; shared
            // devices from the list are then added with upper-cased MACs, so the set ends up
            // holding checked MACs plus shared ones.
            Set realMacs = new HashSet();

            Iterator boundDeviceMac = boundDeviceMacs.entrySet().iterator();

            while(boundDeviceMac.hasNext()) {
                Map.Entry entry = (Map.Entry)boundDeviceMac.next();
                String deviceMac = (String)entry.getKey();
                Boolean isChecked = (Boolean)entry.getValue();
                if (isChecked) {
                    realMacs.add(deviceMac);
                }
            }

            // 4.2 收集所有分享设备的MAC地址（直接使用 devices 列表）
            if (this.devices != null) {
                Iterator iterator = devices.iterator();
                while (iterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice) iterator.next();
                    if (device != null && device.isShared()) {
                        String mac = device.getAddress();
                        if (mac != null) {
                            String macUpper = mac.toUpperCase();
                            if (!realMacs.contains(macUpper)) {
                                realMacs.add(macUpper);
                            }
                        }
                    }
                }
            }

            // Clear and refill happen under the set's own lock, so other code that locks the same
            // set does not see it half rebuilt.
            synchronized (this.locksAllowedForBleSync) {
                this.locksAllowedForBleSync.clear();
                this.locksAllowedForBleSync.addAll(realMacs);
            }
        }

        if (this.syncCallback == null) {
            Log.e("SyncStartManager", "SyncStartCallback未设置，无法启动蓝牙扫描");
        } else if (this.scanManager == null) {
            Log.e("SyncStartManager", "ScanManager未设置，无法启动蓝牙扫描");
        } else if (this.devices == null) {
            Log.e("SyncStartManager", "设备列表为null，无法启动蓝牙扫描");
        } else {
            HashSet lockList = this.locksAllowedForBleSync;
            // A scan starts only when the whitelist and the device list both have entries;
            // otherwise this branch has no visible effect.
            if (lockList != null
                    && !lockList.isEmpty()
                    && this.devices.size() > 0) {

                this.locksAllowedForBleSync.size();
                // 检查是否已经在扫描中（避免重复扫描）
                MainActivity mainActivity = this.syncCallback.activity;
                BleScanner blescan = mainActivity.eventHandler;
                // Running state comes from the main activity's eventHandler, not from scanManager,
                // which is only null-checked above; a scan already running is left as it is rather
                // than restarted.
                if (blescan == null || !blescan.scanning) {
                    // 使用 SyncScanManager 启动同步扫描
                    SyncScanManager syncScanManager = mainActivity.syncScanManager;
                    if (syncScanManager != null) {
                        syncScanManager.startSyncScan();
                    } else {
                        Log.e("MainActivity", "SyncScanManager未初始化，无法启动同步扫描");
                    }

                }
            } else {
                // 白名单为空或无设备时不启动扫描
                String reason = lockList == null
                        ? "null"
                        : Integer.valueOf(locksAllowedForBleSync.size()).toString();
                this.devices.size();
            }
        }

        // 对于UI加载或手动刷新需要执行直连探测
        if (isOnCreate || forceProbe) {
            // Only page entry or a forced refresh reaches here, so a plain pull-to-refresh skips
            // probing; gatewayProbeManager and probeHelper are not part of the readiness check.
            if (this.gatewayProbeManager != null) {
                // 启动直连探测前，先清除 pending sets
                if (this.probeHelper != null) {
                    // Pending sets are cleared before the probe so none carry over into it; a
                    // missing probeHelper skips only this step.
                    this.probeHelper.clearPendingSets();
                }
                this.gatewayProbeManager.runProbe(isOnCreate, null, null);
            } else {
                Log.w("SyncStartManager", "【同步启动】GatewayProbeManager未初始化，跳过直连探测");
            }
        }
    }

    /**
     * 检查所有依赖是否已就绪，并更新 dependenciesReady 标志
     * 当依赖就绪时，会自动执行待处理的请求
     */
    public void updateDependencyReady() {
        // 保存旧状态，用于检测从未就绪变为已就绪的变化
        boolean wasReady = this.dependenciesReady;

        // 检查所有必要的依赖是否都不为null
        this.dependenciesReady = this.scanManager != null
                && this.devices != null
                && this.syncCallback != null;

        // 检测依赖从未就绪变为已就绪，且有待处理的请求
        if (this.dependenciesReady && !wasReady && this.pendingStart) {
            // 自动执行待处理的同步启动请求
            // 【参数传递】传递待处理请求中保存的标志参数
            startSync(this.pendingIsOnCreate, this.pendingForceProbe);
            // Readiness is already true when the replay runs, so startSync executes fully instead
            // of deferring again; the flag is cleared afterwards, and a later false-to-true change
            // with no new request replays nothing.
            this.pendingStart = false;
        }
    }
}
