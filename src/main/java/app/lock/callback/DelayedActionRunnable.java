/*
 * Runs one deferred start-up or resume action against the main activity, chosen by the action code
 * given at construction. Code 0 hands the device list to direct detection, code 1 triggers a sync
 * unless one is running, code 2 wires an AppPrefs built from the ApiClient singleton into the
 * ResponseHandler singleton, and code 3 starts a throttled permission sync. Any other code
 * triggers a sync only when none is running and the device list is non-empty. Each run reads the
 * activity's state when it runs, not when it was built.
 */
package app.lock.callback;

import android.content.SharedPreferences;
import android.util.Log;

import app.api.ApiClient;
import app.lock.IdleTask;
import app.lock.MultiCallback;
import app.lock.ScanState;
import app.memory.AppPrefs;
import app.lock.sync.ResponseHandler;
import app.permission.share.PermissionShareManager;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;

public final class DelayedActionRunnable implements Runnable {

    public final int action;
    public final MainActivity activity;

    public DelayedActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                ArrayList<BluetoothDevice> devices = activity.devices;
                int deviceCount = devices.size();
                // Hands over the activity's device list as it stands when this runs.
                activity.directDetectionManager.updateDevices(devices);
                return;
            case 1:
                int defaultInt = MainActivity.DEFAULT_INT;
                boolean isSyncing = activity.isSyncing();
                if (!isSyncing) {
                    activity.triggerSync("onResume快速触发");
                    return;
                }
                return;
            case 2:
                int defaultInt2 = MainActivity.DEFAULT_INT;
                activity.getClass();
                ResponseHandler responseHandler = ResponseHandler.getInstance();
                responseHandler.getClass();
                activity.getApplicationContext();
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient != null) {
                    // Without a non-null ApiClient the ResponseHandler target is left as it was.
                    responseHandler.target = new AppPrefs(activity, apiClient);
                    return;
                }
                return;
            case 3:
                // The batteryManager field holds the ScanState whose manager, lastUpdateTime and
                // handler drive the permission sync.
                ScanState scanState = activity.batteryManager;
                if (scanState != null) {
                    // A null manager means no sync callback is set, so nothing is synced and
                    // lastUpdateTime stays untouched.
                    if (scanState.manager == null) {
                        Log.e("AuthSyncManager", "AuthSyncCallback未设置，无法同步权限");
                        return;
                    }
                    boolean justLoggedIn = false;
                    try {
                        SharedPreferences prefs = scanState.activity.getSharedPreferences("login_state", 0);
                        justLoggedIn = prefs.getBoolean("just_logged_in", false);
                        long loginTime = prefs.getLong("login_time", 0L);
                        long currentLoginTime = System.currentTimeMillis();
                        // A login is fresh only when the flag is set, a positive login time is
                        // stored and under 300000 ms have passed; the flag is then removed, so
                        // only the first sync after a login skips the throttle. Example: login at
                        // 1000000 and now 1200000 gives 200000 ms, fresh; now 1400000 gives 400000
                        // ms, not fresh.
                        if (justLoggedIn && loginTime > 0) {
                            long timeSinceLogin = currentLoginTime - loginTime;
                            if (timeSinceLogin < 300000) {
                                prefs.edit().remove("just_logged_in").apply();
                            } else {
                                justLoggedIn = false;
                            }
                        } else {
                            justLoggedIn = false;
                        }
                    } catch (Exception e) {
                        Log.e("AuthSyncManager", "检查登录状态失败", e);
                    }
                    long currentLoginTime = System.currentTimeMillis();
                    // Unless just logged in, syncs are limited to one per 60000 ms: lastUpdateTime
                    // 100000 and now 130000 leaves a 30000 ms gap and returns early, while a
                    // lastUpdateTime of 0 never throttles.
                    if (!justLoggedIn) {
                        long timeSinceLastUpdate = scanState.lastUpdateTime;
                        if (timeSinceLastUpdate > 0 && (currentLoginTime - timeSinceLastUpdate) < 60000) {
                            return;
                        }
                    }
                    // The timestamp is stored before the sync starts, so a sync that throws still
                    // blocks the next one for 60 seconds.
                    scanState.lastUpdateTime = currentLoginTime;
                    try {
                        PermissionShareManager permissionManager = PermissionShareManager.getInstance();
                        permissionManager.syncPermissions(new MultiCallback(8, scanState));
                        return;
                    } catch (Exception e) {
                        // A synchronous failure from syncPermissions is logged and an IdleTask is
                        // posted on the ScanState handler.
                        Log.e("AuthSyncManager", "同步权限异常", e);
                        scanState.handler.post(new IdleTask(0));
                        return;
                    }
                }
                Log.e("MainActivity", "AuthSyncManager未初始化，无法同步权限");
                return;
            default:
                int defaultInt3 = MainActivity.DEFAULT_INT;
                boolean isSyncing2 = activity.isSyncing();
                if (!isSyncing2) {
                    ArrayList<BluetoothDevice> devices2 = activity.devices;
                    // A null or empty device list skips the sync and nothing retries it here.
                    if (devices2 != null && !devices2.isEmpty()) {
                        activity.triggerSync("onCreate延迟触发（等待远程状态）");
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
