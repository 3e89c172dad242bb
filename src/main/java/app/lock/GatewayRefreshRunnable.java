/*
 * When run, takes the LockGatewayAssociationActivity held in owner.extra and passes that
 * activity's bound gateway id to its gateway adapter through setOwnerId, whatever the kind.
 */
package app.lock;

import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import app.dispatch.SortOrderManager;

public final class GatewayRefreshRunnable implements Runnable {
    public final int kind;
    public final SortOrderManager owner;

    public GatewayRefreshRunnable(SortOrderManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // owner.extra must hold a LockGatewayAssociationActivity by the time this runs, or
                // the cast throws ClassCastException.
                LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) owner.extra;
                activity.gatewayAdapter.setOwnerId(activity.boundGatewayId);
                break;
            default:
                activity = (LockGatewayAssociationActivity) owner.extra;
                activity.gatewayAdapter.setOwnerId(activity.boundGatewayId);
                break;
        }
    }
}
