/*
 * Result listener for adding a lock slot to a remote controller, with all slot details captured at
 * construction. onCommand reports the incoming message as the failure reason. onStatus saves the
 * slot through the RemoteControllerManager singleton, taking open, wait and close times from the
 * captured device. If the save succeeds it clears the status line and reloads the slot list, and
 * if not it shows a save-failure message.
 */
package app.lock;

import android.widget.Toast;

import app.dispatch.TopicListener;
import app.permission.share.RemoteControllerManager;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;

/**
 * 添加门锁槽位的结果回调
 */
public final class LockAddResultCallback implements TopicListener {

    public final RemoteControllerDetailActivity activity;
    public final int slot;
    public final String lockName;
    public final String lockCode;
    public final int lockType;
    public final BluetoothDevice device;

    public LockAddResultCallback(RemoteControllerDetailActivity activity,
                                 int slot, String lockName, String lockCode, int lockType, BluetoothDevice device) {
        this.activity = activity;
        this.slot = slot;
        this.lockName = lockName;
        this.lockCode = lockCode;
        this.lockType = lockType;
        this.device = device;
    }

    /**
     * The message is shown as the failure reason in both a short toast and the activity's status
     * line, so the user still sees it after the toast disappears.
     */
    @Override
    public final void onCommand(String message) {
        Toast.makeText(activity, "门锁配置失败: " + message, Toast.LENGTH_SHORT).show();
        activity.statusText.setText("门锁配置失败: " + message);
    }

    /**
     * The incoming message is not used here; the captured device must be non-null because its
     * three timing getters are read.
     */
    @Override
    public final void onStatus(String message) {
        RemoteControllerManager manager = RemoteControllerManager.getInstance();
        boolean saved = manager.addLockSlot(
                activity.controller.controllerId,
                slot,
                lockName,
                lockCode,
                lockType,
                device.getOpenTime(),
                device.getWaitTime(),
                device.getCloseTime()
        );

        // Only a true result from addLockSlot triggers loadSlots, so a failed save leaves the
        // shown slot list as it was.
        if (saved) {
            Toast.makeText(activity, "门锁添加成功", Toast.LENGTH_SHORT).show();
            activity.statusText.setText("");
            activity.loadSlots();
        } else {
            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
            activity.statusText.setText("门锁配置失败");
        }
    }
}
