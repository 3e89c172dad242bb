/*
 * Runnable that reports a sync outcome on the UI in one of two modes set by the constructor: kind
 * 0 toasts the result on a LockPermissionCenterActivity and reloads its list, and kind 1 pushes a
 * device's online state, and possibly a battery value, into a MainActivity before refreshing it.
 */
package app.lock;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lock.callback.ActivityHolder2;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

public final class SyncResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String message;
    public final boolean success;
    public final int retryCount;

    public SyncResultTask(LockPermissionCenterActivity target, boolean success, String message, int retryCount) {
        this.kind = 0;
        this.target = target;
        this.success = success;
        this.message = message;
        this.retryCount = retryCount;
    }

    public SyncResultTask(ActivityHolder2 target, String message, boolean success, int retryCount) {
        this.kind = 1;
        this.target = target;
        this.message = message;
        this.success = success;
        this.retryCount = retryCount;
    }

    @Override
    public final void run() {
        int retries = this.retryCount;
        boolean succeeded = this.success;
        String text = this.message;
        Object owner = this.target;
        switch(kind) {
            case 0:
                int ignored = LockPermissionCenterActivity.NO_FLAG;
                LockPermissionCenterActivity record = (LockPermissionCenterActivity) owner;

                try {
                    SwipeRefreshLayout refreshLayout = record.swipeRefresh;
                    // The toast appears only when a pull-to-refresh spinner was running, and that
                    // spinner is stopped first; the reload below runs either way.
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                        StringBuilder builder;
                        if (succeeded) {
                            if (retries > 0) {
                                builder = new StringBuilder();
                                Toast.makeText(record, builder.append("同步成功 (重试").append(retries).append("次)").toString(), 0).show();
                            } else {
                                Toast.makeText(record, "同步成功", 0).show();
                            }
                        } else {
                            // Failure text gains a colon and the message when the message is
                            // non-empty, then a retry suffix when retries is positive, so message
                            // "timeout" with 2 retries gives the failure prefix, the message, then
                            // the retried-2-times suffix; failures use a long toast, successes a
                            // short one.
                            builder = TextUtils.isEmpty(text) ? (new StringBuilder()).append("同步失败") : (new StringBuilder()).append("同步失败: ").append(text);
                            text = retries > 0 ? builder.append(" (已重试").append(retries).append("次)").toString() : builder.toString();
                            Toast.makeText(record, (CharSequence) text, 1).show();
                        }
                    }

                    record.loadDevices();
                    record.refreshAdapter();
                } catch (Exception e) {
                    Log.e("LockPermissionCenter", "显示同步结果反馈异常", e);
                }
                break;
            default:
                MainActivity mainActivity = ((ActivityHolder2) owner).activity;
                MainActivity.updateRemoteOnlineStatus(mainActivity, text, succeeded);
                // retryCount is passed to setDeviceBattery only when it lies between 1 and 5;
                // other values skip the battery update.
                if (retries >= 1 && retries <= 5) {
                    MainActivity.setDeviceBattery(mainActivity, text, retries);
                }

                mainActivity.refreshUi();
        }

    }
}
