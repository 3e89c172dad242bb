/*
 * Stops the refresh indicator of the LockGatewayAssociationActivity stored in host.store, the same
 * way for every kind. host.store must hold that activity type, or the cast throws.
 */
package app.lock;

import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import app.api.PermissionManager;

public final class StopRefreshRunnable implements Runnable {
    public final int kind;
    public final PermissionManager host;

    public StopRefreshRunnable(PermissionManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((LockGatewayAssociationActivity) host.store).refreshLayout.setRefreshing(false);
                break;
            default:
                ((LockGatewayAssociationActivity) host.store).refreshLayout.setRefreshing(false);
                break;
        }
    }
}
