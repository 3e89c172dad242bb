/*
 * Runnable that applies a true/false outcome to the UI, with the payload's type fixed by taskType.
 * Type 0 passes an MQTT connection status to every registered activity. Type 1 toggles the sharing
 * controls by admin status, and any other type reports a permission deletion and closes the
 * screen. Types 1 and above touch views directly, so they must run on the main thread.
 */
package app.dispatch;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

import java.util.ArrayList;

import app.sync.PermissionCheckCallback;
import app.lock.callback.ActivityHolder;
import app.lock.callback.UnlockAllRunnable;

public final class StatusUpdateTask implements Runnable {
    public final int taskType;
    public final Object payload;
    public final boolean enabled;

    public StatusUpdateTask(Object payload, boolean enabled, int taskType) {
        this.taskType = taskType;
        this.payload = payload;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0 -> {
                MqttManager mgr = (MqttManager) this.payload;
                boolean status = this.enabled;
                // Iterating under the list's own lock stops writers that also synchronize on it
                // from changing it mid-loop.
                synchronized (mgr.pendingTopics) {
                    for (ActivityHolder holder : (ArrayList<ActivityHolder>) mgr.pendingTopics) {
                        try {
                            int magic = MainActivity.DEFAULT_INT;
                            MainActivity activity = holder.activity;
                            // Each activity gets its own runnable on its UI thread. A failure for
                            // one activity is logged without stopping the rest.
                            activity.runOnUiThread(
                                    new UnlockAllRunnable(activity, status)
                            );
                        } catch (Exception e) {
                            Log.e("MqttClient",
                                    "Error notifying MQTT status change", e);
                        }
                    }
                }
            }

            case 1 -> {
                PermissionCheckCallback callback = (PermissionCheckCallback) this.payload;
                LockPermissionShareActivity activity =
                        (LockPermissionShareActivity) callback.pendingChecks;
                if (this.enabled) {
                    activity.shareButton.setVisibility(View.VISIBLE);
                    activity.userInput.setEnabled(true);
                } else {
                    activity.shareButton.setVisibility(View.GONE);
                    activity.userInput.setEnabled(false);
                    activity.tipText.setText("只有管理员可以分享权限");
                }
            }

            default -> {
                int magic = DeviceConfigActivity.DEFAULT_STATE;
                Activity activity = (DeviceConfigActivity) this.payload;
                // Both outcomes finish the activity. When enabled is false, the permission was
                // deleted but the local device was not removed.
                if (this.enabled) {
                    Toast.makeText(activity, "删除权限成功", Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity,
                            "删除权限成功，但本地设备移除失败",
                            Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    }
}
