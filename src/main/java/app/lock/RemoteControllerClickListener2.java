/*
 * Handles the buttons on the remote controller detail screen, with mode choosing the action. Mode
 * 0 lists every device held by DeviceManager in a dialog and hands the choice to a
 * DialogClickListener. Mode 1 opens permission management, but only for a logged-in owner. Any
 * other mode checks online state, login and the permission record before a remote unlock, which
 * here only shows a toast. Each branch first needs activity.controller to be loaded and shows a
 * toast if it is not.
 */
package app.lock;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.lock.callback.DeviceManager;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LoginActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import session.SessionManager;

import java.util.List;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * 遥控器详情页面点击事件监听器，处理多个按钮的点击事件。
 */
public final class RemoteControllerClickListener2
        implements View.OnClickListener {

    public final RemoteControllerDetailActivity activity;
    public final int mode;

    public RemoteControllerClickListener2(RemoteControllerDetailActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                RemoteController refreshedController = activity.controller;
                if (refreshedController == null) {
                    Toast.makeText(activity, "遥控器信息不存在", Toast.LENGTH_SHORT).show();
                    break;
                }
                app.lock.callback.DeviceManager repo = app.lock.callback.DeviceManager.getInstance(activity);
                List<BluetoothDevice> allPhysicalDevices = repo.getDevices();
                // With no devices there is nothing to choose, so the user is told to add one on
                // the home screen and no dialog opens.
                if (allPhysicalDevices.isEmpty()) {
                    Toast.makeText(activity, "当前没有可用设备，请先在首页添加", Toast.LENGTH_SHORT).show();
                    break;
                }
                String[] deviceNames = new String[allPhysicalDevices.size()];
                for (int i4 = 0; i4 < allPhysicalDevices.size(); i4++) {
                    BluetoothDevice dev = allPhysicalDevices.get(i4);
                    // An empty or null name falls back to the address, so an unnamed device is
                    // listed by its MAC. Each index in deviceNames matches the same index in
                    // allPhysicalDevices.
                    deviceNames[i4] = TextUtils.isEmpty(dev.getName()) ? dev.getAddress() : dev.getName();
                }
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                dialogBuilder.setTitle("选择要添加的设备");
                // The listener gets the same list with code 2, so a tapped row index maps back to
                // the same device.
                DialogClickListener listener = new DialogClickListener(activity, allPhysicalDevices, 2);
                dialogBuilder.setItems(deviceNames, listener);
                // A null listener on the negative button just dismisses the dialog.
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                break;
            case 1:
                RemoteController refreshedControllerMgr = activity.controller;
                if (refreshedControllerMgr == null) {
                    Toast.makeText(activity, "遥控器信息不存在", Toast.LENGTH_SHORT).show();
                    break;
                }
                SessionManager sessionPhone = SessionManager.getInstance();
                // This branch gates login on hasPhone, while the unlock branch checks userId
                // directly for null or empty.
                if (!sessionPhone.hasPhone()) {
                    Toast.makeText(activity, "权限管理功能需要登录，请先登录", Toast.LENGTH_LONG).show();
                    Intent intentLogin = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intentLogin);
                    break;
                }
                String currentPhone = (String) sessionPhone.userId;
                // The permission record is looked up by controller id and phone. Only a non-null
                // record with isOwner true opens PermissionManagementActivity, which receives the
                // id as the controller_id extra.
                RemotePermission permission = RemoteControllerManager.getInstance().getOrGrantOwner(activity.controller.controllerId, currentPhone);
                if (permission != null && permission.isOwner()) {
                    Intent intentMgr = new Intent(activity, PermissionManagementActivity.class);
                    intentMgr.putExtra("controller_id", activity.controller.controllerId);
                    activity.startActivity(intentMgr);
                } else {
                    Toast.makeText(activity, "您没有权限管理该遥控器", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                RemoteController controller = activity.controller;
                if (controller == null) {
                    Toast.makeText(activity, "遥控器信息不存在", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Online state is checked before login, so an offline controller never sends the
                // user to login.
                if (!controller.isOnline) {
                    Toast.makeText(activity, "遥控器不在线，无法远程开锁", Toast.LENGTH_SHORT).show();
                    break;
                }
                SessionManager session = SessionManager.getInstance();
                String phone = (String) session.userId;
                if (phone == null || phone.isEmpty()) {
                    // Without a logged-in phone the user is sent to login before any lookup.
                    Toast.makeText(activity, "远程开锁功能需要登录，请先登录", Toast.LENGTH_LONG).show();
                    Intent intentUnlockLogin = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intentUnlockLogin);
                    break;
                }
                RemotePermission myPerm = RemoteControllerManager.getInstance()
                        .getOrGrantOwner(activity.controller.controllerId, phone);
                // Expired is checked first, so an expired owner still sees the expired message. A
                // non-owner sees the scope hint. A missing record still gets the plain online
                // message.
                if (myPerm != null) {
                    if (myPerm.isExpired()) {
                        Toast.makeText(activity, "您的权限已过期", Toast.LENGTH_SHORT).show();
                    } else if (!myPerm.isOwner()) {
                        Toast.makeText(activity, "提示：您仅能操作被授权范围内的门锁", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "远程开锁功能测试 - 遥控器在线且您有权限", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "远程开锁功能测试 - 遥控器在线", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
