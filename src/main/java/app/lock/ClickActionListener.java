/*
 * Click listener whose kind picks one of four actions; target and extra hold the objects that
 * action casts them to, so a wrong pairing of kind and objects throws ClassCastException. Kind 0
 * starts provisioning for a scan result. Kind 1 opens the screen from a SupplierTask behind a
 * debounce. Kind 2 shows a detail dialog for a lock slot, with a delete button for the owner. Any
 * other kind runs two-tap position swapping in the device list, keeping the first tap in a
 * ResponseHandler until the second arrives.
 */
package app.lock;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;

import app.device3.DeviceAdapter;
import app.device3.DeviceViewHolder;
import app.lock.callback.DeviceManager;
import app.lock.sync.ResponseHandler;
import app.device3.MainEventHandlers;
import app.permission.share.PermissionEntry;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import session.SessionManager;

import java.util.ArrayList;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ClickActionListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String str;
        switch (this.kind) {
            case 0:
                // For kind 0, target is a MultiTypeAdapter whose extra is the
                // BleProvisioningListener, and extra is the clicked ScanResultItem.
                BleProvisioningListener provisionItemListener = (BleProvisioningListener) ((MultiTypeAdapter) this.target).extra;
                provisionItemListener.activity.startProvisioning((ScanResultItem) this.extra);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                // Taps refused by the debounce under this key are dropped with no feedback.
                if (MultiCallback.getInstance().tryAcquireDebounce("add_button")) {
                    try {
                        // Any exception from the supplier or from startActivity is caught and
                        // turned into a short toast, so a failing intent does not end the click
                        // with a crash.
                        mainActivity.startActivity((Intent) ((SupplierTask) this.extra).get());
                    } catch (Exception e) {
                        Toast.makeText(mainActivity, "\u65e0\u6cd5\u6253\u5f00\u626b\u63cf\u9875\u9762", 0).show();
                    }
                }
                break;
            case 2:
                RemoteControllerResultListener remoteControllerResultListener = (RemoteControllerResultListener) ((RemoteListAdapter) this.target).extra;
                // With no listener set on the adapter the click does nothing.
                if (remoteControllerResultListener != null) {
                    RemoteControllerDetailActivity remoteControllerDetailActivity = remoteControllerResultListener.activity;
                    PermissionEntry permissionEntry = (PermissionEntry) this.extra;
                    // An unnamed slot's title is a fixed prefix plus flags + 1, so flags 0 gives
                    // the suffix 1 and flags 3 gives 4.
                    if (permissionEntry.name == null || permissionEntry.name.isEmpty()) {
                        str = "\u95e8\u9501" + (permissionEntry.flags + 1);
                    } else {
                        str = permissionEntry.name;
                    }
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(remoteControllerDetailActivity);
                    dialogBuilder.setTitle(str);
                    // The message lists the name or a placeholder, ownerId, and the unlock, wait
                    // and close durations in milliseconds.
                    dialogBuilder.setMessage(new StringBuilder("\u95e8\u9501\u540d\u79f0: ")
                            .append(permissionEntry.name != null && !permissionEntry.name.isEmpty() ? permissionEntry.name : "\u672a\u547d\u540d")
                            .append("\n\u95e8\u9501MAC: ").append(permissionEntry.ownerId)
                            .append("\n\u5f00\u9501\u65f6\u957f: ").append(permissionEntry.unlockTime)
                            .append("ms\n\u7b49\u5f85\u65f6\u957f: ").append(permissionEntry.waitTime)
                            .append("ms\n\u5173\u95e8\u65f6\u957f: ").append(permissionEntry.closeTime)
                            .append("ms").toString());
                    // A null listener makes the positive button only dismiss the dialog.
                    dialogBuilder.setPositiveButton("\u786e\u5b9a", null);
                    try {
                        // Only the owner of the controller may delete a slot
                        String str2 = (String) SessionManager.getInstance().userId;
                        // The permission is looked up by controller id and session user id. Any
                        // exception is logged and only leaves out the delete button; the dialog is
                        // still shown.
                        RemotePermission remotePermission = RemoteControllerManager.getInstance().getPermission(remoteControllerDetailActivity.controller.controllerId, str2);
                        if (remotePermission != null && remotePermission.isOwner()) {
                            dialogBuilder.setNegativeButton("\u5220\u9664", new RemoteControllerDeleteListener(remoteControllerDetailActivity, permissionEntry, 0));
                        }
                    } catch (Exception e2) {
                        Log.w("RemoteControllerDetail", "onSlotClick: determine owner permission failed", e2);
                    }
                    dialogBuilder.show();
                }
                break;
            default:
                DeviceAdapter deviceAdapter = (DeviceAdapter) this.target;
                // A position of -1 means the holder has no adapter position; then, as with no
                // helper, the tap is ignored.
                int position = ((DeviceViewHolder) this.extra).getPosition();
                MainEventHandlers selectionManager;
                if (position == -1 || (selectionManager = deviceAdapter.helper) == null) {
                    return;
                }
                // The helper's fields hold, in turn, the device store, the pending-selection
                // holder, the device list, the adapter and the activity. The casts here and below
                // depend on that layout.
                DeviceManager bluetoothDeviceStore = (DeviceManager) selectionManager.userName;
                ResponseHandler responseHandler = (ResponseHandler) selectionManager.userPhone;
                if (responseHandler == null) {
                    return;
                }
                // target holds the position selected first; a second tap swaps the two devices
                Integer num = (Integer) responseHandler.target;
                // When no first position is pending (num is null), this tap does nothing in this
                // listener.
                if (num != null && position != -1) {
                    ArrayList arrayList = (ArrayList) selectionManager.secureStorage;
                    DeviceAdapter deviceAdapter2 = (DeviceAdapter) selectionManager.userId;
                    // An empty list, an out-of-range position, or tapping the pending position
                    // again all just clear the selection without moving anything.
                    if (arrayList == null || arrayList.isEmpty()) {
                        responseHandler.target = null;
                        deviceAdapter2.setSelectedPosition(-1);
                    } else if (position < 0 || position >= arrayList.size()) {
                        responseHandler.target = null;
                        deviceAdapter2.setSelectedPosition(-1);
                    } else if (num.equals(Integer.valueOf(position))) {
                        responseHandler.target = null;
                        deviceAdapter2.setSelectedPosition(-1);
                    } else {
                        // Example: first tap at 2 and second at 5 call moveDevice(2, 5). Only when
                        // it returns true is the new order saved and the toast shown.
                        if (deviceAdapter2.moveDevice(num, position)) {
                            try {
                                // A failure to save the order is ignored, so the swap on screen
                                // stays and the toast still appears.
                                bluetoothDeviceStore.saveOrder(deviceAdapter2.devices);
                            } catch (Exception e3) {
                            }
                            Toast.makeText((MainActivity) selectionManager.prefs, "\u5df2\u4e92\u6362\u4f4d\u7f6e", 0).show();
                        }
                        // The selection is cleared whether or not the move succeeded, so the next
                        // tap starts a new pair.
                        responseHandler.target = null;
                        deviceAdapter2.setSelectedPosition(-1);
                    }
                }
                break;
        }
    }
}
