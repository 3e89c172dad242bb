/*
 * Hands each pull-to-refresh gesture to the permissions Activity's refreshPermissions, and keeps
 * no state of its own.
 */
package app.lock;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

/**
 * 刷新回调（刷新权限列表）
 */
public final class PermissionRefreshCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final SharedPermissionsManageActivity activity;
    
    public PermissionRefreshCallback(SharedPermissionsManageActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onRefresh() {
        activity.refreshPermissions();
    }
}
