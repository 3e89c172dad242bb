/*
 * Moves sync results and refresh requests onto a MainActivity. applyUserInfo feeds the permission
 * and gateway maps into the activity's view model and schedules a PermissionUpdateTask on the UI
 * thread before and after those updates. refreshStatus hands a refresh to the UI manager's
 * handler, or to the activity's UI thread when there is no UI manager.
 */
package app.lock;

import com.telrirel.bledemo.MainActivity;

import app.device2.DeviceRepositoryViewModel;
import app.device2.SyncResultMaps;
import app.dispatch.ActionDispatcher;
import app.lock.callback.PermissionUpdateTask;

import java.util.HashMap;

public final class MainViewUpdater {
    public MainActivity activity;

    public MainViewUpdater(MainActivity activity) {
        this.activity = activity;
    }

    public void applyUserInfo(SyncResultMaps maps) {
        MainActivity activity = this.activity;
        // With no view model nothing is applied, and neither UI task is scheduled.
        if (activity.mainViewModel != null) {
            activity.runOnUiThread(new PermissionUpdateTask(this, maps, 0));
            activity.mainViewModel.updateRemotePermissions(maps.remotePermissions);
            activity.mainViewModel.updateBlePermissions(maps.permissions);
            activity.mainViewModel.updateGatewayIds(maps.gateways);
            DeviceRepositoryViewModel viewModel = activity.mainViewModel;
            HashMap remotePermissions = maps.remotePermissions;
            if (remotePermissions != null) {
                // The status LiveData gets a new HashMap, so later puts or removes on
                // maps.remotePermissions do not change the posted value.
                HashMap copiedPermissions = new HashMap<>(remotePermissions);
                viewModel.statusMap.postValue(copiedPermissions);
                remotePermissions.size();
            }
            activity.runOnUiThread(new PermissionUpdateTask(this, maps, 1));
        }
    }

    public void refreshStatus() {
        MainUiManager uiManager = this.activity.uiManager;
        // A UI manager takes precedence, and the activity's own swipe layout is used only when
        // uiManager is null. On either path nothing is posted if the layout it checks is null.
        if (uiManager != null) {
            if (uiManager.refreshLayout != null) {
                System.currentTimeMillis();
                uiManager.mainHandler.post(new ActionDispatcher(22, uiManager));
            }
        } else {
            MainActivity activity = this.activity;
            if (activity.swipeRefreshLayout != null) {
                activity.runOnUiThread(new DispatchRunnable(24, this));
            }
        }
    }

    public MainViewUpdater() {}
}
