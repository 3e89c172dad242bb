/*
 * Pushes the five per-device maps held in the view model's LiveData into MainUiManager.updateUi,
 * and does nothing until both the UI manager and the view model exist on the activity.
 */
package app.lock.callback;

import app.device2.DeviceRepositoryViewModel;
import app.lock.MainUiManager;

import android.util.Log;

import com.telrirel.bledemo.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class UiRefresher {
    public final MainActivity activity;

    public UiRefresher(MainActivity activity) {
        this.activity = activity;
    }

    public void refreshUi() {
        MainActivity activity = this.activity;
        MainUiManager uiManager = activity.uiManager;
        DeviceRepositoryViewModel mainViewModel = activity.mainViewModel;
        if (uiManager == null || mainViewModel == null) {
            Log.w("UIHelper", "【UI更新】uiManager或mainViewModel未初始化，跳过UI更新");
            return;
        }
        Map<String, String> gatewayids = (Map) mainViewModel.gatewayIds.getValue();
        Map<String, Boolean> blestates = (Map) mainViewModel.bleStates.getValue();
        Map<String, Integer> batterylevels = (Map) mainViewModel.batteryLevels.getValue();
        Map<String, Integer> remotestates = (Map) mainViewModel.remoteStates.getValue();
        Map<String, String> namemap = (Map) mainViewModel.nameMap.getValue();
        // When all five maps are present they pass through unchanged; otherwise each null map
        // becomes an empty HashMap, so updateUi never receives null. Example: if only
        // batteryLevels has no value yet, the other four pass through and battery levels arrive
        // empty.
        if (gatewayids != null && blestates != null && batterylevels != null && remotestates != null && namemap != null) {
            uiManager.lastUpdateTime = 0L;
            uiManager.updateUi(gatewayids, blestates, batterylevels, remotestates, namemap);
            gatewayids.size();
            return;
        }
        // The substituted empty maps are new objects and are not stored back in the view model.
        Map<String, String> gatewayids2 = gatewayids == null ? new HashMap<>() : gatewayids;
        Map<String, Boolean> blestates2 = blestates == null ? new HashMap<>() : blestates;
        Map<String, Integer> batterylevels2 = batterylevels == null ? new HashMap<>() : batterylevels;
        Map<String, Integer> remotestates2 = remotestates == null ? new HashMap<>() : remotestates;
        Map<String, String> namemap2 = namemap == null ? new HashMap<>() : namemap;
        uiManager.lastUpdateTime = 0L;
        uiManager.updateUi(gatewayids2, blestates2, batterylevels2, remotestates2, namemap2);
        gatewayids2.size();
    }
}
