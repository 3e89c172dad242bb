/*
 * Serves the scan screen as its pull-to-refresh listener, device-click handler, permission-denied
 * callback and activity-result callback. A click marks the row as pending and disabled, then
 * routes by name. Names containing ADAPTER open a lock-selection dialog, names containing REMOTE
 * start gateway Wi-Fi setup through permissionLauncher, and all other devices go to addLock. An OK
 * result from a launched activity finishes the scan screen.
 */
package app.lock.callback;

import ble.sort.DeviceFilter;
import app.lock.DialogCloseListener;
import app.lock.DialogDismissListener;
import app.lock.MultiTypeAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

/**
 * Callbacks of the scan activity: Bluetooth ready, device click, denied Bluetooth
 * permission and the result of a launched activity.
 */
public final class ScanResultHandler implements ActivityResultCallback<ActivityResult>,
        SwipeRefreshLayout.OnRefreshListener, DialogCloseListener {
    public final ScanActivity activity;

    public ScanResultHandler(ScanActivity activity) { this.activity = activity; }

    /**
     * Pull-to-refresh simply restarts the scan.
     */
    @Override public void onRefresh() { activity.startScan(); }
    public void onDeviceClicked(BluetoothDevice device) {
        if (device != null) {
            device.getAddress();
        }
        // A null device returns before any list state is touched.
        if (device == null) {
            Log.w("ScanActivity", "设备为null，忽略点击");
            return;
        }
        final ScanActivity act = activity;
        String clickedMac = device.getAddress();
        try {
            // The adapter and remote paths below undo this state at once; the lock path leaves the
            // row disabled for addLock to carry on.
            act.deviceAdapter.setPendingMac(clickedMac);
            act.deviceAdapter.setEnabledForMac(clickedMac, false);
            act.deviceAdapter.putShareLabel(clickedMac, "正在准备...");
        } catch (Exception e) {
            Log.e("ScanActivity", "设置UI反馈状态失败", e);
        }
        final String deviceName = device.getName();
        // Matching ignores case and adapter wins: "ADAPTER_REMOTE" counts as an adapter, and a
        // null name takes the lock path.
        final boolean isAdapter = deviceName != null && deviceName.toUpperCase().contains("ADAPTER");
        final boolean isRemote = deviceName != null && deviceName.toUpperCase().contains("REMOTE") && !isAdapter;

        if (isAdapter) {
            act.deviceAdapter.putShareLabel(clickedMac, "准备配置适配器...");
            act.stopScan();
            try {
                act.deviceAdapter.setPendingMac(null);
                act.deviceAdapter.setEnabledForMac(device.getAddress(), true);
                act.deviceAdapter.putShareLabel(device.getAddress(), null);
            } catch (Exception ignore) {}

            java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> allDevices = act.bleManager.getDevices();
            // Entries matched by DeviceFilter(1) are removed from this list before locks are
            // sorted into usable and shared.
            allDevices.removeIf(new DeviceFilter(1));

            // 只有非共享的门锁才能配置到适配器
            final java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> usableDevices = new java.util.ArrayList<>();
            for (com.telrirel.bledemo.model.BluetoothDevice d : allDevices) {
                if (!d.isShared()) {
                    usableDevices.add(d);
                    d.getName();
                    d.getAddress();
                } else {
                    d.getName();
                    d.getAddress();
                }
            }

            // An empty list and a list holding only shared locks get different messages, and no
            // dialog opens in either case.
            if (usableDevices.isEmpty()) {
                if (allDevices.isEmpty()) {
                    Toast.makeText(act, act.getString(R.string.no_devices_to_manage), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(act, "您没有可配置的门锁设备\n只有设备管理员才能将门锁配置到适配器", Toast.LENGTH_LONG).show();
                }
                return;
            }

            usableDevices.size();
            allDevices.size();
            usableDevices.size();

            View dialogView = LayoutInflater.from(act).inflate(R.layout.dialog_adapter_config, null);
            RecyclerView rvLocks = dialogView.findViewById(R.id.rv_locks);
            rvLocks.setLayoutManager(new LinearLayoutManager(act));
            try { rvLocks.setHasFixedSize(false); } catch (Exception ignore) {}

            // Every usable lock starts unchecked; the same map goes to the list adapter and the
            // confirm listener, so both see the same checked state.
            final java.util.HashMap<String, Boolean> selected = new java.util.HashMap<>();
            for (com.telrirel.bledemo.model.BluetoothDevice d : usableDevices) {
                selected.put(d.getAddress(), false);
            }

            MultiTypeAdapter mta = new MultiTypeAdapter(usableDevices, selected, 4);
            rvLocks.setAdapter(mta);

            // The positive button gets a null listener here; its real handler is attached in the
            // show listener, so failed checks can keep the dialog open.
            final AlertDialog dialog = new AlertDialog.Builder(act)
                    .setTitle(act.getString(R.string.dialog_adapter_config_title))
                    .setView(dialogView)
                    .setNegativeButton(act.getString(R.string.cancel), new DialogDismissListener(4))
                    .setPositiveButton(act.getString(R.string.ok), null)
                    .create();

            dialog.setOnShowListener(new DeviceSelectionShowListener(
                    dialog, device, act, usableDevices, selected));

            dialog.show();
        } else if (isRemote) {
            act.deviceAdapter.putShareLabel(clickedMac, "启动配网流程...");
            act.stopScan();
            try {
                act.deviceAdapter.setPendingMac(null);
                act.deviceAdapter.setEnabledForMac(device.getAddress(), true);
                act.deviceAdapter.putShareLabel(device.getAddress(), null);
            } catch (Exception ignore) {}
            Intent intent = new Intent(act, GatewayWifiConfigActivity.class);
            intent.putExtra("device_address", device.getAddress());
            // Gateway setup receives the address and a name, falling back to a fixed name when the
            // device has none.
            intent.putExtra("device_name", device.getName() != null ? device.getName() : "YILA_REMOTE");
            act.permissionLauncher.launch(intent);
        } else {
            act.deviceAdapter.putShareLabel(clickedMac, "正在验证设备...");
            // Ordinary locks go to the activity's add flow with the Android device; the row keeps
            // the label set above.
            act.addLock(device);
        }
    }

    /**
     * Called when Bluetooth permission is denied: it tells the user, updates the status text and
     * stops the refresh spinner.
     */
    @Override public void onClose() {
        final ScanActivity act = activity;
        android.widget.Toast.makeText(act, "未授权蓝牙权限，无法扫描设备", android.widget.Toast.LENGTH_SHORT).show();
        act.statusText.setText(act.getString(R.string.bluetooth_permission_denied));
        act.refreshLayout.setRefreshing(false);
    }
    @Override public void onActivityResult(ActivityResult activityResult) {
        final ScanActivity act = activity;
        // Any result other than OK leaves the scan screen open.
        if (activityResult.getResultCode() == Activity.RESULT_OK) act.finish();
    }
}
