/*
 * Shows an error toast for the remote password flow and re-enables the confirm control, but only
 * while the owner's activity is neither finishing nor destroyed. RemotePasswordCallback posts mode
 * 0 when the server reply has no msgId, and this shows a response-abnormal message. It posts mode
 * 1 when handling the reply threw, and any mode other than 0 shows a processing-failed message.
 */
package app.lock.callback;

import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class ErrorToastTask implements Runnable {
    public final RemotePasswordCallback owner;
    public final int mode;

    public ErrorToastTask(RemotePasswordCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DeviceConfigActivity activity = this.owner.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, "服务器响应异常，请重试", Toast.LENGTH_LONG).show();

                    // 恢复输入状态
                    activity.setConfirmEnabled(true);
                }
                break;
            default:
                DeviceConfigActivity activity2 = this.owner.activity;
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    Toast.makeText(activity2, "处理服务器响应失败，请重试", Toast.LENGTH_LONG).show();

                    // 恢复输入状态
                    activity2.setConfirmEnabled(true);
                }
                break;
        }

    }
}
