/*
 * Handles the server's reply to a lock-list request for DeviceSyncViewModel. On success it merges
 * the returned JSONArray with the local device list, queues battery levels and the merged list on
 * the UI thread, applies parsed permissions and starts the detection sync. On failure, bad data or
 * an exception it clears the running flag and, for a forced sync, posts syncing false and
 * refreshes status. The int constructor instead fills the same three fields with parallel arrays
 * used only by getChangedStates.
 */
package app.device2;

import app.util.LogUtil;

import app.api.LockApiCallback;

import app.lock.MainViewUpdater;
import app.lock.UiTaskRunnable;
import app.lock.callback.UiTaskRunner;

import com.telrirel.bledemo.MainActivity;

import app.battery.BatteryUtil;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 设备同步回调类
 */
public final class DeviceSyncCallback implements LockApiCallback {
    public final Object viewModel;
    public final Serializable lockMacs;
    public final Object localDevices;
    public boolean forceConnectAll;

    // 按索引跟踪计数及其状态变化
    public DeviceSyncCallback(int size) {
        // In this mode localDevices holds per-index counts, lockMacs the last seen active flags
        // and viewModel the change codes, all of length size; forceConnectAll serves as the
        // pending-changes flag and starts false.
        localDevices = new long[size];
        lockMacs = new boolean[size];
        viewModel = new int[size];
    }

    /**
     * Sync mode: forceConnectAll marks a forced sync, which resets the syncing LiveData and
     * refreshes status in every outcome below.
     */
    public DeviceSyncCallback(DeviceSyncViewModel viewModel, String lockMacs, ArrayList localDevices, boolean forceConnectAll) {
        this.viewModel = viewModel;
        this.lockMacs = lockMacs;
        this.localDevices = localDevices;
        this.forceConnectAll = forceConnectAll;
    }

    /**
     * Failure path: syncRunning is cleared before anything else, and refreshUi runs whenever an
     * updater is attached, forced or not.
     */
    @Override
    public void onCommand(String error) {
        ((DeviceSyncViewModel) viewModel).syncRunning = false;
        LogUtil.log("【设备同步】从服务器获取门锁列表失败: ", error, "DeviceSyncViewModel");
        if (forceConnectAll) {
            ((DeviceSyncViewModel) viewModel).syncing.postValue(false);
        }
        MainViewUpdater m = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
        if (m != null) {
            int code = MainActivity.CODE_INVALID;
            m.activity.refreshUi();
        }
        if (forceConnectAll) {
            MainViewUpdater n = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
            if (n != null) {
                n.refreshStatus();
            }
        }
    }

    /**
     * 返回自上次调用以来各索引的状态变化（0=不变，1=变为有计数，2=变为无计数），无变化时返回null
     */
    public int[] getChangedStates() {
        // The whole scan holds this object's lock, so two callers cannot both consume the same
        // pending flag; with no pending change it returns null and leaves the arrays untouched.
        synchronized (this) {
            if (forceConnectAll) {
                long[] counts = (long[]) localDevices;
                int index = 0;
                for (long count : counts) {
                    // Example: a count of 3 where the stored flag was false gives code 1, a count
                    // of 0 where it was true gives 2, and an unchanged state gives 0; the flag is
                    // then overwritten so the next call compares against this one.
                    boolean active = count > 0L;
                    boolean[] states = (boolean[]) lockMacs;
                    if (active != states[index]) {
                        ((int[]) viewModel)[index] = active ? 1 : 2;
                    } else {
                        ((int[]) viewModel)[index] = 0;
                    }
                    states[index] = active;
                    index++;
                }
                // Clearing the flag makes later calls return null until it is set again; the clone
                // keeps callers from editing the internal code array.
                forceConnectAll = false;
                return ((int[]) viewModel).clone();
            }
        }
        return null;
    }

