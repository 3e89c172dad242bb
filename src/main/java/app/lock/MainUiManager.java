/*
 * Rate-limits UI refreshes for the main device list. updateUi drops calls that arrive within 2000
 * ms of the last accepted one. It posts accepted calls to the main thread as an ApiTask carrying
 * the five maps, provided a DeviceAdapter has been set. throttle keeps a separate per-key
 * timestamp in a static map shared by all instances.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiTask;
import app.device3.DeviceAdapter;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public final class MainUiManager {

    private static final String TAG = "MainUIManager";

    private static final long UI_THROTTLE_MS = 1500;
    private static final long UI_UPDATE_INTERVAL_MS = 2000;

    public static final HashMap<String, Long> THROTTLE_TIMES = new HashMap<String, Long>();

    public long lastUpdateTime = 0;

    public DeviceAdapter deviceAdapter;

    public AppCompatActivity host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SwipeRefreshLayout refreshLayout;

    public MainUiManager(AppCompatActivity host2) {
        this.host = host2;
    }

    public static void throttle(String key) {
        long now = System.currentTimeMillis();
        Long last = THROTTLE_TIMES.get(key);
        // For example, a key stored at 10000 ms and asked again at 11000 ms is inside the 1500 ms
        // window, so the stored time is kept; at 11600 ms it is replaced.
        if (last != null && now - last.longValue() < UI_THROTTLE_MS) {
            return;
        }
        THROTTLE_TIMES.put(key, Long.valueOf(now));
    }

    public final void updateUi(Map lockStatusMap, Map remoteStatusMap, Map batteryMap, final Map onlineMap, final Map listData) {
        long currentTime = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first call always passes. After an accepted call at
        // 5000 ms, a call at 6500 ms is dropped and one at 7000 ms is accepted.
        if (this.lastUpdateTime > 0 && currentTime - this.lastUpdateTime < UI_UPDATE_INTERVAL_MS) {
            return;
        } else {
            // The time is recorded before the adapter check, so a call made while no adapter is
            // set still starts a new 2000 ms window.
            this.lastUpdateTime = currentTime;

            if (!lockStatusMap.isEmpty()) {
                lockStatusMap.toString();
            }

            if (this.deviceAdapter != null) {
                this.mainHandler.post(new ApiTask(this, lockStatusMap, remoteStatusMap, batteryMap, onlineMap, listData, 3));
                return;
            }
            Log.w(TAG, "【UI更新】DeviceAdapter未设置，无法更新UI");
        }
    }
}
