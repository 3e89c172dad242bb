/*
 * LiveData observer that pushes data into the main activity reached through
 * DiagnosticManager.activityHolder, a GatewayStatusQuery. Kind 0 receives the device list and
 * replaces the activity's devices only when their count or set of addresses changes. Kinds 1
 * through 5 and up receive a map and, when it is not null, ask the activity to refresh device
 * status. Only kind 2 logs a warning on a null map; the other kinds ignore null.
 */
package app.lock;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import app.diagnostics.DiagnosticManager;
import app.device3.DeviceAdapter;
import app.lock.callback.GatewayStatusQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class LiveDataObserver implements Observer {
    public final int kind;
    public final DiagnosticManager manager;

    public LiveDataObserver(DiagnosticManager diagnosticManager, int i) {
        this.kind = i;
        this.manager = diagnosticManager;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        DiagnosticManager diagnosticManager = this.manager;
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                // A null list leaves the shown devices untouched.
                if (list != null) {
                    ArrayList currentDevices = ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.devices;
                    // Nothing is done until the activity has a device list.
                    if (currentDevices != null) {
                        // A different size counts as a change without comparing addresses.
                        boolean changed = currentDevices.size() != list.size();
                        if (!changed) {
                            // Same size: compare the two lists by upper-cased device address
                            HashSet currentAddresses = new HashSet();
                            // Null devices and null addresses are skipped, and addresses are
                            // upper-cased so case does not matter. Since sets ignore order and
                            // duplicates, two same-size lists holding the same addresses in
                            // another order count as unchanged.
                            for (BluetoothDevice device : (ArrayList<BluetoothDevice>) currentDevices) {
                                if (device != null && device.getAddress() != null) {
                                    currentAddresses.add(device.getAddress().toUpperCase());
                                }
                            }
                            HashSet newAddresses = new HashSet();
                            for (BluetoothDevice device : (List<BluetoothDevice>) list) {
                                if (device != null && device.getAddress() != null) {
                                    newAddresses.add(device.getAddress().toUpperCase());
                                }
                            }
                            changed = !currentAddresses.equals(newAddresses);
                        }
                        if (changed) {
                            MainActivity mainActivity = ((GatewayStatusQuery) diagnosticManager.activityHolder).activity;
                            // The activity's list is refilled in place, so any holder of that same
                            // ArrayList sees the new contents.
                            mainActivity.devices.clear();
                            mainActivity.devices.addAll(list);
                            ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.updateDeviceViews();
                            DeviceAdapter deviceAdapter = ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.deviceAdapter;
                            if (deviceAdapter != null) {
                                deviceAdapter.refreshList();
                            }
                            list.size();
                        }
                    }
                }
                break;
            case 1:
                Map map = (Map) obj;
                // For this and the following map kinds only null is checked; the map's entries are
                // not read before the refresh.
                if (map != null) {
                    ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.refreshDeviceStatus();
                }
                break;
            case 2:
                Map map2 = (Map) obj;
                if (map2 != null) {
                    map2.size();
                    map2.toString();
                    ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.refreshDeviceStatus();
                } else {
                    Log.w("ViewModelObserverManager", "\u3010LiveData\u76d1\u63a7\u3011\u84dd\u7259\u5728\u7ebf\u72b6\u6001Map\u4e3anull");
                }
                break;
            case 3:
                Map map3 = (Map) obj;
                if (map3 != null) {
                    ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.refreshDeviceStatus();
                }
                break;
            case 4:
                Map map4 = (Map) obj;
                if (map4 != null) {
                    ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.refreshDeviceStatus();
                }
                break;
            default:
                Map map5 = (Map) obj;
                if (map5 != null) {
                    ((GatewayStatusQuery) diagnosticManager.activityHolder).activity.refreshDeviceStatus();
                }
                break;
        }
    }
}
