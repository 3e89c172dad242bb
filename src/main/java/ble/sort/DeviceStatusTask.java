/*
 * Runnable that carries one of three deferred UI actions, picked by kind. Kind 0 shows the string
 * as a toast on a Context. Kind 1 handles a device change reported through a BleBroadcastReceiver
 * whose target is the MainActivity. Any other kind updates a device's remote online status on an
 * ActivityHolder2's activity and then refreshes the UI. The boolean is used as the toast length
 * for kind 0, as the branch switch for kind 1 and as the online flag for the default kind.
 */
package ble.sort;

import app.api.LockApi;
import app.api.ApiClient;
import app.ble.tasks.BleBroadcastReceiver;
import app.lock.callback.ActivityHolder2;
import app.lock.callback.MainActivityAction;
import app.memory.EnhancedPermissionChecker;
import session.SessionManager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;

public final class DeviceStatusTask implements Runnable {
    public final int kind;
    public final String value;
    public final boolean isDefault;
    public final Object target;

    /**
     * Always builds a kind-1 task, and the string is later used as the device address.
     */
    public DeviceStatusTask(BleBroadcastReceiver bleBroadcastReceiver, boolean z, String address) {
        this.kind = 1;
        this.target = bleBroadcastReceiver;
        this.isDefault = z;
        this.value = address;
    }

    public DeviceStatusTask(int i, Object obj, String str, boolean z) {
        this.kind = i;
        this.target = obj;
        this.value = str;
        this.isDefault = z;
    }

    @Override
    public final void run() {
        // True maps to 1 (Toast.LENGTH_LONG) and false maps to 0 (LENGTH_SHORT); the other
        // branches read this value back as a flag.
        int duration = this.isDefault ? 1 : 0;
        String addr = this.value;
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                try {
                    Toast.makeText((Context) obj, addr, duration).show();
                    return;
                } catch (Exception e) {
                    Log.e("SortOrderErrorHandler", "显示Toast失败", e);
                    return;
                }
            case 1:
                BleBroadcastReceiver bleBroadcastReceiver = (BleBroadcastReceiver) obj;
                MainActivity mainActivity = (MainActivity) bleBroadcastReceiver.target;
                if (duration != 0) {
                    try {
                        SessionManager sessionManager = SessionManager.getInstance();
                        // The lock-detail fetch is skipped when there is no session, no phone, no
                        // address or an empty userId. Its result goes to an
                        // EnhancedPermissionChecker built from the uppercased address, 7 and the
                        // userId.
                        if (sessionManager != null && sessionManager.hasPhone() && addr != null) {
                            String str = (String) sessionManager.userId;
                            if (str != null && !str.isEmpty()) {
                                String upperCase = addr.toUpperCase();
                                ApiClient p = ApiClient.getInstance();
                                if (p != null) {
                                    new LockApi(p).getLockDetail(upperCase, str, new EnhancedPermissionChecker(upperCase, 7, str));
                                } else {
                                    Log.w("MainActivity", "【权限变更】API客户端未初始化，无法获取最新权限");
                                }
                            }
                        }
                    } catch (Exception e2) {
                        // A failure while setting up the fetch is only logged, so the list refresh
                        // below still runs.
                        Log.e("MainActivity", "【权限变更】处理权限缓存失败", e2);
                    }
                    mainActivity.refreshDeviceList(false);
                    // After the immediate list refresh, a MainActivityAction with code 4 is posted
                    // to run one second later.
                    mainActivity.mainHandler.postDelayed(new MainActivityAction(bleBroadcastReceiver, 4), 1000L);
                    long currentTimeMillis = System.currentTimeMillis();
                    // The toast is throttled to at most once every 2000 ms. With a last sync at
                    // 10000 and now at 11500 the gap is 1500, so no toast is shown and
                    // lastSyncTime is left as it is. At 12001 the toast is shown and 12001 is
                    // stored.
                    if (currentTimeMillis - mainActivity.lastSyncTime > 2000) {
                        mainActivity.lastSyncTime = currentTimeMillis;
                        try {
                            Toast.makeText(mainActivity, "权限已更新，正在同步状态", 0).show();
                            return;
                        } catch (Exception unused) {
                            return;
                        }
                    }
                    return;
                }
                // When the flag is false, the only action is a UI refresh.
                mainActivity.refreshUi();
                return;
            default:
                MainActivity mainActivity2 = ((ActivityHolder2) obj).activity;
                MainActivity.updateRemoteOnlineStatus(mainActivity2, addr, duration != 0);
                mainActivity2.refreshUi();
                return;
        }
    }
}
