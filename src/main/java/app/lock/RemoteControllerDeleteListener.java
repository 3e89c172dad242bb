/*
 * Deletes a lock from a remote controller in two steps. Mode 0 runs on the first tap and opens a
 * confirmation dialog whose delete button is a new instance of this listener, with mode 1 and the
 * same entry. Any other mode shows a progress message and sends an MQTT lock config for the
 * controller's device. That config carries the entry's flags, the given MAC string, a 16-byte
 * zeroed array and zero values, and the reply goes to a PermissionManager.
 */
package app.lock;

import android.content.DialogInterface;

import app.api.PermissionManager;
import app.dispatch.MqttManager;
import app.permission.share.PermissionEntry;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * 遥控器详情页面删除门锁确认弹窗点击事件监听器。
 */
public final class RemoteControllerDeleteListener
        implements DialogInterface.OnClickListener {

    public final RemoteControllerDetailActivity activity;
    public final PermissionEntry lock;
    public final int mode;

    public RemoteControllerDeleteListener(RemoteControllerDetailActivity activity,
                                          PermissionEntry lock, int mode) {
        this.activity = activity;
        this.lock = lock;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        PermissionEntry pEntry = lock;
        RemoteControllerDetailActivity a = activity;
        switch (mode) {
            case 0: {
                MaterialAlertDialogBuilder confirmDialog = new MaterialAlertDialogBuilder(a);
                confirmDialog.setTitle("确认删除");
                confirmDialog.setMessage("确定要删除这个门锁吗?");
                confirmDialog.setPositiveButton("删除",
                        new RemoteControllerDeleteListener(a, pEntry, 1));
                confirmDialog.setNegativeButton("取消", null);
                confirmDialog.show();
                break;
            }
            default:
                a.statusText.setText("正在删除门锁...");
                byte[] emptyBle = new byte[16];
                // a.controller is dereferenced here, so the controller must already be loaded when
                // the delete is confirmed.
                MqttManager.getInstance().sendLockConfig(
                        a.controller.deviceId, pEntry.flags,
                        "00:00:00:00:00:00", emptyBle, 0, 0, 0, 0,
                        new PermissionManager(a, 4, pEntry));
                break;
        }
    }
}
