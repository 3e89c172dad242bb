/*
 * Handles the confirm click of the adapter dialog. It collects the locks whose address is checked
 * in the selection map, rejects an empty choice or more than four, stops the scan and sets the
 * activity's connecting flag. It then packs one 21-byte record per lock into an address package.
 * An empty package shows an error and clears the flag; otherwise the adapter is connected and a
 * PermissionTaskRunnable carrying the package is posted to the main looper 2000 ms later. The
 * dialog is dismissed only on paths that pass both count checks.
 */
package app.lock.callback;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.dispatch.PermissionTaskRunnable;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ScanActivity;

/**
 * Confirm button of the adapter configuration dialog: packs the selected lock devices
 * into the address package (21 bytes per lock) and starts connecting to the adapter.
 */
public final class AdapterConfigClickListener implements View.OnClickListener {
    public final ScanActivity activity;
    /**
     * Lock devices offered in the dialog; their order fixes each lock's record position in the
     * package.
     */
    public final java.util.ArrayList devices;
    /**
     * Maps a lock address to its checked state; an address missing from the map counts as
     * unchecked.
     */
    public final java.util.HashMap selection;
    /**
     * The adapter the package is sent to, as the Android Bluetooth device that was clicked.
     */
    public final BluetoothDevice device;
    public final AlertDialog dialog;

