/*
 * Refreshes the gateway status on the share activity held as the response handler's target. Both
 * type values end in the same refreshGatewayStatus call.
 */
package app.lock;

import android.text.TextUtils;

import app.lock.sync.ResponseHandler;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 刷新网关状态的 Runnable
 */
public final class RefreshRunnable implements Runnable {
    public final int type;
    public final ResponseHandler owner;

    public RefreshRunnable(ResponseHandler owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                // owner.target must be the LockPermissionShareActivity, or this cast fails.
                LockPermissionShareActivity activity = (LockPermissionShareActivity) owner.target;
                int idx = LockPermissionShareActivity.DEFAULT_INDEX;
                activity.refreshGatewayStatus();
                break;
            default:
                LockPermissionShareActivity act = (LockPermissionShareActivity) owner.target;
                if (act.controllerId <= 0) {
                    TextUtils.isEmpty(act.bindingCode);
                }
                act.refreshGatewayStatus();
                break;
        }
    }
}
