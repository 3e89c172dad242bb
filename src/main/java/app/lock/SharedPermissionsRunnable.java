/*
 * Applies an owner or non-owner result to the shared-permissions screen. Every mode switches the
 * screen's owner mode from flag, then loads, refreshes, reveals the add-share button or stops the
 * pull-to-refresh spinner, depending on the mode. It reads and writes the activity's views and its
 * isOwner field, so it belongs on the main thread. A null flag throws NullPointerException
 * wherever an if test unboxes it.
 */
package app.lock;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

/**
 * 根据是否为店主更新共享权限管理页面，mode 选择具体的处理步骤。
 */
public final class SharedPermissionsRunnable implements Runnable {

    public final SharedPermissionsManageActivity activity;
    public final int mode;
    public final Boolean flag;

    public SharedPermissionsRunnable(SharedPermissionsManageActivity activity, Boolean flag, int mode) {
        this.activity = activity;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 loads the shared-permission list only for an owner; a non-owner gets the
            // restricted mode with nothing loaded.
            case 0:
                if (flag) {
                    activity.setOwnerMode(true);
                    activity.loadSharedPermissions();
                } else {
                    activity.setOwnerMode(false);
                }
                break;
            case 1:
                // Mode 1 stores the role in isOwner first, which is the value later mode-2 runs
                // compare against.
                activity.isOwner = flag;

                // 设置权限模式
                activity.setOwnerMode(flag);

                // 店主：确保添加共享按钮可见
                if (flag) {
                    // Forces the button visible only when it exists and is not already VISIBLE,
                    // and logs a warning so a wrong initial state shows up in the log.
                    if (activity.addShareButton != null && activity.addShareButton.getVisibility() != View.VISIBLE) {
                        Log.w("SharedPermissionsManage", "[初始化] 按钮状态不正确，强制设置为VISIBLE");
                        activity.addShareButton.setVisibility(View.VISIBLE);
                    }
                }

                // 根据身份加载不同的权限列表
                if (flag) {
                    // 店主：加载共享权限列表
                    activity.loadSharedPermissions();
                } else {
                    // 非店主：加载自己的权限
                    activity.loadMyPermission();
                }
                break;
            case 2:
                // When the role differs from the stored isOwner, the mode is switched and a toast
                // announces the grant or the revocation, with no refresh in that branch. An
                // unchanged role only refreshes the permissions.
                if (flag != activity.isOwner) {
                    // 权限发生了变化
                    activity.setOwnerMode(flag);

                    if (flag) {
                        Toast.makeText(activity, "您已获得此门锁的管理权限", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "您的管理权限已被收回", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    activity.refreshPermissions();
                }
                break;
            case 3:
                activity.setOwnerMode(flag);
                activity.refreshPermissions();
                break;
            default:
                // Any other mode also ends pull-to-refresh. addShareButton and swipeRefresh are
                // both null-checked before use.
                activity.setOwnerMode(flag);

                // 店主：显示按钮
                if (flag) {
                    if (activity.addShareButton != null) {
                        activity.addShareButton.setVisibility(View.VISIBLE);
                    }
                }

                // 停止刷新动画
                if (activity.swipeRefresh != null) {
                    activity.swipeRefresh.setRefreshing(false);
                }
                break;
        }
    }
}
