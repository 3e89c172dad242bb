/*
 * Handles BLE scan callbacks for three kinds of owner, chosen by mode. Mode 0 forwards results and
 * failures to the listeners of a BleConnectionState. Mode 1 fills the device list of
 * BleProvisioningActivity. Mode 2 (and, for single results, any other value) fills the list of
 * ScanRemoteDeviceActivity. target is cast to the owner's type in each branch, so mode and target
 * must be paired correctly at construction. Modes 1 and 2 keep only devices whose name contains
 * both marker words, one entry per address, with later sightings refreshing the RSSI and list
 * changes posted to the UI thread.
 */
package app.bluetooth;

import app.dispatch.ActionDispatcher;

import app.lock.ScanResultItem;
import app.lock.ScanErrorRunnable;
import app.lock.PendingRequest;

import app.ble.tasks.TaskRunnable;

import app.ble.LockCodec;

import app.util.LogUtil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ScanResultCallback extends ScanCallback {
    /**
     * Must match the runtime type of target, or the casts in the branches throw
     * ClassCastException.
     */
    public final int mode;
    public final Object target;

    public ScanResultCallback(int mode, Object obj) {
        this.mode = mode;
        this.target = obj;
    }

    @Override // android.bluetooth.le.ScanCallback
    public void onBatchScanResults(List list) {
        // Only mode 0 handles batched results; every other mode passes them to the default
        // handler.
        switch (this.mode) {
            case 0:
                super.onBatchScanResults(list);
                if (list != null) {
                    BleConnectionState bleConnectionState = (BleConnectionState) this.target;
                    Iterator it = bleConnectionState.listeners.iterator();
                    // Listeners form the outer loop, so each listener receives the whole batch in
                    // order before the next one does; null results or devices are skipped.
                    while (it.hasNext()) {
                        BleDeviceListener listener = (BleDeviceListener) it.next();
                        for (Object item : list) {
                            ScanResult result = (ScanResult) item;
                            if (result != null && result.getDevice() != null) {
                                listener.onScanResult(result.getDevice(), result.getRssi(),
                                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                            }
                        }
                    }
                }
                return;
            default:
                super.onBatchScanResults(list);
                return;
        }
    }

    @Override // android.bluetooth.le.ScanCallback
    public void onScanFailed(int errorCode) {
        switch (this.mode) {
            case 0:
                super.onScanFailed(errorCode);
                BleConnectionState bleConnectionState = (BleConnectionState) this.target;
                // The scanning flag is cleared because a failed scan is not running.
                bleConnectionState.scanning = false;
                String msg = LogUtil.concat("扫描失败，错误码: ", errorCode);
                Log.e("BluetoothManager", "【扫描回调监控】onScanFailed: " + msg);
                Iterator it = bleConnectionState.listeners.iterator();
                while (it.hasNext()) {
                    ((BleDeviceListener) it.next()).onError(msg);
                }
                return;
            // Mode 1 does nothing on failure beyond the default handler.
            case 1:
            default:
                super.onScanFailed(errorCode);
                return;
            case 2:
                // The activity is touched only on its UI thread; the runnable receives the error
                // code with flag 0.
                ScanRemoteDeviceActivity activity = (ScanRemoteDeviceActivity) this.target;
                activity.runOnUiThread(new ScanErrorRunnable(this, errorCode, 0));
                return;
        }
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int i, ScanResult result) {
        int i2 = this.mode;
        Object obj = this.target;
        switch (i2) {
            case 0:
                super.onScanResult(i, result);
                // Mode 0 forwards every non-null result without filtering; the scan record bytes
                // are null when the result carries no record.
                if (result == null || result.getDevice() == null) {
                    Log.w("BluetoothManager", "【扫描回调监控】onScanResult: result或device为null");
                } else {
                    result.getDevice().getAddress();
                    int rssi = result.getRssi();
                    BleConnectionState bleConnectionState = (BleConnectionState) obj;
                    bleConnectionState.listeners.size();
                    byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                    Iterator it = bleConnectionState.listeners.iterator();
                    while (it.hasNext()) {
                        ((BleDeviceListener) it.next()).onScanResult(result.getDevice(), rssi, scanRecord);
                    }
                }
                return;
            case 1:
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    String name = device.getName();
                    // When the device reports no name, the name is parsed from the raw
                    // advertisement; a parse failure is logged and the device is then dropped by
                    // the check below.
                    if (name == null || name.isEmpty()) {
                        try {
                            ScanRecord scanRecord2 = result.getScanRecord();
                            if (scanRecord2 != null) {
                                name = LockCodec.parseName(scanRecord2.getBytes());
                            }
                        } catch (Exception e) {
                            Log.w("BleProvisioning", "解析扫描记录失败", e);
                        }
                    }
                    if (name != null && !name.isEmpty()) {
                        String upperCase = name.toUpperCase();
                        // The match ignores case, and both marker words may appear anywhere in the
                        // name and in either order.
                        if (upperCase.contains("YILA") && upperCase.contains("REMOTE")) {
                            device.getAddress();
                            String address = device.getAddress();
                            BleProvisioningActivity bleProvisioningActivity = (BleProvisioningActivity) obj;
                            // deviceCache maps an address to its index in devices, recorded as the
                            // list size just before the append. For example, the first match gets
                            // index 0, and a later sighting updates devices.get(0) and redraws row
                            // 0. Indices stay valid only while devices is appended to and never
                            // reordered.
                            HashMap hashMap = bleProvisioningActivity.deviceCache;
                            if (hashMap.containsKey(address)) {
                                int intValue = ((Integer) hashMap.get(address)).intValue();
                                ScanResultItem scanResultItem = (ScanResultItem) bleProvisioningActivity.devices.get(intValue);
                                scanResultItem.rssi = result.getRssi();
                                bleProvisioningActivity.deviceAdapter.notifyItemChanged(intValue);
                            } else {
                                ScanResultItem scanResultItem2 = new ScanResultItem();
                                scanResultItem2.address = address;
                                scanResultItem2.name = name;
                                scanResultItem2.rssi = result.getRssi();
                                hashMap.put(address, Integer.valueOf(bleProvisioningActivity.devices.size()));
                                bleProvisioningActivity.devices.add(scanResultItem2);
                                bleProvisioningActivity.runOnUiThread(new ActionDispatcher(11, this));
                                // The scan stops at the first new match; a failure to stop is
                                // ignored so the new item is still posted.
                                try {
                                    bleProvisioningActivity.stopBleScan();
                                } catch (Exception unused) {
                                }
                                bleProvisioningActivity.runOnUiThread(new TaskRunnable(this, 13, scanResultItem2));
                            }
                        }
                    }
                }
                return;
            default:
                BluetoothDevice device2 = result.getDevice();
                if (device2 != null) {
                    String address2 = device2.getAddress();
                    String name2 = device2.getName();
                    // Unlike mode 1, no name is parsed from the scan record, so devices without a
                    // reported name are skipped.
                    if (name2 != null && name2.toUpperCase().contains("YILA") && name2.toUpperCase().contains("REMOTE")) {
                        ScanRemoteDeviceActivity scanRemoteDeviceActivity = (ScanRemoteDeviceActivity) obj;
                        HashMap hashMap2 = scanRemoteDeviceActivity.devicesByAddress;
                        // devicesByAddress keeps one PendingRequest per address. A repeat sighting
                        // only updates its RSSI and posts the row index found by indexOf, with no
                        // post if the entry is no longer in devices.
                        if (!hashMap2.containsKey(address2)) {
                            PendingRequest pendingRequest = new PendingRequest();
                            pendingRequest.address = address2;
                            pendingRequest.name = name2;
                            pendingRequest.rssi = result.getRssi();
                            hashMap2.put(address2, pendingRequest);
                            scanRemoteDeviceActivity.devices.add(pendingRequest);
                            scanRemoteDeviceActivity.runOnUiThread(new ActionDispatcher(27, this));
                        } else {
                            PendingRequest pendingRequest2 = (PendingRequest) hashMap2.get(address2);
                            if (pendingRequest2 != null) {
                                pendingRequest2.rssi = result.getRssi();
                                int indexOf = scanRemoteDeviceActivity.devices.indexOf(pendingRequest2);
                                if (indexOf >= 0) {
                                    scanRemoteDeviceActivity.runOnUiThread(new ScanErrorRunnable(this, indexOf, 1));
                                }
                            }
                        }
                    }
                }
                return;
        }
    }
}
