package app.lock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.memory.PermissionResult;

/**
 * Holds state for one screen job: the counts of a lock association batch (ActivityActionListener
 * kind 1, MultiCallback kind 9, LockAssociationTask), or the check button, progress bar and status
 * text of the permission check on PermissionManagementActivity. value is the batch total there,
 * and the check state here: 2 checking, 3 owner, 4 denied, 1 error.
 */
public final class ActivityHolder {
    public Object activity;
    public String lockMac;
    public String userId;
    public int[] successCount;
    public int[] failCount;
    public int value;
    public int mode;
    public Object listeners;
    public Object button;
    public Object progressBar;
    public Object statusText;

    public void showLoading() {
        this.value = 2;
        update(false, "检查权限中...", View.VISIBLE, null);
    }

    public void applyResult(PermissionResult result) {
        this.value = result.isOwner ? 3 : 4;
        update(true, result.isOwner ? "添加权限" : "无添加权限", View.GONE, result.message);
    }

    public void showDeniedState() {
        this.value = 4;
        update(true, "无添加权限", View.GONE, "您没有该遥控器的管理权限");
        if (this.activity != null) {
            Toast.makeText((android.content.Context) this.activity, "您没有该遥控器的管理权限", Toast.LENGTH_SHORT).show();
        }
    }

    public void showError(String message) {
        this.value = 1;
        update(true, "重新检查", View.GONE, message);
    }

    private void update(boolean enabled, String buttonText, int progressVisibility, String status) {
        if (this.button != null) {
            ((Button) this.button).setEnabled(enabled);
            ((Button) this.button).setText(buttonText);
        }
        if (this.progressBar != null) {
            ((View) this.progressBar).setVisibility(progressVisibility);
        }
        if (this.statusText != null) {
            ((TextView) this.statusText).setVisibility(status == null ? View.GONE : View.VISIBLE);
            ((TextView) this.statusText).setText(status);
        }
    }
}
