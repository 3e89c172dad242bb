/*
 * Finishes a refresh of the shared-permissions screen for the activity held in the
 * ConnectRequest's second field. Kind 0 redraws the adapter and shows either the empty view or the
 * list; any other kind shows a short load-failure toast. Both stop the swipe-refresh spinner when
 * that layout exists.
 */
package app.lock;

import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.sync.ConnectRequest;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

public final class ListRefreshTask implements Runnable {
    public final int kind;
    public final ConnectRequest holder;

    public ListRefreshTask(ConnectRequest connectRequest, int i) {
        this.kind = i;
        this.holder = connectRequest;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The holder's second field must be a SharedPermissionsManageActivity, otherwise
                // this cast throws ClassCastException.
                SharedPermissionsManageActivity sharedPermissionsManageActivity = (SharedPermissionsManageActivity) this.holder.second;
                sharedPermissionsManageActivity.shareList.size();
                sharedPermissionsManageActivity.permissionAdapter.notifyDataSetChanged();
                // 0 is View.VISIBLE and 8 is View.GONE, so exactly one of the empty view and the
                // list is shown; an empty shareList shows the empty view.
                if (sharedPermissionsManageActivity.shareList.isEmpty()) {
                    sharedPermissionsManageActivity.emptyView.setVisibility(0);
                    sharedPermissionsManageActivity.recyclerView.setVisibility(8);
                } else {
                    sharedPermissionsManageActivity.emptyView.setVisibility(8);
                    sharedPermissionsManageActivity.recyclerView.setVisibility(0);
                }
                SwipeRefreshLayout swipeRefreshLayout = sharedPermissionsManageActivity.swipeRefresh;
                // swipeRefresh may be null, in which case the spinner state is not touched.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                return;
            default:
                SharedPermissionsManageActivity sharedPermissionsManageActivity2 = (SharedPermissionsManageActivity) this.holder.second;
                Toast.makeText(sharedPermissionsManageActivity2, "数据加载失败，请稍后重试", 0).show();
                SwipeRefreshLayout swipeRefreshLayout2 = sharedPermissionsManageActivity2.swipeRefresh;
                if (swipeRefreshLayout2 != null) {
                    swipeRefreshLayout2.setRefreshing(false);
                    return;
                }
                return;
        }
    }
}