    /**
     * Success path: syncRunning is cleared before parsing, so it is reset even when the code below
     * throws.
     */
    @Override
    public void onSuccess2(Object result) {
        ((DeviceSyncViewModel) viewModel).syncRunning = false;
        try {
            if (result instanceof JSONArray) {
                JSONArray data = (JSONArray) result;
                data.length();
                // mergeDevices receives the local list, the server array and the lockMacs string;
                // its result is the list the UI task below displays.
                List deviceList = DeviceSyncViewModel.mergeDevices((DeviceSyncViewModel) viewModel, (ArrayList) localDevices, data, (String) lockMacs);
                deviceList.size();

                // 在UI线程同步电量
                java.util.HashMap<String, Integer> battery = DeviceSyncViewModel.parseBatteryLevels((DeviceSyncViewModel) viewModel, data);
                // Battery levels are queued on the UI thread only when an updater is attached and
                // at least one level was parsed.
                if (((DeviceSyncViewModel) viewModel).mainViewUpdater != null && !battery.isEmpty()) {
                    MainViewUpdater updater = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                    if (!battery.isEmpty()) {
                        updater.activity.runOnUiThread(new UiTaskRunnable(updater, 29, battery));
                    }
                }

                // 在UI线程更新mergeDevices合并好的设备列表
                if (((DeviceSyncViewModel) viewModel).mainViewUpdater != null) {
                    MainViewUpdater updater = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                    updater.activity.runOnUiThread(new UiTaskRunner(updater, 0, deviceList));
                }

                data.length();
                // Permissions parsed into SyncResultMaps are applied with applyUserInfo, followed
                // by refreshUi.
                SyncResultMaps parsed = ((DeviceSyncViewModel) viewModel).parseServerPermissions(data);

                // 更新权限状态并刷新UI
                if (((DeviceSyncViewModel) viewModel).mainViewUpdater != null) {
                    MainViewUpdater updater = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                    updater.applyUserInfo(parsed);
                    int code = MainActivity.CODE_INVALID;
                    ((DeviceSyncViewModel) viewModel).mainViewUpdater.activity.refreshUi();
                }

                // Forced syncs pass shouldConnect false with force true, and ordinary syncs pass
                // shouldConnect true with force false, so exactly one of the two flags is set.
                boolean finalForceConnectAll = forceConnectAll;

                boolean shouldConnect;
                if (finalForceConnectAll) {
                    shouldConnect = false;
                } else {
                    shouldConnect = true;
                }

                if (((DeviceSyncViewModel) viewModel).mainViewUpdater != null) {
                    MainActivity mainActivity = ((DeviceSyncViewModel) viewModel).mainViewUpdater.activity;
                    // 使用统一的同步启动管理器
                    java.util.Map<String, Boolean> currentStates = MainActivity.getLockStatusMap(mainActivity);
                    java.util.Map<String, Integer> currentBatteries = BatteryUtil.getBatteryMap(mainActivity.mainViewModel);
                    ArrayList devices = mainActivity.devices;
                    if (devices != null) {
                        devices.size();
                    }

                    currentStates.size();
                    currentBatteries.size();

                    if (mainActivity.directDetectionState != null) {
                        mainActivity.directDetectionState.startSync(shouldConnect, finalForceConnectAll);
                    } else {
                        // Without directDetectionState the sync is not started and only this error
                        // is logged; the remaining steps still run.
                        android.util.Log.e("MainActivity", "SyncStartManager未初始化，无法启动同步");
                    }
                }

                // forceConnectAll时刷新UI状态
                if (forceConnectAll) {
                    // The status refresh and syncing reset come last, after the UI tasks are
                    // queued; postValue may be called from any thread.
                    MainViewUpdater m2 = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                    if (m2 != null) {
                        m2.refreshStatus();
                    }
                }

                // 关闭同步状态
                if (forceConnectAll) {
                    ((DeviceSyncViewModel) viewModel).syncing.postValue(false);
                }
            } else {
                // A result that is not a JSONArray counts as a format error and gets the same
                // reset as a failure when the sync was forced.
                Log.w("DeviceSyncViewModel", "【设备同步】服务器返回数据格式错误");
                if (forceConnectAll) {
                    ((DeviceSyncViewModel) viewModel).syncing.postValue(false);
                    MainViewUpdater m3 = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                    if (m3 != null) {
                        m3.refreshStatus();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while merging or updating lands here; steps that already ran, such as
            // queued UI tasks, are not undone.
            Log.e("DeviceSyncViewModel", "【设备同步】处理服务器数据失败", e);
            if (forceConnectAll) {
                ((DeviceSyncViewModel) viewModel).syncing.postValue(false);
                MainViewUpdater m4 = ((DeviceSyncViewModel) viewModel).mainViewUpdater;
                if (m4 != null) {
                    m4.refreshStatus();
                }
            }
        }
    }
}
