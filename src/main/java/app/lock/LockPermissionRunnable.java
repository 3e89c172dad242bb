package app.lock;

import app.sync.SyncCallback;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

public final class LockPermissionRunnable implements Runnable {
    public final int mode;
    public final SyncCallback target;

    public LockPermissionRunnable(SyncCallback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                SyncCallback callback = this.target;
                LockPermissionCenterActivity lockPermissionCenterActivity = (LockPermissionCenterActivity) callback.target;
                lockPermissionCenterActivity.loadDevices();
                lockPermissionCenterActivity.refreshAdapter();
                return;
            default:
                SyncCallback callback2 = this.target;
                LockPermissionCenterActivity lockPermissionCenterActivity2 = (LockPermissionCenterActivity) callback2.target;
                lockPermissionCenterActivity2.loadDevices();
                lockPermissionCenterActivity2.refreshAdapter();
                return;
        }
    }
}
