/*
 * One class with two roles, picked by how it is used. As a dialog action it requests runtime
 * permissions from one of four screens chosen by mode. As a lifecycle Observer it shows a battery
 * level on a DeviceConfigActivity. The owner and the stored Serializable are cast to match that
 * role, so the constructor arguments must fit the mode and the use.
 */
package app.lock;

import android.widget.TextView;

import app.activity.ActivityHolder;
import app.battery.BatteryUtil;
import app.permission.PermissionHelper;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import java.io.Serializable;
import java.util.Map;

public final class PermissionRequestTask implements DialogActionListener, androidx.lifecycle.Observer<Object> {
    public final int mode;
    public final Object owner;
    public final Serializable permissions;

    public PermissionRequestTask(Object obj, Serializable serializable, int i) {
        this.mode = i;
        this.owner = obj;
        this.permissions = serializable;
    }

    @Override
    public void onAction() {
        // The stored value is cast to a String array in onAction and to a String key in onChanged, so its
        // type must match how the object is used.
        Serializable serializable = this.permissions;
        Object obj = this.owner;
        // Mode picks both the owner type and the request code: 0 and 2 use 1002, 1 uses 100
        // through the ActivityHolder's MainActivity, and any other value uses 101 with a
        // ScanActivity owner; an owner of the wrong type throws ClassCastException.
        switch (mode) {
            case 0:
                BleProvisioningActivity bleProvisioningActivity = (BleProvisioningActivity) obj;
                // getClass() here only forces a NullPointerException when the owner is null.
                bleProvisioningActivity.getClass();
                String[] strArr = (String[]) serializable;
                PermissionHelper.requestPermissions(bleProvisioningActivity, strArr, 1002);
                return;
            case 1:
                ActivityHolder activityHolder = (ActivityHolder) obj;
                PermissionHelper.requestPermissions((MainActivity) activityHolder.activity, (String[]) serializable, 100);
                return;
            case 2:
                ScanRemoteDeviceActivity scanRemoteDeviceActivity = (ScanRemoteDeviceActivity) obj;
                scanRemoteDeviceActivity.getClass();
                String[] strArr2 = (String[]) serializable;
                PermissionHelper.requestPermissions(scanRemoteDeviceActivity, strArr2, 1002);
                return;
            default:
                int i5 = ScanActivity.DEFAULT_VALUE;
                ScanActivity scanActivity = (ScanActivity) obj;
                scanActivity.getClass();
                String[] strArr3 = (String[]) serializable;
                PermissionHelper.requestPermissions(scanActivity, strArr3, 101);
                return;
        }
    }

    @Override
    public void onChanged(Object obj) {
        // The observed value must be a Map keyed by the stored string; a null map is ignored.
        Map map = (Map) obj;
        int i = DeviceConfigActivity.DEFAULT_STATE;
        DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.owner;
        deviceConfigActivity.getClass();
        if (map != null) {
            String str = (String) this.permissions;
            Integer num = (Integer) map.get(str);
            // Only levels 1 to 5 are shown: for example a value of 3 is passed to
            // BatteryUtil.formatLevel, while a missing key, 0, 6 or an absent batteryText leaves
            // the text unchanged.
            if (num == null || num.intValue() < 1 || num.intValue() > 5 || deviceConfigActivity.batteryText == null) {
                return;
            }
            TextView textView = deviceConfigActivity.batteryText;
            textView.setText(BatteryUtil.formatLevel(num));
        }
    }
}
