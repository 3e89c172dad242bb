/*
 * Runnable that refreshes a LockPermissionCenterActivity according to taskId, which is fixed at
 * construction: id 1 only redraws the adapter, id 5 reloads, redraws and stops an active
 * pull-to-refresh spinner, id 0 reposts a new task onto the UI thread with an id no case names,
 * and every other id reloads devices and then redraws.
 */
package app.lock;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

public final class ActivityTask implements Runnable {
    public final int taskId;
    public final LockPermissionCenterActivity activity;

    public ActivityTask(LockPermissionCenterActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LockPermissionCenterActivity centerActivity = this.activity;
        switch (taskId) {
            case 0:
                int ignored = LockPermissionCenterActivity.NO_FLAG;
                // Id 6 has no case of its own, so the reposted task takes the default branch and
                // reloads then redraws while running on the UI thread.
                this.activity.runOnUiThread(new ActivityTask(this.activity, 6));
                break;
            case 1:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.refreshAdapter();
                break;
            case 2:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.loadDevices();
                // loadDevices runs before refreshAdapter so the redraw sees whatever the load
                // changed.
                this.activity.refreshAdapter();
                break;
            case 3:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.loadDevices();
                this.activity.refreshAdapter();
                break;
            case 4:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.loadDevices();
                this.activity.refreshAdapter();
                break;
            case 5:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.loadDevices();
                this.activity.refreshAdapter();
                centerActivity = this.activity;
                SwipeRefreshLayout refreshLayout = centerActivity.swipeRefresh;
                // The null check covers a screen whose swipe layout is not set; an idle spinner is
                // left alone.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                break;
            default:
                ignored = LockPermissionCenterActivity.NO_FLAG;
                centerActivity.loadDevices();
                this.activity.refreshAdapter();
                break;
        }

    }

}
