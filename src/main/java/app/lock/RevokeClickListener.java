/*
 * Handles the two clicks of revoking a shared permission. Kind 0 opens a confirmation dialog whose
 * positive button is a kind 1 listener for the same permission. Kind 1 reloads the record by id
 * from the local remote_permissions table and checks that the current user owns its controller and
 * is not revoking their own owner record. It then revokes through the server on a new thread when
 * an API client and the controller's deviceId are both present, or otherwise deletes the record
 * locally. Every failure is reported through DeviceTransferHandler.onCommand.
 */
package app.lock;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import app.activity.DeviceTransferHandler;
import app.api.ApiHolder;
import app.api.BackgroundTask;
import app.ble.tasks.TaskRunnable;
import app.lock.sync.PermissionCallback;
import app.permission.share.PermissionShareManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class RevokeClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PermissionManagementActivity activity;
    /**
     * Only its id and userName are read directly; the whole object is passed to
     * DeviceTransferHandler and to the local success runnable.
     */
    public final RemotePermission revocationToken;

    public RevokeClickListener(PermissionManagementActivity permissionManagementActivity, RemotePermission remotePermission, int i) {
        this.kind = i;
        this.activity = permissionManagementActivity;
        this.revocationToken = remotePermission;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PermissionManagementActivity permissionManagementActivity = this.activity;
        RemotePermission remotePermission = this.revocationToken;
        switch (this.kind) {
            case 0:
                int i2 = PermissionManagementActivity.DEFAULT_MODE;
                permissionManagementActivity.getClass();
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(permissionManagementActivity);
                dialogBuilder.setTitle("确认撤销");
                dialogBuilder.setMessage("确定要撤销用户 " + remotePermission.userName + " 的权限吗？");
                dialogBuilder.setPositiveButton("确定", new RevokeClickListener(permissionManagementActivity, remotePermission, 1));
                // A null listener means cancel only dismisses the dialog.
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                return;
            default:
                int i3 = PermissionManagementActivity.DEFAULT_MODE;
                permissionManagementActivity.getClass();
                PermissionShareManager permissionShareManager = PermissionShareManager.getInstance();
                // Checks run against the stored record fetched by this id, not the passed object,
                // so stale fields on the passed object do not affect the decision.
                long j = remotePermission.id;
                DeviceTransferHandler deviceTransferHandler = new DeviceTransferHandler(permissionManagementActivity, remotePermission);
                permissionShareManager.getClass();
                try {
                    if (permissionShareManager.context == null) {
                        deviceTransferHandler.onCommand("系统未初始化");
                        return;
                    }
                    RemoteControllerManager remoteControllerManager = RemoteControllerManager.getInstance();
                    Cursor query = remoteControllerManager.dbHelper.getReadableDatabase().query("remote_permissions", null, "id = ?", new String[]{String.valueOf(j)}, null, null, null);
                    // Only the first matching row is used; no row yields null and the
                    // record-missing message.
                    RemotePermission remotePermission2 = query.moveToFirst() ? RemoteControllerManager.permissionFromCursor(query) : null;
                    query.close();
                    if (remotePermission2 == null) {
                        deviceTransferHandler.onCommand("权限记录不存在");
                        return;
                    }
                    // The owner record is looked up for the current user's id on the record's
                    // controller; a null result or a non-owner record stops the revocation.
                    RemotePermission orGrantOwner = remoteControllerManager.getOrGrantOwner(remotePermission2.controllerId, permissionShareManager.userId);
                    if (orGrantOwner == null || !orGrantOwner.isOwner()) {
                        deviceTransferHandler.onCommand("你没有权限撤销此权限");
                        return;
                    }
                    // Example: current user u1 revoking u1's own owner record is refused, but u1
                    // revoking a non-owner record of u1, or any record of another user, continues.
                    if (permissionShareManager.userId.equals(remotePermission2.userId) && remotePermission2.isOwner()) {
                        deviceTransferHandler.onCommand("不能撤销自己的管理员权限");
                        return;
                    }
                    RemoteController controllerById = remoteControllerManager.getControllerById(remotePermission2.controllerId);
                    String str = controllerById != null ? controllerById.deviceId : null;
                    ApiHolder apiHolder = permissionShareManager.apiClient;
                    // Revoke on the server when possible, otherwise only delete the local record
                    if (apiHolder != null && str != null) {
                        Long valueOf = Long.valueOf(j);
                        String str2 = remotePermission2.userId;
                        String str3 = permissionShareManager.userId;
                        // The callback carries the manager, permission id and handler into the
                        // background task; this method returns at once without waiting for the
                        // thread.
                        PermissionCallback permissionCallback = new PermissionCallback();
                        permissionCallback.manager = remoteControllerManager;
                        permissionCallback.permissionId = j;
                        permissionCallback.handler = deviceTransferHandler;
                        new Thread(new BackgroundTask(apiHolder, valueOf, str, str2, permissionCallback, str3)).start();
                        return;
                    }
                    if (remoteControllerManager.deletePermission(j)) {
                        // On a successful local delete, TaskRunnable kind 28 runs on the UI thread
                        // with the original permission object.
                        permissionManagementActivity.runOnUiThread(new TaskRunnable(deviceTransferHandler, 28, remotePermission));
                        return;
                    }
                    deviceTransferHandler.onCommand("删除权限失败");
                    return;
                } catch (Exception e) {
                    Log.e("PermissionShareManager", "撤销权限处理失败", e);
                    String message = e.getMessage();
                    // A null or empty exception message is replaced by the class name, so a
                    // NullPointerException with no message reports its simple name after the
                    // prefix.
                    deviceTransferHandler.onCommand("撤销权限处理失败: " + (message != null && !message.isEmpty() ? message : e.getClass().getSimpleName()));
                    return;
                }
        }
    }
}
