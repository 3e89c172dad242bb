/*
 * Dispatches the results of lock operations and server calls by kind. Kind 2 deletes a lock during
 * sync, 3 imports the server lock list on the permission center screen, 4 handles permission sync
 * on the shared-permissions screen, and other kinds load lock parameters into the config screen.
 * Target holds the screen or DeviceSyncManager, and data holds a lock address or user id. onCancel
 * broadcasts a lock-deleted intent with the MAC, and onStatus broadcasts a permission-changed
 * intent asking receivers to reload devices.
 */
package app.sync;

import app.util.LogUtil;

import app.api.LockApiCallback;
import app.lock.DispatchRunnable;
import app.lock.LockPermissionRunnable;
import app.lock.UiTaskRunnable;
import app.lock.callback.DeviceManager;
import app.lock.callback.OperationListener;
import app.lock.sync.DeviceSyncManager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncCallback implements OperationListener, LockApiCallback, app.permission.share.SyncCallback {

    public final int kind;
    /**
     * Cast per kind and per callback, so each method assumes the type its kind was built with.
     */
    public final Object target;

    public Object data;

    public SyncCallback(final int kind, final Object target, final String data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onCancel() {
        // Assumes target is a DeviceSyncManager, as for the kind 2 deletions created during sync.
        DeviceSyncManager manager = (DeviceSyncManager) target;
        try {
            final String address = (String) data;
            Intent intent = new Intent("com.telrirel.bledemo.LOCK_DELETED");
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(((Context) manager.context).getPackageName());
            intent.putExtra("lockMac", address);
            ((Context) manager.context).sendBroadcast(intent);
        } catch (Exception e) {
            // A failed broadcast is only logged; the deletion itself is not undone.
            Log.e("DeviceSyncService", "【发送门锁删除广播失败】", e);
        }
    }

    @Override
    public final void onCommand(String error) {
        // Code 0 tells LockPermissionRunnable that the fetch failed; the success path posts 1.
        final int i = 0;
        switch (kind) {
            case 2:
                Log.w("DeviceSyncService", "删除门锁失败: " + (String) data + ", error: " + error);
                return;
            case 3:
                Log.w("LockPermissionCenter",
                        "【同步设备】从服务器获取门锁列表失败: " + error);
                ((LockPermissionCenterActivity) target)
                        .runOnUiThread(new app.lock.LockPermissionRunnable(this, i));
                return;
            case 4:
                // Kind 4 failures are only logged, with no UI update.
                LogUtil.log("权限同步失败: ", error, "SharedPermissionsManage");
                return;
            default:
                ((DeviceConfigActivity) target)
                        .runOnUiThread(new UiTaskRunnable(this, 22, error));
        }
    }

    @Override
    public final void onStatus(final int statusCode) {
        // Ignores statusCode and always casts target to SharedPermissionsManageActivity.
        Context activity = (SharedPermissionsManageActivity) target;
        try {
            Intent intent = new Intent("com.telrirel.bledemo.PERMISSION_CHANGED");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("lockMac", (String) data);
            intent.putExtra("action", "updated");
            intent.putExtra("needReloadDevices", true);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("SharedPermissionsManage", "发送权限变更广播失败", e);
        }
    }

    @Override
    public void onSuccess2(final Object type) {
        switch (kind) {
            case 3:
                LockPermissionCenterActivity activity = (LockPermissionCenterActivity) target;
                try {
                    // A result that is not an array is dropped without any UI update.
                    if (type instanceof JSONArray) {
                        JSONArray array = (JSONArray) type;
                        int count = array.length();
                        DeviceManager store = DeviceManager.getInstance(activity);
                        for (int i = 0; i < count; i++) {
                            JSONObject target = array.getJSONObject(i);
                            String address = target.optString("lock_mac");
                            // Falls back to the MAC as the display name.
                            String name = target.optString("lock_name", address);
                            // Skips empty MACs and locks already in the store, so existing local
                            // entries are never overwritten.
                            if (!TextUtils.isEmpty(address) && store.getDevice(address) == null) {
                                BluetoothDevice device = new BluetoothDevice();
                                device.setAddress(address);
                                device.setName(name);
                                String ownerId = target.optString("owner_id");
                                // Shared when an owner is given and differs from data, the current
                                // user. Owner "u1" with data "u2" is shared, and an empty owner_id
                                // is not.
                                device.setShared(!TextUtils.isEmpty(ownerId) && !ownerId.equals(data));
                                device.setOwnerId(ownerId);
                                store.addDevice(device);
                            }
                        }
                        // Posted once after the loop; an exception partway keeps the devices
                        // already added but skips this notification.
                        activity.runOnUiThread(
                                new LockPermissionRunnable(this, 1));
                    }
                } catch (Exception e) {
                    Log.e("LockPermissionCenter",
                            "【同步设备】解析服务器数据失败",
                            e);
                }
                break;
            default:
                DeviceConfigActivity configActivity = (DeviceConfigActivity) target;
                if (type instanceof JSONObject) {
                    JSONObject response = (JSONObject) type;
                    // Missing fields default to -1, so they fail the check below.
                    int unlockDuration = response.optInt("unlock_time", -1);
                    int waitTime = response.optInt("wait_time", -1);
                    int closeTime = response.optInt("close_time", -1);
                    int deviceType = response.optInt("device_attr", -1);
                    String name = response.optString("lock_name", "");

                    // All three timings must be positive and device_attr non-negative; unlock_time
                    // 0, for example, shows a toast and closes the screen.
                    if (unlockDuration > 0 && waitTime > 0
                            && closeTime > 0 && deviceType >= 0) {
                        // With no device loaded, one is built from the address in data, with a
                        // default name when lock_name is empty.
                        if (configActivity.device == null) {

                            configActivity.device = new BluetoothDevice();
                            configActivity.device.setAddress((String) data);
                            configActivity.device.setName((name == null)
                                    || name.isEmpty() ? "门锁" : name);

                        } else if (name != null && !name.isEmpty()) {
                            configActivity.device.setName(name);
                        }
                        configActivity.device.setOpenTime(unlockDuration);
                        configActivity.device.setWaitTime(waitTime);
                        configActivity.device.setCloseTime(closeTime);
                        configActivity.device.setAttribute(deviceType);

                        try {
                            // A failed save or access-time update is logged, and the screen is
                            // still refreshed with the in-memory values.
                            configActivity.deviceRepository.
                                    updateDeviceWithoutSync(
                                            configActivity.device);
                            configActivity.deviceRepository
                                    .recordAccessTime(
                                            configActivity.device
                                                    .getAddress());
                        } catch (Exception e) {
                            Log.e("DeviceConfigActivity",
                                    "保存设备到数据库失败", e);
                        }
                        configActivity.runOnUiThread(
                                new DispatchRunnable(20, this));
                    } else {

                        Toast.makeText(configActivity, "服务器返回的门锁参数无效，请稍后重试",
                                Toast.LENGTH_SHORT).show();
                        // The screen closes instead of showing invalid parameters.
                        configActivity.finish();
                    }
                } else {
                    Toast.makeText(configActivity,
                            "服务器返回数据格式错误",
                            Toast.LENGTH_SHORT)
                            .show();
                    // A non-object response also closes the screen.
                    configActivity.finish();
                }

                break;
        }
    }

}
