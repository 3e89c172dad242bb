/*
 * Runs a task on connection events. Mode 0 schedules a single ScanActivity list refresh one second
 * later. The refreshScheduled flag merges repeated calls into one post. Any other mode only shows
 * a "connected" toast.
 */
package app.lock.callback;

import android.widget.Toast;

import com.telrirel.bledemo.ScanActivity;

// 连接成功通知任务
public final class ConnectedNotifyTask implements Runnable {

    public final int mode;
    public final BleCallbackRouter owner;

    public ConnectedNotifyTask(BleCallbackRouter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ScanActivity activity = (ScanActivity) owner.target;
                // While the flag is true, further calls post nothing. So several connect events
                // within the second lead to one refresh.
                if (!activity.refreshScheduled) {
                    activity.refreshScheduled = true;
                    activity.mainHandler.postDelayed(activity.refreshRunnable, 1000L);
                }
                break;
            default:
                Toast.makeText((ScanActivity) owner.target, "设备已连接", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
