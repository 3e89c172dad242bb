package app.lock;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.BackgroundTask;
import app.api.DeviceApi;
import app.device3.EditTextHelper;
import app.dispatch.MqttManager;
import app.unlock.HybridUnlockManager;
import app.permission.share.PermissionEntry;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;
import session.SessionManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Context owner;
    public final Object payload;

    public DialogClickListener(Context activity, Object payload, int mode) {
        this.mode = mode;
        this.owner = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String trimmedText;
        ConnectivityManager connectivityManager;
        Network activeNetwork;
        NetworkCapabilities networkCapabilities;
        Context context = this.owner;
        Object obj = this.payload;

        switch (mode) {
            case 0: // BleProvisioningActivity - 保存密钥确认
                BleProvisioningActivity activity = (BleProvisioningActivity) context;
                EditText etSecret = (EditText) obj;
                if (etSecret.getText() != null) {
                    trimmedText = EditTextHelper.getTrimmedText(etSecret);
                } else {
                    trimmedText = "";
                }
                if (trimmedText.length() > 0) {
                    try {
                        activity.getSharedPreferences("admin_config", 0).edit().putString("unlock_token_secret_hex", trimmedText).apply();
                        Toast.makeText(activity, "已保存管理员密钥", 0).show();
                        return;
                    } catch (Exception e) {
                        Toast.makeText(activity, "保存失败，请稍后重试", 0).show();
                        return;
                    }
                }
                Toast.makeText(activity, "密钥为空，未保存", 0).show();
                return;

            case 1: // LockGatewayAssociationActivity - 删除网关
                LockGatewayAssociationActivity lockActivity = (LockGatewayAssociationActivity) context;
                if (lockActivity.gatewayBinder != null) {
                    String id = (String) obj;
                    if (!TextUtils.isEmpty(id)) {
                        boolean hasInternet = false;
                        try {
                            connectivityManager = (ConnectivityManager) lockActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                activeNetwork = connectivityManager.getActiveNetwork();
                                if (activeNetwork != null) {
                                    networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                                    if (networkCapabilities != null && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16)) {
                                        hasInternet = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w("LockGatewayAssoc", "检查网络状态失败", e);
                            hasInternet = false;
                        }
                        if (hasInternet) {
                            String userId = (String) SessionManager.getInstance().userId;
                            if (TextUtils.isEmpty(userId)) {
                                try {
                                    String androidId = Settings.Secure.getString(lockActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    if (androidId != null) {
                                        userId = androidId;
                                    } else {
                                        userId = "guest";
                                    }
                                } catch (Exception e2) {
                                    userId = "guest";
                                }
                            }
                            DeviceApi deviceApi = new DeviceApi(ApiClient.getInstance());
                            HybridUnlockManager callback = new HybridUnlockManager(2, id, lockActivity, userId, id);
                            BackgroundTask task = new BackgroundTask(deviceApi, id, userId, callback, 1);
                            new Thread(task).start();
                            return;
                        } else {
                            Toast.makeText(lockActivity, "删除网关需要网络连接，请检查网络设置", 0).show();
                            return;
                        }
                    }
                }
                Toast.makeText(lockActivity, "网关ID无效", 0).show();
                return;

            case 2: // RemoteControllerDetailActivity - 选择蓝牙设备
                RemoteControllerDetailActivity detailActivity = (RemoteControllerDetailActivity) context;
                ArrayList<BluetoothDevice> devices = (ArrayList<BluetoothDevice>) obj;
                BluetoothDevice selectedDevice = devices.get(i);
                HashSet<Integer> usedLockIds = new HashSet<>();
                if (detailActivity.controller.lockList != null) {
                    for (PermissionEntry perm : (ArrayList<PermissionEntry>) detailActivity.controller.lockList) {
                        usedLockIds.add(perm.flags);
                    }
                }
                int freeLockId = -1;
                for (int n = 0; n < 20; n++) {
                    if (!usedLockIds.contains(n)) {
                        freeLockId = n;
                        break;
                    }
                }
                if (freeLockId < 0) {
                    Toast.makeText(detailActivity, "门锁数量已满，无法添加更多门锁", 0).show();
                    return;
                }
                String blueName = selectedDevice.getAddress();
                String blueTooth = TextUtils.isEmpty(selectedDevice.getName()) ? selectedDevice.getAddress() : selectedDevice.getName();
                String pwd = selectedDevice.getPassword();
                byte[] token;
                if (pwd != null && !pwd.isEmpty()) {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        byte[] hash = digest.digest(pwd.getBytes());
                        if (hash.length != 16) {
                            byte[] resized = new byte[16];
                            System.arraycopy(hash, 0, resized, 0, Math.min(hash.length, 16));
                            token = resized;
                        } else {
                            token = hash;
                        }
                    } catch (NoSuchAlgorithmException e3) {
                        token = new byte[16];
                    }
                } else {
                    token = new byte[16];
                }
                int bluType = selectedDevice.getAttribute();
                detailActivity.statusText.setText("正在配置门锁...");
                MqttManager.getInstance().sendLockConfig(
                    detailActivity.controller.deviceId,
                    freeLockId,
                    blueName,
                    token,
                    bluType,
                    selectedDevice.getOpenTime(),
                    selectedDevice.getWaitTime(),
                    selectedDevice.getCloseTime(),
                    new LockAddResultCallback(detailActivity, freeLockId, blueName, blueTooth, bluType, selectedDevice)
                );
                return;

            case 3: // SharedPermissionsManageActivity - 删除权限
                SharedPermissionsManageActivity permsActivity = (SharedPermissionsManageActivity) context;
                PermissionData permData = (PermissionData) obj;
                if (TextUtils.isEmpty(permsActivity.lockMac)) {
                    Toast.makeText(permsActivity, "功能暂不可用，请稍后重试", 0).show();
                    return;
                }
                String currentUserId = (String) SessionManager.getInstance().userId;
                if (TextUtils.isEmpty(currentUserId)) {
                    Toast.makeText(permsActivity, "请先登录", 0).show();
                    return;
                }
                String url = "/api/lock-permissions/" + permData.id + "?userId=" + currentUserId;
                SharedPermissionsTask task = new SharedPermissionsTask(permsActivity, url, 2);
                new Thread(task).start();
                return;

            default: // ScanActivity
                android.bluetooth.BluetoothDevice device = (android.bluetooth.BluetoothDevice) obj;
                ScanActivity scanActivity = (ScanActivity) context;
                dialogInterface.dismiss();
                try {
                    scanActivity.scanController.disconnect();
                    scanActivity.bleManager.removeDevice(device.getAddress(), null, false, null);
                } catch (Exception e4) {
                    // 忽略
                }
                return;
        }
    }
}
