/*
 * Attaches the positive button's click handler once the dialog is shown, because getButton returns
 * the button only after the dialog exists. The button was created with a null listener; replacing
 * the button's own listener with AdapterConfigClickListener skips the automatic dismiss, so that
 * listener alone decides when to close. The dialog passed to onShow is ignored in favor of the
 * stored one.
 */
package app.lock.callback;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.telrirel.bledemo.ScanActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wires the positive button of the adapter configuration dialog once it is shown.
 */
public final class DeviceSelectionShowListener implements DialogInterface.OnShowListener {
    public final ScanActivity activity;
    public final AlertDialog dialog;
    public final ArrayList devices;
    public final HashMap selection;
    public final BluetoothDevice device;

    public DeviceSelectionShowListener(AlertDialog dialog, BluetoothDevice device, ScanActivity activity, ArrayList devices, HashMap selection) { this.activity = activity; this.dialog = dialog; this.devices = devices; this.selection = selection; this.device = device; }
    @Override public final void onShow(DialogInterface dialog2) {
        final ScanActivity a = activity;
            // 正面按钮：确认配置
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new AdapterConfigClickListener(dialog, device,
                            a, devices, selection)
            );
    }
}
