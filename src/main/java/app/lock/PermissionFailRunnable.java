/*
 * Runs when the share screen's permission check cannot be completed: it hides the share button,
 * disables the user input and sets a tip. Mode 0 shows a plain message; every other mode adds a
 * retry hint.
 */
package app.lock;

import android.view.View;

import app.sync.PermissionCheckCallback;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 权限校验失败时禁用分享界面的 Runnable
 */
public final class PermissionFailRunnable implements Runnable {
    public final int mode;
    public final PermissionCheckCallback owner;

    public PermissionFailRunnable(PermissionCheckCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // owner.pendingChecks must hold the LockPermissionShareActivity, or this cast
                // fails.
                LockPermissionShareActivity activity = (LockPermissionShareActivity) owner.pendingChecks;
                activity.shareButton.setVisibility(View.GONE);
                activity.userInput.setEnabled(false);
                activity.tipText.setText("无法验证权限");
                break;
            default:
                LockPermissionShareActivity act = (LockPermissionShareActivity) owner.pendingChecks;
                act.shareButton.setVisibility(View.GONE);
                act.userInput.setEnabled(false);
                act.tipText.setText("无法验证权限，请稍后重试");
                break;
        }
    }
}
