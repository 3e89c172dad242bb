/*
 * Runs one of thirty numbered actions for MainActivity, picked by the taskId fixed at
 * construction, so the activity can hand small jobs to a Handler, to runOnUiThread or to another
 * thread as a Runnable. Several cases chain to others by building a new MainActivityTask with
 * another id: 3 queues 10, 8 queues 17, 20 queues 26, and 25 queues 28 and 29. The actions read
 * and change shared MainActivity state such as devices, scanState, syncTimer, eventHandler and
 * mainHandler, and several cases check those fields for null before use. Any id with no case of
 * its own runs the same branch as 29.
 */
package app.activity;

import androidx.core.app.ActivityCompat;

import app.lock.MainViewUpdater;
import app.lock.UnlockAllManager;
import app.lock.BleScanner;

import app.lock.callback.LayoutOffsetRunnable;
import app.api.ApiClient;
import app.sync.PermissionCheckCallback;
import app.sync.PackageVersionHelper;
import androidx.appcompat.app.ActionBar;
import app.dispatch.AuthCallback;
import app.memory.EnhancedPermissionChecker;
import app.util.DirectDetector;
import app.ble.BleLogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Each instance carries one action id, so a new action means a new case plus posting an instance
 * built with that id.
 */
public final class MainActivityTask implements Runnable {

    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Every case returns on its own; an id that matches no case, such as a negative one or one
        // above 29, runs the default branch shared with 29.
        switch (this.taskId) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Request code 100 comes back to the activity's permission result callback, which
                // is how this request's result is told apart from others.
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 100);
                return;
            }
            case 1: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                Toast.makeText(mainActivity, "检测到NFC标签！", 0).show();
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                // The shortcut code takes its Context from the helper's activity, so when
                // privacyPolicyHelper is null the only effect is an error log.
                MainViewUpdater androidPrivacyPolicyHelper = mainActivity.privacyPolicyHelper;
                if (androidPrivacyPolicyHelper != null) {
                    Context context = androidPrivacyPolicyHelper.activity;
                    try {
                        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                        if (shortcutManager != null) {
                            // Only register the shortcut when it is not present yet
                            boolean exists = false;
                            // Scans the dynamic shortcuts by id so that an existing "unlock_all"
                            // entry is left alone instead of being rebuilt on every run.
                            Iterator<ShortcutInfo> iterator = shortcutManager.getDynamicShortcuts().iterator();
                            while (iterator.hasNext()) {
                                if ("unlock_all".equals(iterator.next().getId())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                // The shortcut's intent reopens MainActivity and carries the
                                // unlock_all and from_shortcut extras, which the activity can read
                                // when it is launched from the shortcut.
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setAction("android.intent.action.MAIN");
                                intent.addCategory("android.intent.category.LAUNCHER");
                                intent.putExtra("unlock_all", true);
                                intent.putExtra("from_shortcut", true);
                                intent.addFlags(335544320);
                                // setDynamicShortcuts replaces the whole dynamic list, so after
                                // this call "unlock_all" is the only dynamic shortcut the app has.
                                shortcutManager.setDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(context, "unlock_all")
                                        .setShortLabel("打开全部设备")
                                        .setLongLabel("打开全部设备")
                                        .setIcon(Icon.createWithResource(context, 2131165348))
                                        .setIntent(intent)
                                        .build()));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the shortcut calls is logged and swallowed, so the
                        // task ends normally.
                        Log.e("AppShortcutManager", "创建快捷方式失败", e);
                    }
                    return;
                } else {
                    Log.e("MainActivity", "ShortcutManager未初始化，无法创建快捷方式");
                    return;
                }
            }
            case 3: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                // NFC-launched intents first get a toast (task 10) queued on the UI thread; after
                // that every intent, null included, is passed to handleLaunchIntent.
                Intent intent = mainActivity.getIntent();
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null && action.startsWith("android.nfc.action.")) {
                        mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 10));
                    }
                }
                mainActivity.handleLaunchIntent(intent);
                return;
            }
            case 4: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                try {
                    // Gathers device and version info and hands the activity to BleLogger; an
                    // exception from any of these steps is logged and the task simply ends.
                    JSONObject deviceInfo = PackageVersionHelper.collectDeviceInfo(mainActivity);
                    PackageVersionHelper.loadVersionInfo(mainActivity);
                    deviceInfo.toString();
                    BleLogger.recordDeviceInfo(mainActivity);
                    BleLogger.recordAppInfo(mainActivity);
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "【性能优化】收集设备信息失败", e);
                    return;
                }
            }
            case 5: {
                // Cases 5 and 16 do the same thing: they show the popup menu when lifecycleManager
                // is set and otherwise do nothing.
                EnhancedPermissionChecker androidActivityLifecycleManager = this.activity.lifecycleManager;
                if (androidActivityLifecycleManager != null) {
                    androidActivityLifecycleManager.showPopupMenu();
                    return;
                }
                return;
            }
            case 6: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                // A sync starts only when none is running, so repeated quick triggers do not stack
                // syncs.
                if (!mainActivity.isSyncing()) {
                    mainActivity.triggerSync("onCreate快速触发");
                    return;
                }
                return;
            }
            case 7: {
                int defaultValue = MainActivity.DEFAULT_INT;
                // Same action as task 17, which case 8 queues on the UI thread once its token wait
                // ends.
                this.activity.reloadDevices();
                return;
            }
            case 8: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                // This task sleeps on whichever thread runs it, 50 ms per try, so on the UI thread
                // it would stall the UI for up to about 3.5 s; startTime feeds the elapsed time in
                // the timeout log.
                long startTime = System.currentTimeMillis();
                // The instance is fetched once and both loops re-read only its token field, so a
                // null instance keeps every check failing until the tries run out.
                ApiClient androidApiClient = ApiClient.getInstance();
                int warmupAttempts = 0;
                int initAttempts = 0;
                // The first loop waits at most 20 tries, about 1 s, and stops early as soon as a
                // non-empty token is present.
                while (initAttempts < 20 && (androidApiClient == null || androidApiClient.token == null || androidApiClient.token.isEmpty())) {
                    try {
                        Thread.sleep(50L);
                        initAttempts++;
                    } catch (InterruptedException e) {
                        // An interrupt here restores the interrupt flag and returns before task 17
                        // is queued, so the devices are not reloaded.
                        Thread.currentThread().interrupt();
                        Log.w("MainActivity", "【性能优化】等待ApiClient初始化被中断");
                        return;
                    }
                }
                // The second loop allows up to 50 more tries (about 2.5 s); a token found breaks
                // out with no log, while running out of tries or an interrupt falls through to the
                // timeout log and still continues.
                while (true) {
                    if (warmupAttempts < 50) {
                        if (androidApiClient != null && androidApiClient.token != null && !androidApiClient.token.isEmpty()) {
                            System.currentTimeMillis();
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                            warmupAttempts++;
                            continue;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Log.w("MainActivity", "【性能优化】等待连接预热被中断");
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    Log.w("MainActivity", "【性能优化】ApiClient连接预热超时，耗时: " + (endTime - startTime) + "ms，将继续执行API请求");
                    break;
                }
                // The device reload (task 17) runs on the UI thread whether or not a token
                // arrived, unless the first wait was interrupted.
                mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 17));
                return;
            }
            case 9: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                // Pushes bottomNav down by the status bar and action bar heights; nothing changes
                // when the view is missing or when the action bar is absent or hidden.
                View bottomNav = mainActivity.findViewById(R.id.bottomNav);
                if (bottomNav != null) {
                    ActionBar androidVersionHelper = mainActivity.getSupportActionBar();
                    // The offset is applied only when the action bar is present and showing;
                    // otherwise the bottom nav keeps its layout.
                    if (androidVersionHelper != null && androidVersionHelper.isShowing()) {
                        int actionBarHeight = 0;
                        try {
                            TypedValue typedValue = new TypedValue();
                            // The action bar height comes from the theme's actionBarSize,
                            // converted to pixels; for example 56dp at density 3.0 gives 168 px,
                            // and any failure leaves it at 0.
                            if (mainActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, mainActivity.getResources().getDisplayMetrics());
                            }
                        } catch (Exception ignored) {
                        }
                        // Fall back to the measured view height when the theme gives none
                        if (actionBarHeight == 0 && Build.VERSION.SDK_INT >= 35) {
                            try {
                                // On SDK 35 and above, a zero theme height falls back to the
                                // measured height of drawer_layout, which is 0 before layout, in
                                // which case the height stays 0.
                                View actionBarView = mainActivity.findViewById(android.R.id.content).getRootView().findViewById(R.id.drawer_layout);
                                if (actionBarView != null && actionBarView.getHeight() > 0) {
                                    actionBarHeight = actionBarView.getHeight();
                                }
                            } catch (Exception e) {
                                Log.w("MainActivity", "【Android 16 适配】无法获取 ActionBar 实际高度", e);
                            }
                        }
                        // The status bar height starts from the activity's retryCount field, and
                        // the system status_bar_height dimension is looked up only when that value
                        // is 0.
                        int statusBarHeight = mainActivity.retryCount;
                        if (statusBarHeight == 0) {
                            try {
                                int identifier = mainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                                if (identifier > 0) {
                                    statusBarHeight = mainActivity.getResources().getDimensionPixelSize(identifier);
                                }
                            } catch (Exception e) {
                                Log.w("MainActivity", "【状态栏高度】无法从系统资源获取", e);
                            }
                        }
                        if (statusBarHeight == 0 && Build.VERSION.SDK_INT >= 35) {
                            // Last resort on SDK 35 and above: 24dp scaled by density, for example
                            // a density of 2.75 gives (int) 66.0 = 66 px.
                            statusBarHeight = (int) (mainActivity.getResources().getDisplayMetrics().density * 24.0f);
                        }
                        ViewGroup.MarginLayoutParams layoutParams;
                        try {
                            // Layout params that are not MarginLayoutParams end the task with no
                            // offset applied.
                            layoutParams = (ViewGroup.MarginLayoutParams) bottomNav.getLayoutParams();
                        } catch (Exception e) {
                            return;
                        }
                        // The offset is applied later, from the view's message queue, by
                        // LayoutOffsetRunnable, which receives both heights and the layout params.
                        bottomNav.post(new LayoutOffsetRunnable(mainActivity, bottomNav, statusBarHeight, actionBarHeight, layoutParams));
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                Toast.makeText(mainActivity, "通过NFC标签启动应用！", 1).show();
                return;
            }
            case 11: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                try {
                    Toast.makeText(mainActivity, "门锁列表加载出现问题，已尝试自动恢复", 1).show();
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "显示错误提示失败", e);
                    return;
                }
            }
            case 12: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                try {
                    Toast.makeText(mainActivity, "门锁列表加载失败，请重新启动应用", 1).show();
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "显示严重错误提示也失败", e);
                    return;
                }
            }
            case 13: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                Toast.makeText(mainActivity, "检测到NFC标签，正在为您打开设备", 1).show();
                return;
            }
            case 14: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                Toast.makeText(mainActivity, "快捷方式触发，正在为您打开设备", 1).show();
                return;
            }
            case 15:
                // Passes the activity's device list to the battery integration; neither field is
                // checked for null here.
                this.activity.batteryManagerIntegration.updateBatteryLevels(this.activity.devices);
                return;
            case 16: {
                EnhancedPermissionChecker androidActivityLifecycleManager = this.activity.lifecycleManager;
                if (androidActivityLifecycleManager != null) {
                    androidActivityLifecycleManager.showPopupMenu();
                    return;
                }
                return;
            }
            case 17: {
                int defaultValue = MainActivity.DEFAULT_INT;
                this.activity.reloadDevices();
                return;
            }
            case 18: {
                int defaultValue = MainActivity.DEFAULT_INT;
                this.activity.updateLocationIndicator();
                return;
            }
            case 19: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                Intent intent = new Intent(mainActivity, LoginActivity.class);
                intent.setFlags(268468224);
                // Finishing after starting LoginActivity keeps this activity from staying behind
                // the login screen.
                mainActivity.startActivity(intent);
                mainActivity.finish();
                return;
            }
            case 20: {
                PermissionCheckCallback androidSyncTimer = this.activity.syncTimer;
                if (androidSyncTimer != null) {
                    // Any earlier pending check is cancelled first, then the new AuthCallback is
                    // stored in pendingChecks and posted on the timer's handler to run 10000 ms
                    // later.
                    androidSyncTimer.cancelPendingCheck();
                    AuthCallback syncCheckCallback = new AuthCallback(5, androidSyncTimer);
                    androidSyncTimer.pendingChecks = syncCheckCallback;
                    ((Handler) androidSyncTimer.handler).postDelayed(syncCheckCallback, 10000L);
                }
                if (this.activity.scanState != null) {
                    // A direct probe (task 26) follows 200 ms later, but only when scanState
                    // exists.
                    this.activity.mainHandler.postDelayed(new MainActivityTask(this.activity, 26), 200L);
                    return;
                }
                return;
            }
            case 21: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                BleScanner androidBleEventHandler = mainActivity.eventHandler;
                if (androidBleEventHandler != null) {
                    // The queued stopTask is removed before stopScan so that a delayed stop cannot
                    // fire later against a scan that is already stopped; clearing the field marks
                    // that no stop is pending.
                    if (androidBleEventHandler.stopTask != null) {
                        androidBleEventHandler.handler.removeCallbacks(androidBleEventHandler.stopTask);
                        androidBleEventHandler.stopTask = null;
                    }
                    if (androidBleEventHandler.scanning) {
                        androidBleEventHandler.stopScan();
                    }
                }
                PermissionCheckCallback androidSyncTimer = mainActivity.syncTimer;
                if (androidSyncTimer != null) {
                    androidSyncTimer.cancelPendingCheck();
                    return;
                }
                return;
            }
            case 22: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                BleScanner androidBleEventHandler = mainActivity.eventHandler;
                if (androidBleEventHandler != null) {
                    if (androidBleEventHandler.stopTask != null) {
                        androidBleEventHandler.handler.removeCallbacks(androidBleEventHandler.stopTask);
                        androidBleEventHandler.stopTask = null;
                    }
                    if (androidBleEventHandler.scanning) {
                        androidBleEventHandler.stopScan();
                    }
                }
                PermissionCheckCallback androidSyncTimer = mainActivity.syncTimer;
                if (androidSyncTimer != null) {
                    androidSyncTimer.cancelPendingCheck();
                }
                // Beyond case 21's teardown, case 22 also resets uiHelper and stops and releases
                // the gateway manager; a failure in the gateway step, including a null
                // gatewayManager, is only logged.
                UnlockAllManager androidUnlockAllManager = mainActivity.uiHelper;
                if (androidUnlockAllManager != null) {
                    androidUnlockAllManager.reset();
                }
                try {
                    mainActivity.gatewayManager.stopScan();
                    mainActivity.gatewayManager.release();
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "清理资源异常", e);
                    return;
                }
            }
            case 23: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                try {
                    // Cases 23 and 26 run the same probe with false and two nulls, without
                    // checking registered; a null scanState throws inside the try and is only
                    // logged.
                    mainActivity.scanState.runProbe(false, null, null);
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "【onResume】触发直连探测异常", e);
                    return;
                }
            }
            case 24: {
                int defaultValue = MainActivity.DEFAULT_INT;
                this.activity.refreshGatewayInfo();
                return;
            }
            case 25: {
                MainActivity mainActivity = this.activity;
                int defaultValue = MainActivity.DEFAULT_INT;
                // When no sync is running and the device list is non-empty, an MQTT-labelled sync
                // (task 28) is queued 200 ms out; an unregistered scanState also gets task 29
                // queued, and that task checks registered again when it runs.
                boolean syncing = mainActivity.isSyncing();
                Handler handler = mainActivity.mainHandler;
                if (!syncing) {
                    ArrayList devices = mainActivity.devices;
                    if (devices != null && devices.size() > 0) {
                        handler.postDelayed(new MainActivityTask(mainActivity, 28), 200L);
                    }
                }
                DirectDetector directDetector = mainActivity.scanState;
                if (directDetector != null && !directDetector.registered) {
                    handler.postDelayed(new MainActivityTask(mainActivity, 29), 200L);
                    return;
                }
                return;
            }
            case 26: {
                int defaultValue = MainActivity.DEFAULT_INT;
                MainActivity mainActivity = this.activity;
                try {
                    mainActivity.scanState.runProbe(false, null, null);
                    return;
                } catch (Exception e) {
                    Log.e("MainActivity", "【onResume】触发直连探测异常", e);
                    return;
                }
            }
            case 27:
                // Resets the activity's shared initialized flag to false.
                this.activity.initialized.set(false);
                return;
            case 28: {
                int defaultValue = MainActivity.DEFAULT_INT;
                this.activity.triggerSync("MQTT_CONNECTED广播");
                return;
            }
            case 29:
            default: {
                DirectDetector directDetector = this.activity.scanState;
                if (directDetector != null && !directDetector.registered) {
                    // The probe runs with true only for a detector that is still unregistered; the
                    // check is repeated here because this task can run 200 ms after it was queued,
                    // by which time registration may have happened.
                    directDetector.runProbe(true, null, null);
                    return;
                }
                return;
            }
        }
    }
}
