/*
 * Runs small main-thread jobs whose owner and record types depend on taskType, and each job casts
 * them to match. Type 0 merges an incoming device list into MainActivity.devices by upper-case
 * MAC. It updates changed names, appends unknown devices, and republishes the list only when
 * something changed. Type 1 queues a connected lock for sync and starts a scan with a delayed
 * stop. The other types show toasts for a Bluetooth error, a diagnostic recommendation or a
 * ScanActivity message.
 */
package app.lock.callback;

import app.ble.tasks.BleBroadcastReceiver;
import app.crash.DiagnosticReport;
import app.lock.BleScanner;
import app.lock.MainViewUpdater;
import app.battery.BatteryUtil;

import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 在主线程执行的界面任务，按taskType区分：
 * - 0：合并设备列表并刷新界面
 * - 1：设备连接后加入待同步锁列表并开始扫描
 * - 2：蓝牙错误提示
 * - 3：诊断建议提示
 * - 其他：ScanActivity提示
 */
public final class UiTaskRunner implements Runnable {
    public final int taskType;
    /**
     * Cast per task: MainViewUpdater for 0, BleBroadcastReceiver for 1, BleCallbackRouter for 2
     * and default, and GatewayStatusQuery for 3. A mismatch throws ClassCastException.
     */
    public final Object owner;
    /**
     * Task data: a device List for 0, an address String for 1, an error or message String for 2
     * and default, and a DiagnosticReport for 3.
     */
    public final Object record;

    /**
     * 构造界面任务
     *
     * @param owner 任务所属对象
     * @param taskType 任务类型，用于区分不同的任务
     * @param context 任务数据
     */
    public UiTaskRunner(
            Object owner,
            int taskType,
            Object context
    ) {
        this.taskType = taskType;
        this.owner = owner;
        this.record = context;
    }

    /**
     * 执行任务
     *
     * 根据taskType执行不同的任务逻辑
     */
    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                MainViewUpdater owner = (MainViewUpdater) this.owner;
                List devices = (List) record;
                // Incoming names are keyed by upper-case MAC, and a null name is stored as an
                // empty string.
                HashMap nameByMac = new HashMap();
                HashSet incomingMacs = new HashSet();
                Iterator incomingIterator = devices.iterator();
                while (incomingIterator.hasNext()) {
                    BluetoothDevice d = (BluetoothDevice) incomingIterator.next();
                    if (d != null && d.getAddress() != null) {
                        String mac = d.getAddress().toUpperCase();
                        incomingMacs.add(mac);
                        nameByMac.put(mac, d.getName() != null ? d.getName() : "");
                    }
                }
                HashSet existingMacs = new HashSet();
                boolean changed = false;
                MainActivity a = owner.activity;
                Iterator existingIterator = a.devices.iterator();
                while (existingIterator.hasNext()) {
                    BluetoothDevice d = (BluetoothDevice) existingIterator.next();
                    if (d != null && d.getAddress() != null) {
                        String mac = d.getAddress().toUpperCase();
                        existingMacs.add(mac);
                        String newName = (String) nameByMac.get(mac);
                        if (newName != null) {
                            String oldName = d.getName();
                            // A null old name counts as equal to an empty new name, so only real
                            // differences set changed.
                            if (oldName == null ? !newName.isEmpty() : !oldName.equals(newName)) {
                                d.setName(newName);
                                changed = true;
                            }
                        }
                    }
                }
                Iterator newDeviceIterator = devices.iterator();
                while (newDeviceIterator.hasNext()) {
                    BluetoothDevice d = (BluetoothDevice) newDeviceIterator.next();
                    // Incoming devices with unknown MACs are appended, so existing entries and
                    // their order are kept.
                    if (d != null && d.getAddress() != null && !existingMacs.contains(d.getAddress().toUpperCase())) {
                        a.devices.add(d);
                        changed = true;
                    }
                }
                if (changed) {
                    if (a.mainViewModel != null) {
                        // LiveData receives a fresh copy, so later changes to a.devices do not
                        // alter the published value. setValue must run on the main thread.
                        ArrayList snapshot = new ArrayList(a.devices);
                        a.mainViewModel.deviceList.setValue(new ArrayList(snapshot));
                        snapshot.size();
                    }
                    a.updateLayoutManager();
                    a.refreshUi();
                }
                break;
            }
            case 3: {
                GatewayStatusQuery p = (GatewayStatusQuery) this.owner;
                DiagnosticReport diagnostic = (DiagnosticReport) record;
                String recommendation = diagnostic.recommendation;
                // An empty or missing recommendation produces no toast.
                if (recommendation != null && !recommendation.isEmpty()) {
                    String message = "诊断建议: " + diagnostic.recommendation;
                    Toast.makeText(p.activity, message, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                BleBroadcastReceiver receiver = (BleBroadcastReceiver) this.owner;
                String address = (String) record;
                ArrayList devices = ((MainActivity) receiver.target).devices;
                Iterator deviceIterator = devices.iterator();
                while (deviceIterator.hasNext()) {
                    BluetoothDevice device = (BluetoothDevice) deviceIterator.next();
                    // The record is compared with the upper-cased device address, so it must
                    // already be upper case to match. Only the first match is handled.
                    if (device != null && device.getAddress() != null && device.getAddress().toUpperCase().equals(address)) {
                        synchronized (((MainActivity) receiver.target).lockMacs) {
                            Map shared = BatteryUtil.getBlePermissions(((MainActivity) receiver.target).mainViewModel);
                            Object allowed = shared.get(address);
                            // A device with no BLE permission entry is treated as allowed, while
                            // an explicit FALSE keeps it out of lockMacs.
                            boolean isSharedDevice = allowed == null || (Boolean) allowed;
                            if (isSharedDevice && !((MainActivity) receiver.target).lockMacs.contains(address)) {
                                ((MainActivity) receiver.target).lockMacs.add(address);
                            }
                        }
                        BleScanner scanner = ((MainActivity) receiver.target).eventHandler;
                        // Scanning starts only if the scanner is idle and the gateway is
                        // connected. A MainActivityAction of type 0 then stops the scan 5000 ms
                        // later.
                        if (scanner != null && !scanner.scanning && ((MainActivity) receiver.target).gatewayManager != null && ((MainActivity) receiver.target).gatewayManager.isConnected()) {
                            ((MainActivity) receiver.target).eventHandler.startScan();
                            ((MainActivity) receiver.target).mainHandler.postDelayed(new MainActivityAction(receiver, 0), 5000L);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                String error = (String) record;
                String errorMessage = "蓝牙错误: " + error;
                BleCallbackRouter r2 = (BleCallbackRouter) this.owner;
                Toast.makeText(((MainActivity) r2.target), errorMessage, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                String msg2 = (String) record;
                // The default case expects the router's target to be a ScanActivity, unlike case
                // 2, which expects a MainActivity.
                ScanActivity a = (ScanActivity)((BleCallbackRouter)owner).target;
                Toast.makeText(a, msg2, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
