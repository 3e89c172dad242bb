package app.lock;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.ble.tasks.BleBroadcastReceiver;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import listener.OnPermissionResult;

public final class LockPermissionResultHandler implements ActivityResultCallback, OnPermissionResult {
    public final int mode;
    public final LockPermissionCenterActivity activity;

    public LockPermissionResultHandler(LockPermissionCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // listener.OnPermissionResult
    public void onCancel() {
        this.activity.refresh();
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        switch (this.mode) {
            case 0:
                LockPermissionCenterActivity activity = this.activity;
                ActivityResult activityResult = (ActivityResult) obj;
                if (activityResult.getResultCode() == -1) {
                    activity.getSharedPreferences("lock_permission_center", 0).edit().putBoolean("has_logged_in", true).apply();
                    activity.setContentView(R.layout.activity_lock_permission_center);
                    activity.bindViews();
                    activity.initTitleBar();
                    activity.receiver = new BleBroadcastReceiver(3, activity);
                    activity.loadDevices();
                    activity.refreshAdapter();
                    return;
                }
                activity.finish();
                return;
            case 1:
                LockPermissionCenterActivity activity2 = this.activity;
                ActivityResult activityResult2 = (ActivityResult) obj;
                if (activityResult2.getResultCode() == -1) {
                    activity2.loadDevices();
                    activity2.refreshAdapter();
                    return;
                }
                return;
            default:
                LockPermissionCenterActivity activity3 = this.activity;
                ActivityResult activityResult3 = (ActivityResult) obj;
                if (activityResult3.getResultCode() == -1) {
                    activity3.loadDevices();
                    activity3.refreshAdapter();
                    return;
                }
                return;
        }
    }
}