    public AdapterConfigClickListener(AlertDialog dialog, BluetoothDevice device,
            ScanActivity activity, java.util.ArrayList devices,
            java.util.HashMap selection) {
        this.activity = activity;
        this.devices = devices;
        this.selection = selection;
        this.device = device;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
                final ScanActivity a = activity;
                final BluetoothDevice selectedDevice = device; // 当前选中的适配器设备
                java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> list= devices;
                java.util.HashMap<String,Boolean> selected= selection;
                // 筛选出已勾选的门锁
                final ScanActivity act = a;
                final java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> selectedMacs = new java.util.ArrayList<>();
                for (com.telrirel.bledemo.model.BluetoothDevice ld : list) {
                    // Iterating the list rather than the map keeps the selected locks in display
                    // order, so lock i lands at offset i * 21.
                    if (selected.getOrDefault(ld.getAddress(), Boolean.FALSE)) selectedMacs.add(ld);
                }
                // 检查是否选择了处理设备
                if (selectedMacs.isEmpty()) {
                    Toast.makeText(act, act.getString(R.string.deviceEmpty),
                            Toast.LENGTH_SHORT).show();
                    // Returning before the dismiss at the end keeps the dialog open so the user
                    // can change the selection.
                    return;
                }
                // With at most four locks the package is never longer than 4 * 21 = 84 bytes.
                if (selectedMacs.size() > 4) {
                    Toast.makeText(act, act.getString(R.string.adapterCountError),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                final ScanActivity act2 = act;
                final BluetoothDevice selectedDevice2 = selectedDevice;
                final java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> selectedMacs2 = selectedMacs;
                // 停止扫描
                act2.stopScan();

                // 设置标志：正在连接
                act2.connecting = true;

                final ScanActivity act3 = act2;
                final BluetoothDevice selectedDevice3 = selectedDevice2;
                final java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> selectedMacs3 = selectedMacs2;
                // 生成适配器设备
                com.telrirel.bledemo.model.BluetoothDevice user = new com.telrirel.bledemo.model.BluetoothDevice();

                // A model record for the adapter is built from the clicked device and handed to
                // connect below; a null name falls back to a fixed label.
                user.setAddress(selectedDevice3.getAddress());
                user.setName(selectedDevice3.getName() != null ? selectedDevice3.getName() : "适配器");
                // The password is the four-character text "null", not a null reference.
                user.setPassword("null");

                // This toast appears before the package is built, so it still shows when packing
                // fails and the error toast follows.
                Toast.makeText(act3, act3.getString(R.string.sending), Toast.LENGTH_SHORT).show();
                // 生成地址包
                final java.util.ArrayList<com.telrirel.bledemo.model.BluetoothDevice> devices = selectedMacs3;
                byte [ ] addressPackage;
                try {
                    if (devices.isEmpty()) {
                        addressPackage = new byte[0];
                    } else {
                        // Per lock: bytes 0-5 MAC, 6-13 fingerprint, 14 attribute, 15-16 open
                        // time, 17-18 wait time, 19-20 close time; three locks give 63 bytes, with
                        // the third starting at offset 42.
                        addressPackage = new byte[devices.size() * 21];
                        for (int i = 0; i < devices.size(); i++) {
                            com.telrirel.bledemo.model.BluetoothDevice lockDevice = devices.get(i);
                            if (lockDevice == null ||
                                    lockDevice.getAddress() == null ||
                                    lockDevice.getPassword() == null) {
                                // A skipped lock leaves its 21-byte slot all zero and does not
                                // shrink the array, so later locks keep their offsets and the
                                // package is still non-empty.
                                continue;
                            }
                            int offset = i * 21;
                            // 0-5号字节
                            {
                                String macAddress = lockDevice.getAddress();
                                byte[] macBytes = new byte[6];
                                try {
                                    if (macAddress != null && !macAddress.isEmpty()) {
                                        // Each colon-separated part is read as hex, so
                                        // "12:34:56:78:9A:BC" gives 0x12 through 0xBC; fewer than
                                        // six parts leave the trailing bytes zero, and extra parts
                                        // are ignored.
                                        String[] macParts = macAddress.split(":");
                                        for (int j = 0; j < Math.min(macParts.length, 6); j++) {
                                            macBytes[j] = (byte) Integer.parseInt(macParts[j], 16);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse failure discards the bytes already written, so the
                                    // MAC field becomes six zero bytes.
                                    macBytes = new byte[6];
                                }
                                System.arraycopy(macBytes, 0, addressPackage,
                                        offset + 0, 6);
                            }
                            // 6-13号字节（拥有者指纹）
                            {
                                String password = lockDevice.getPassword();
                                byte[] ownerFingerprint = null;
                                try {
                                    // A 32-character hex string is taken as a ready 16-byte
                                    // digest; any other non-empty password is hashed with MD5,
                                    // which also yields 16 bytes.
                                    boolean isHexFingerprint = password != null && password.length() == 32 && password.matches("[0-9a-fA-F]{32}");
                                    if (isHexFingerprint) {
                                        int len = password.length();
                                        ownerFingerprint = new byte[len / 2];
                                        for (int j = 0; j < len; j += 2) {
                                            int idx = j / 2;
                                            int hi = Character.digit(password.charAt(j), 16);
                                            int lo = Character.digit(password.charAt(j + 1), 16);
                                            // Two hex digits form one byte; for example "3f" gives
                                            // 3 << 4 + 15 = 63.
                                            ownerFingerprint[idx] = (byte) ((hi << 4) + lo);
                                        }
                                    } else {
                                        if (password != null && !password.isEmpty()) {
                                            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                                            ownerFingerprint = md.digest(password.getBytes("UTF-8"));
                                        } else {
                                            ownerFingerprint = new byte[0];
                                        }
                                    }
                                } catch (Exception e) {
                                    ownerFingerprint = new byte[0];
                                }
                                // Only bytes 4 to 11 of the 16-byte fingerprint are copied; an
                                // empty or failed fingerprint is shorter than 12 bytes, so bytes
                                // 6-13 stay zero.
                                if (ownerFingerprint != null && ownerFingerprint.length >= 12) {
                                    System.arraycopy(ownerFingerprint, 4, addressPackage,
                                            offset + 6, 8);
                                }
                            }
                            // 14号字节（门锁属性）
                            addressPackage[offset
                                    + 14] = (byte) (lockDevice.getAttribute() & 0xFF);
                            // 15-16号字节（门锁开锁时间，两字节代表秒）
                            int openTime = lockDevice.getOpenTime();
                            // The high byte comes first; 300 seconds gives 1 and 44, since 1 * 256
                            // + 44 = 300. The same split is used for the two fields below.
                            addressPackage[offset + 15] = (byte) (openTime / 256);
                            addressPackage[offset + 16] = (byte) (openTime % 256);
                            // 17-18号字节（电机等待时间，两字节代表秒）
                            int waitTime = lockDevice.getWaitTime();
                            addressPackage[offset + 17] = (byte) (waitTime / 256);
                            addressPackage[offset + 18] = (byte) (waitTime % 256);
                            // 19-20号字节（门锁延锁时间，两字节代表秒）
                            int closeTime = lockDevice.getCloseTime();
                            addressPackage[offset + 19] = (byte) (closeTime / 256);
                            addressPackage[offset + 20] = (byte) (closeTime % 256);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while packing drops the whole package, which sends control to
                    // the error branch below.
                    addressPackage = new byte[0];
                }
                // The package is empty here only after a caught exception; clearing connecting
                // lets the user start another attempt.
                if (addressPackage.length == 0) {
                    Toast.makeText(act3, act3.getString(R.string.deviceError),
                            Toast.LENGTH_SHORT).show();
                    act3.connecting = false;
                } else {
                    // 开始连接适配器设备
                    act3.scanController.connect(user);
                    // 延时2秒后发送地址包，等待连接
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The connect call is not awaited; the package is handed over only on the
                    // fixed delay, and the runnable also receives the handler it runs on.
                    handler.postDelayed(new PermissionTaskRunnable(act3,
                                    addressPackage, handler, 24), 2000L);
                }
            // Reached on both the error and the send paths, so the dialog closes either way once
            // the selection passes its checks.
            dialog.dismiss();
    }
}
