/*
 * Reports the outcome of one battery-level upload back to a LockStatusViewModel, using the lock
 * MAC as the key in the view model's maps. On success, it clears the lock's in-flight mark,
 * records the uploaded level and drops any retry state. On failure, it clears the in-flight mark
 * first, then looks at the error text. Unless that text points to a permission problem, it stores
 * the level in retryBattery and asks the view model to schedule a retry. Only the uploadingBattery
 * set is updated while holding its own lock.
 */
package app.activity;

import android.util.Log;

import app.api.LockApiCallback;
import app.device2.LockStatusViewModel;

import java.util.ArrayList;

/**
 * Callback for one battery upload. The second constructor is the one whose fields match the casts
 * used in the callbacks. The first one holds a memory status instead: the snapshot in lockMac, the
 * pressure level in battery, and the advice and suggestion lists.
 */
public final class BatteryUploadCallback implements LockApiCallback {
    /**
     * In the view-model constructor this is the lock MAC string, and every callback uses it as the
     * map key.
     */
    public final Object lockMac;
    /**
     * The level that was uploaded; it is written to uploadedBattery or retryBattery and passed to
     * scheduleRetry.
     */
    public final int battery;
    /**
     * The callbacks read this only in the permission-failure log line.
     */
    public final Object userId;
    /**
     * The view model whose uploading, uploaded and retry maps the callbacks update.
     */
    public final Object owner;
    /** Memory status only: the warnings and the suggestions (the same lists as userId and owner). */
    public final ArrayList<String> warnings;
    public final ArrayList<String> suggestions;

    public BatteryUploadCallback(MemorySnapshot snapshot, int battery, ArrayList userId, ArrayList owner) {
        this.lockMac = snapshot;
        this.battery = battery;
        this.userId = userId;
        this.owner = owner;
        this.warnings = userId;
        this.suggestions = owner;
    }

    /**
     * Creates new, empty warnings and suggestions lists, which neither callback reads.
     */
    public BatteryUploadCallback(LockStatusViewModel owner, String lockMac, int battery, String userId) {
        this.owner = owner;
        this.lockMac = lockMac;
        this.battery = battery;
        this.userId = userId;
        this.warnings = new ArrayList<>();
        this.suggestions = new ArrayList<>();
    }

    @Override
    public void onSuccess2(Object object) {
        synchronized (((LockStatusViewModel) owner).uploadingBattery) {
            ((LockStatusViewModel) owner).uploadingBattery.remove((String) lockMac);
        }

        ((LockStatusViewModel) owner).uploadedBattery.put((String) lockMac, battery);

        ((LockStatusViewModel) owner).retryBattery.remove((String) lockMac);
        ((LockStatusViewModel) owner).retryCounts.remove((String) lockMac);
    }

    @Override
    public void onCommand(String errorMessage) {
        // Every path clears the in-flight mark before anything else, so the lock stops counting as
        // uploading whichever branch follows.
        synchronized (((LockStatusViewModel) owner).uploadingBattery) {
            ((LockStatusViewModel) owner).uploadingBattery.remove((String) lockMac);
        }

        if (errorMessage != null) {
            // These are substring tests, so any message containing 404 anywhere, for example a
            // count of 4040, is treated as lock-not-found.
            boolean lockNotFound = errorMessage.contains("404") || errorMessage.contains("不存在") || errorMessage.contains("not found");
            boolean permissionIssue = errorMessage.contains("403") || errorMessage.contains("权限");

            // The not-found test runs first, so a message containing both 404 and 403 is retried
            // rather than treated as a permission problem.
            if (lockNotFound) {
                Log.w("LockStatusViewModel", "电量信息上传失败（门锁不存在，可能正在同步）: lockMac=" + (String) lockMac + ", battery=" + battery + ", error=" + errorMessage + "，将在2秒后重试");
                ((LockStatusViewModel) owner).retryBattery.put((String) lockMac, battery);
                ((LockStatusViewModel) owner).scheduleRetry(battery, (String) lockMac);
            } else if (permissionIssue) {
                // Permission failures are only logged; nothing is put in retryBattery and no retry
                // is scheduled.
                Log.e("LockStatusViewModel", "电量信息上传失败（权限问题）: lockMac=" + (String) lockMac + ", battery=" + battery + ", userId=" + (String) userId + ", error=" + errorMessage);
            } else {
                // Any other error text is retried the same way as not-found.
                Log.w("LockStatusViewModel", "电量信息上传失败: lockMac=" + (String) lockMac + ", battery=" + battery + ", error=" + errorMessage);
                ((LockStatusViewModel) owner).retryBattery.put((String) lockMac, battery);
                ((LockStatusViewModel) owner).scheduleRetry(battery, (String) lockMac);
            }
        } else {
            // A null message also stores the level and schedules a retry.
            Log.w("LockStatusViewModel", "电量信息上传失败（未知错误）: lockMac=" + (String) lockMac + ", battery=" + battery);
            ((LockStatusViewModel) owner).retryBattery.put((String) lockMac, battery);
            ((LockStatusViewModel) owner).scheduleRetry(battery, (String) lockMac);
        }
    }
}
