package listener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh listener of the lock permission center: onCancel is its onRefresh.
 */
public interface OnPermissionResult extends SwipeRefreshLayout.OnRefreshListener {
    void onCancel();

    @Override
    default void onRefresh() {
        onCancel();
    }
}
