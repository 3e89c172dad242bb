package app.lock;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

/**
 * 刷新回调（刷新权限列表）
 */
public final class PermissionRefreshCallback implements n0.j_2 {
    public final SharedPermissionsManageActivity activity;
    
    public PermissionRefreshCallback(SharedPermissionsManageActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void a() {
        // Reloads the permission list in the activity each time the callback fires.
        activity.refreshPermissions();
    }
}
