/*
 * Applies confirmed device settings locally. It writes the name, open, wait and close times and
 * attribute onto the activity's device and saves it with updateDeviceWithoutSync. It then either
 * finishes the screen or lets the user retry, and logs each step at error level under the
 * activity's tag.
 */
package app.lock.callback;

import settings.LockCallback;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

public final class DeviceSaveRunnable implements Runnable {
    public final LockCallback holder;
    public final String deviceName;
    public final int openTime;
    public final int waitTime;
    public final int closeTime;
    public final int attribute;

    public DeviceSaveRunnable(LockCallback holder, String deviceName, int openTime, int waitTime, int closeTime, int attribute) {
        this.holder = holder;
        this.deviceName = deviceName;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
        this.attribute = attribute;
    }

    @Override
    public final void run() {
        LockCallback lockCallback = this.holder;
        // Throws NullPointerException at once if holder is null.
        lockCallback.getClass();
        String str = this.deviceName;
        int i = this.openTime;
        int i2 = this.waitTime;
        int i3 = this.closeTime;
        int i4 = this.attribute;
        Log.e("DeviceConfigActivity", "【服务器成功】准备更新本地数据库: name=" + str + ", open=" + i + ", wait=" + i2 + ", close=" + i3 + ", attr=" + i4);
        // The holder's activity field must be a DeviceConfigActivity, or the cast throws
        // ClassCastException.
        DeviceConfigActivity activity = (DeviceConfigActivity) lockCallback.activity;
        activity.device.setName(str);
        activity.device.setOpenTime(i);
        activity.device.setWaitTime(i2);
        activity.device.setCloseTime(i3);
        activity.device.setAttribute(i4);
        Log.e("DeviceConfigActivity", "【更新device对象】device.getName()=" + activity.device.getName() + ", device.getOpenTime()=" + activity.device.getOpenTime() + ", device.getWaitTime()=" + activity.device.getWaitTime() + ", device.getCloseTime()=" + activity.device.getCloseTime() + ", device.getAttribute()=" + activity.device.getAttribute());
        // The boolean result picks the success or failure branch below.
        boolean success = activity.deviceRepository.updateDeviceWithoutSync(activity.device);
        Log.e("DeviceConfigActivity", "【保存结果】updateDeviceWithoutSync返回: " + success);
        // Records the access time for this address whatever the save result.
        activity.deviceRepository.recordAccessTime(activity.device.getAddress());
        if (success) {
            // Reads the row back only to log the stored values; a null result just skips the log.
            BluetoothDevice updatedDevice = activity.deviceRepository.getDevice(activity.device.getAddress());
            if (updatedDevice != null) {
                Log.e("DeviceConfigActivity", "【验证保存】数据库中的值: name=" + updatedDevice.getName() + ", open=" + updatedDevice.getOpenTime() + ", wait=" + updatedDevice.getWaitTime() + ", close=" + updatedDevice.getCloseTime() + ", attr=" + updatedDevice.getAttribute());
            }
            try {
                Intent intent2 = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                // setPackage keeps the broadcast inside this app's own package.
                intent2.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent2);
            } catch (Exception e) {
                Log.e("DeviceConfigActivity", "发送设备更新广播失败", e);
            }
            Toast.makeText(activity, "修改成功", 0).show();
            activity.finish();
        } else {
            Toast.makeText(activity, "保存到本地失败", 0).show();
            // On a failed save the screen stays open and confirm is re-enabled, so the user can
            // submit again.
            activity.setConfirmEnabled(true);
        }
    }
}
