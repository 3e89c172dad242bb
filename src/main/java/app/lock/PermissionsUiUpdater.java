/*
 * A UI-thread step for SharedPermissionsManageActivity, chosen by kind. Some kinds toast a
 * failure, and 0, 4 and 7 share the same network message. Some react to a successful update or
 * delete by reloading either the owner's shared list or the user's own permission. Others start
 * fetchPermissionsAsync and route its result to PermissionStatusConsumer and its error to
 * PermissionErrorHandler.
 */
package app.lock;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

public final class PermissionsUiUpdater implements Runnable {
    public final int kind;
    public final SharedPermissionsManageActivity activity;

    public PermissionsUiUpdater(SharedPermissionsManageActivity sharedPermissionsManageActivity, int i) {
        this.kind = i;
        this.activity = sharedPermissionsManageActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Toast.makeText(this.activity, "网络连接异常，请检查网络后重试", 0).show();
                return;
            case 1:
                // The result goes to consumer kind 3, which posts SharedPermissionsRunnable kind
                // 4; errors go to handler kind 3, which posts PermissionVerifyTask kind 3.
                this.activity.fetchPermissionsAsync().thenAcceptAsync(new PermissionStatusConsumer(this.activity, 3)).exceptionally(new PermissionErrorHandler(this.activity, 3));
                return;
            case 2:
                Toast.makeText(this.activity, "加载失败，请稍后重试", 0).show();
                // A load failure swaps the list for the empty view: visibility 0 shows the empty
                // view and 8 hides the list.
                this.activity.emptyView.setVisibility(0);
                this.activity.recyclerView.setVisibility(8);
                return;
            case 3:
                // Only for an owner whose button exists and is not visible is the button forced
                // visible and the state logged; every other case does nothing.
                if (this.activity.isOwner) {
                    View view = this.activity.addShareButton;
                    if (view != null) {
                        int visibility = view.getVisibility();
                        if (visibility != 0) {
                            Log.w("SharedPermissionsManage", "[更新UI] 延迟检查发现按钮被隐藏，强制显示: currentVisibility=" + visibility);
                            this.activity.addShareButton.setVisibility(0);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                Toast.makeText(this.activity, "网络连接异常，请检查网络后重试", 0).show();
                return;
            case 5:
                Toast.makeText(this.activity, "权限更新成功", 0).show();
                // Owners reload the list of permissions they shared; others reload only their own
                // permission.
                if (this.activity.isOwner) {
                    this.activity.loadSharedPermissions();
                    return;
                } else {
                    this.activity.loadMyPermission();
                    return;
                }
            case 6:
                Toast.makeText(this.activity, "更新失败，请稍后重试", 0).show();
                return;
            case 7:
                Toast.makeText(this.activity, "网络连接异常，请检查网络后重试", 0).show();
                return;
            case 8:
                Toast.makeText(this.activity, this.activity.isOwner ? "取消分享成功" : "删除权限成功", 0).show();
                if (this.activity.isOwner) {
                    this.activity.loadSharedPermissions();
                    return;
                } else {
                    // Unlike the owner path, a non-owner leaves the screen after a successful
                    // delete.
                    this.activity.loadMyPermission();
                    this.activity.finish();
                    return;
                }
            case 9:
                Toast.makeText(this.activity, "删除失败，请稍后重试", 0).show();
                return;
            case 10:
                this.activity.fetchPermissionsAsync().thenAcceptAsync(new PermissionStatusConsumer(this.activity, 1));
                return;
            default:
                // Any kind not listed, for example 11, uses consumer kind 0, which posts
                // SharedPermissionsRunnable kind 2, and error handler kind 1.
                this.activity.fetchPermissionsAsync().thenAcceptAsync(new PermissionStatusConsumer(this.activity, 0)).exceptionally(new PermissionErrorHandler(this.activity, 1));
                return;
        }
    }
}
