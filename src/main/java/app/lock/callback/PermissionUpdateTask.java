/*
 * Reacts to updated permission data for MainActivity in one of two ways chosen by taskType. Type 0
 * compares the current remote and BLE permission maps with the previous ones held in
 * SyncResultMaps. It refreshes the online status of each device whose permission newly became
 * TRUE. Any other type rebuilds the shared lock MAC list, either through the sync client or by a
 * local fallback. It may then start a sync, and always refreshes the UI.
 */
package app.lock.callback;

import app.lock.MainViewUpdater;
import app.lock.BleScanner;
import app.device2.SyncResultMaps;
import app.battery.BatteryUtil;

import android.util.Log;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import session.SessionManager;

/**
 * 权限数据更新后的任务：
 *  任务 0：对新获得远程/蓝牙权限的设备刷新在线状态
 *  其他：重新填充共享锁列表，并在条件满足时触发同步
 */
public final class PermissionUpdateTask implements Runnable {
    public final int taskType;
    public final MainViewUpdater context;
    /**
     * Supplies the previous permission maps for type 0 and the BLE permission map used by the
     * fallback fill.
     */
    public final SyncResultMaps cache;

    public PermissionUpdateTask(MainViewUpdater owner, SyncResultMaps cache, int taskType) {
        this.taskType = taskType;
        this.context = owner;
        this.cache = cache;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                MainActivity target = context.activity;
                Map remote = BatteryUtil.getRemotePermissions(target.mainViewModel);
                Map shared = BatteryUtil.getBlePermissions(target.mainViewModel);
                SyncResultMaps cache = this.cache;
                // The previous remote map comes from cache.remoteAllowed and the previous BLE map from
                // cache.permissions. Only a change from not-true to true triggers a status
                // refresh.
                HashMap prevRemote = cache.remoteAllowed;
                HashMap prevShared = cache.permissions;
                ArrayList devices = target.devices;
                if (devices != null) {
                    for (BluetoothDevice d : (ArrayList<BluetoothDevice>)devices) {
                        if (d != null && d.getAddress() != null) {
                            // The maps are looked up by upper-case MAC, so device addresses are
                            // normalised first.
                            String addr = d.getAddress().toUpperCase();
                            Object curR = remote.get(addr);
                            Object preR = prevRemote != null ? prevRemote.get(addr) : null;
                            if (Boolean.TRUE.equals(curR) && !Boolean.TRUE.equals(preR)) {
                                MainActivity.updateRemoteOnlineStatus(target, addr, false);
                            }
                            Object curB = shared.get(addr);
                            Object preB = prevShared != null ? prevShared.get(addr) : null;
                            if (Boolean.TRUE.equals(curB) && !Boolean.TRUE.equals(preB)) {
                                MainActivity.updateBleOnlineStatus(target, addr, false);
                            }
                        }
                    }
                }
                return;
            }
            default: {
                MainViewUpdater ctx = context;
                SyncResultMaps cache = this.cache;
                        MainActivity a = ctx.activity;
                        if (a.syncScanManager != null && a.syncScanManager.syncClient != null && a.devices != null) {
                    a.syncScanManager.syncClient.updateSharedPermissions(a.devices, (String) SessionManager.getInstance().userId);
                } else { Log.w(MainActivity.class.getSimpleName(), "【权限更新】LockStatusSyncManager未初始化，使用降级填充逻辑");
                    synchronized (a.lockMacs) {
                        a.lockMacs.clear();
                        if (cache.permissions != null && !cache.permissions.isEmpty()) {
                            for (java.util.Map.Entry entry : cache.permissions.entrySet()) {
                                // Only entries whose value is TRUE are added, with the key as
                                // stored in the map.
                                if ((Boolean) entry.getValue()) {
                                    String mac = (String) entry.getKey();
                                    a.lockMacs.add(mac);
                                }
                            }
                        }
                        if (a.devices != null) {
                            // Shared devices are added by upper-case MAC unless already present,
                            // so a MAC allowed in both sources appears once when the cases match.
                            for (BluetoothDevice d : a.devices) {
                                if (d != null && d.isShared() && d.getAddress() != null) {
                                    String mac = d.getAddress().toUpperCase();
                                    if (!a.lockMacs.contains(mac)) { a.lockMacs.add(mac); }
                                }
                            }
                        }
                    }
                }
                boolean hasMacs;
                // Emptiness is read under the same lock used to fill the list.
                synchronized (a.lockMacs) { hasMacs = !a.lockMacs.isEmpty(); }
                if (hasMacs && a.devices != null && !a.devices.isEmpty()) {
                    BleScanner ble = a.eventHandler;
                    // A sync starts only if the scanner exists, is not scanning and no sync is
                    // running. refreshUi below runs in every case.
                    if (ble != null && !ble.scanning && !a.isSyncing()) { a.triggerSync("权限信息更新后触发"); }
                }
                a.refreshUi();
            }
        }
    }
}
