/*
 * Uploads lock battery levels to the server, one background thread per upload, while suppressing
 * repeats per lock MAC. uploadBattery skips values already uploaded or in flight and any attempt
 * within 5 seconds of the last, then reads the user ID from the session. A missing user ID or a
 * thrown exception schedules a RetryTask on a main-thread Handler, and BatteryUploadCallback
 * receives this ViewModel with the MAC, battery and user ID.
 */
package app.device2;

import app.api.ApiClient;
import app.api.LockApi;
import app.api.LockBackgroundTask;

import app.activity.BatteryUploadCallback;

import session.SessionManager;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 门锁状态ViewModel，管理电量数据上传
 */
public final class LockStatusViewModel extends AndroidViewModel {
    /**
     * Last value recorded as uploaded per MAC; uploadBattery returns at once when a new reading
     * equals it.
     */
    public final HashMap<String, Integer> uploadedBattery = new HashMap<>();
    /**
     * Value currently being sent per MAC; this map and lastUploadTimes are read and written inside
     * synchronized (uploadingBattery).
     */
    public final HashMap<String, Integer> uploadingBattery = new HashMap<>();
    public final HashMap<String, Integer> retryCounts = new HashMap<>();

    /**
     * Value waiting for a retry per MAC; a RetryTask only re-uploads while its value still
     * matches, so a newer reading replaces a pending retry.
     */
    public final HashMap<String, Integer> retryBattery = new HashMap<>();

    public final HashMap gatewayMap = new HashMap();

    public final android.os.Handler handler;
    public final HashMap remoteMap = new HashMap();
    public final HashMap<String, Long> lastUploadTimes = new HashMap<>();

    public final HashSet uploadedMacs = new HashSet();
    public final HashSet pendingMacs = new HashSet();

    public SessionManager sessionManager;
    public ApiClient apiClient;

    public LockStatusViewModel(Application application) {
        super(application);
        new MutableLiveData(false);
        new MutableLiveData();
        new MutableLiveData(0);
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The uploads read the logged-in user from the session.
        this.sessionManager = SessionManager.getInstance();
    }

    /**
     * Each set is cleared under its own monitor, matching how other code would lock them
     * individually.
     */
    public final void clearPendingSets() {
        synchronized (pendingMacs) { pendingMacs.clear(); }
        synchronized (uploadedMacs) { uploadedMacs.clear(); }
    }

    @Override
    public final void onCleared() {
        // Removing every callback drops queued RetryTasks, so no retry runs after the ViewModel is
        // cleared.
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Allows at most three retries per MAC: counts 0, 1 and 2 each bump the count and schedule a
     * task 2000 ms later, and a fourth call seeing 3 drops the MAC's retry value and count.
     */
    public final void scheduleRetry(int battery, String lockMac) {
        Integer retryCount = retryCounts.get(lockMac);
        if (retryCount == null) retryCount = 0;
        if (retryCount >= 3) {
            Log.w("LockStatusViewModel", "电量上传重试次数已达上限，停止重试: lockMac=" + lockMac + ", battery=" + battery);
            retryBattery.remove(lockMac);
            retryCounts.remove(lockMac);
            return;
        }

        retryCounts.put(lockMac, retryCount + 1);

        handler.postDelayed(new RetryTask(this, lockMac, battery, retryCount), 2000);
    }

    public final void uploadBattery(int battery, String lockMac) {
        Integer lastBattery = uploadedBattery.get(lockMac);
        if (lastBattery != null && lastBattery == battery) {
            return;
        }
        synchronized (uploadingBattery) {
            Integer uploading = uploadingBattery.get(lockMac);
            if (uploading != null && uploading == battery) {
                return;
            }
            // Throttle: if an upload for this MAC began less than 5000 ms ago the call is ignored,
            // so a start at t=10000 blocks calls until t=15000.
            Long lastUploadTime = lastUploadTimes.get(lockMac);
            if (lastUploadTime != null) {
                long timeDiff = System.currentTimeMillis() - lastUploadTime;
                if (timeDiff < 5000) {
                    return;
                }
            }
            // The reservation is made inside the same lock as the checks, so two concurrent calls
            // with the same value cannot both pass.
            uploadingBattery.put(lockMac, battery);
            lastUploadTimes.put(lockMac, System.currentTimeMillis());
        }
        try {
            String userId = sessionManager != null ? (String) sessionManager.userId : null;
            if (userId == null || userId.isEmpty()) {
                Log.w("LockStatusViewModel", "用户ID为空，无法上传电量信息: lockMac=" + lockMac);
                synchronized (uploadingBattery) {
                    // Clearing the reservation and timestamp lets the retry, due 2000 ms later,
                    // pass the 5000 ms throttle.
                    uploadingBattery.remove(lockMac);
                    lastUploadTimes.remove(lockMac);
                }
                retryBattery.put(lockMac, battery);
                scheduleRetry(battery, lockMac);
                return;
            }
            if (apiClient == null) {
                apiClient = ApiClient.getInstance();
            }
            LockApi lockApi = new LockApi(apiClient);
            BatteryUploadCallback batteryCallback = new BatteryUploadCallback(this, lockMac, battery, userId);
            // The network call runs on a new thread, and BatteryUploadCallback handles its
            // outcome.
            Thread uploadBatteryThread = new Thread(
                    new LockBackgroundTask(lockApi, battery, batteryCallback, lockMac, userId)
            );
            uploadBatteryThread.start();
        } catch (Exception e1) {
            synchronized (uploadingBattery) {
                uploadingBattery.remove(lockMac);
                lastUploadTimes.remove(lockMac);
            }
            Log.e("LockStatusViewModel", "上传电量信息异常: lockMac=" + lockMac + ", battery=" + battery, e1);
            retryBattery.put(lockMac, battery);
            scheduleRetry(battery, lockMac);
        }
    }

}
