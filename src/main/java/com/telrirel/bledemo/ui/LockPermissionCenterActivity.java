/*
 * Shows the signed-in user's Bluetooth locks in one list: locks they own or share out, and locks
 * others have shared with them. onCreate asks for Bluetooth permissions and sends the user to
 * login when the session has no phone. Otherwise it binds views, starts a server lock-list sync,
 * builds the list and starts the network monitor and cross-user sync. loadDevices fills the shared
 * items list and starts async share and permission lookups. refreshAdapter hides expired temporary
 * shares and pushes the rest to the adapter, and updateItem redraws one row. Lifecycle callbacks
 * start and stop the receiver, monitor and sync receivers in pairs, and onResume calls the
 * throttled refresh.
 */
package com.telrirel.bledemo.ui;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import app.ble.tasks.BleBroadcastReceiver;
import app.ble.tasks.TaskRunnable;

import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.LockApi;

import app.permission.share.PermissionEntry;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.lock.SupplierTask;
import app.lock.LockPermissionAdapter;
import app.lock.ActivityTask;
import app.lock.ResultMapper;
import app.lock.LockPermissionResultHandler;
import app.lock.IndexedEntry;
import app.lock.DeviceInfo;

import session.SessionManager;

import app.activity.CrossUserSyncManager;
import app.activity.PermissionCallback;
import app.activity.ButtonClickListener;
import app.activity.NetworkMonitor;

import app.battery.BatteryInfoManager;

import app.sync.SyncCallback;

import app.lock.callback.DeviceManager;


import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * 门锁权限中心Activity
 * 显示作为分享者和被分享者的门锁，支持跨用户状态同步
 * 
 * 功能特性：
 * 1. 显示自己的门锁和他人分享的门锁
 * 2. 支持跨用户分享状态同步
 * 3. 支持下拉刷新
 */
public class LockPermissionCenterActivity extends AppCompatActivity {
    /**
     * Public constant that is not read anywhere in this class.
     */
    public static final int REQUEST_CODE = 0;
    /**
     * Public constant that is not read anywhere in this class.
     */
    public static final int INIT_FLAG = 0;
    private static final String TAG = "LockPermissionCenter";

    /**
     * View fields stay null when onCreate takes a login branch, because setContentView and
     * bindViews run only on the signed-in path; refreshAdapter and initTitleBar check for null for
     * this reason.
     */
    public RecyclerView recyclerView;
    public View emptyView;
    public View headerView;
    public View backButton;
    public LockPermissionAdapter adapter;
    /** The same adapter, as the share-status tasks read it. */
    public LockPermissionAdapter lockAdapter;
    /**
     * Full, unfiltered list built by loadDevices; refreshAdapter copies only the visible entries
     * into the adapter, so this list and adapter.items can differ in size.
     */
    public final ArrayList<DeviceInfo> items = new ArrayList<>();

    // 缓存管理器
    public ButtonClickListener labelCache;
    
    // 跨用户状态同步管理器
    public CrossUserSyncManager crossUserSync;

    /**
     * Created only on the signed-in path of onCreate; onStart registers it and onStop unregisters
     * it.
     */
    public BleBroadcastReceiver receiver;
    
    // 下拉刷新布局
    public SwipeRefreshLayout swipeRefresh;
    
    // 网络监控和刷新节流
    public NetworkMonitor networkMonitor;
    /**
     * Wall-clock milliseconds of the last refresh that got past the throttle; the starting value
     * of 0 lets the first refresh through.
     */
    public long lastRefreshTime = 0; // 上次刷新时间

    /**
     * Listener this activity adds to crossUserSync.listeners in onCreate and removes in onDestroy,
     * so the shared manager does not keep a destroyed activity.
     */
    private IndexedEntry syncListener;

    /**
     * 登录界面返回的结果
     */
    public ActivityResultLauncher loginLauncher;

    /**
     * Second result launcher, registered with handler index 1; its results go to
     * LockPermissionResultHandler.
     */
    public ActivityResultLauncher resultLauncher;

    /**
     * Third result launcher, registered with handler index 2; its results go to
     * LockPermissionResultHandler.
     */
    public ActivityResultLauncher permissionLauncher;

    /**
     * Passed as the constructor argument of each BatteryInfoManager that checkShareStatus builds.
     */
    public static final int NO_FLAG = 0;

    @Override
    public final void onCreate(Bundle saved) {
        // The permission request below is asynchronous: onCreate keeps going while the dialog is
        // shown and does not wait for the user's answer.
        super.onCreate(saved);
        
        // 检查蓝牙权限
        if (Build.VERSION.SDK_INT >= 31) { // Android 12+
            // On API 31 and above, Bluetooth access needs the runtime CONNECT and SCAN
            // permissions, so one missing permission is enough to ask for both.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                    }, 1);
            }
        } else { // Android 11 及以下
            // Before API 31, scanning uses the BLUETOOTH permission together with fine location,
            // so those two are asked for instead.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    }, 1);
            }
        }

        // Activity Result launchers must be registered before the activity reaches STARTED, so all
        // three are created here on every path, including the login paths that use loginLauncher
        // at once.
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new LockPermissionResultHandler(this, 0));
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new LockPermissionResultHandler(this, 1));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new LockPermissionResultHandler(this, 2));

        // 检查用户登录状态
        SharedPreferences prefs = getSharedPreferences("lock_permission_center", MODE_PRIVATE);
        // Trace of the three branches: no phone and flag false goes to login; a phone present
        // builds the screen; no phone but flag true fails both earlier tests and reaches the final
        // else, which also goes to login.
        boolean hasLoggedIn = prefs.getBoolean("has_logged_in", false);
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.hasPhone() && !hasLoggedIn) {
            // 没有登录，启动登录Activity
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("return_result", true);
            intent.putExtra("show_skip", false);
            loginLauncher.launch(intent);
        } else if (sessionManager.hasPhone() || !hasLoggedIn) {
            // 已登录，继续初始化
            setContentView(R.layout.activity_lock_permission_center);

            bindViews();
            initTitleBar();

            // 接收更新
            receiver = new BleBroadcastReceiver(3, this);
            
            // 初始同步设备列表
            String userId = (String) SessionManager.getInstance().userId;
            // Labeled block: a failed ApiClient.init breaks out to skip only the server sync, and
            // the local load below still runs.
            syncDevices:
            if (!TextUtils.isEmpty(userId)) {
                try {
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient == null) {
                        Log.w(TAG, "API客户端实例为null，尝试创建实例");
                        // 尝试重新获取实例
                        apiClient = ApiClient.getInstance();
                    }
                    
                    if (apiClient != null) {
                        // 确保API已初始化
                        try {
                            // ensureInitialized throws IllegalStateException when the client is
                            // not set up, which is the signal to try init(this) once before giving
                            // up on the sync.
                            apiClient.ensureInitialized();
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "ApiClient未初始化，尝试初始化: " + e.getMessage());
                            try {
                                apiClient.init(this);
                            } catch (Exception ex) {
                                Log.e(TAG, "ApiClient初始化失败", ex);
                                break syncDevices;
                            }
                        }
                        LockApi lockApi = new LockApi(apiClient);
                        // The server reply comes back later through SyncCallback; the local list
                        // is built right away below and does not wait for it.
                        lockApi.getLockList(userId, new SyncCallback(3, this, userId));
                    } else {
                        Log.w(TAG, "API未初始化，无法同步设备");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "【同步设备】同步异常", e);
                }
            } else {
                Log.w(TAG, "用户ID为空，无法同步设备");
            }
            
            // Builds the list from locally stored devices and shows it, so the screen has content
            // before any async lookup returns.
            loadDevices();
            refreshAdapter();

            // 启动分享状态同步服务
            try {
                // NetworkMonitor.instance is a process-wide singleton created with double-checked
                // locking; every instance of this activity shares one monitor.
                if (networkMonitor == null) {
                    if (NetworkMonitor.instance == null) {
                        synchronized (NetworkMonitor.class) {
                            if (NetworkMonitor.instance == null) {
                                NetworkMonitor.instance = new NetworkMonitor(this);
                            }
                        }
                    }
                    networkMonitor = NetworkMonitor.instance;
                }
                // Started only when not already running. onStop stops it, and onRestart starts it
                // again.
                if (!networkMonitor.running.get()) {
                    // Guarded by the running flag so a second start is not issued on a monitor
                    // that is already running.
                    networkMonitor.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "启动分享状态同步服务失败", e);
            }

            // 启动跨用户状态同步服务
            try {
                // crossUserSync is set in bindViews, so it is non-null here on this path; the null
                // check still protects the block.
                if (crossUserSync != null) {
                    crossUserSync.registerReceivers();
                    syncListener = new IndexedEntry(this, 0);
                    ArrayList listeners = crossUserSync.listeners;
                    // The contains check keeps a second add from registering the listener twice in
                    // the shared list.
                    if (!listeners.contains(syncListener)) {
                        listeners.add(syncListener);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "启动跨用户状态同步服务失败", e);
            }
        } else {
            // 需要重新登录
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("return_result", true);
            intent.putExtra("show_skip", false);
            loginLauncher.launch(intent);
        }
    }

    @Override
    public final void onRestart() {
        // Mirrors onStop: restarts the monitor and the cross-user receivers that onStop shut down,
        // because onCreate does not run again on restart.
        super.onRestart();
        try {
            if (networkMonitor != null && !networkMonitor.running.get()) {
                networkMonitor.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "启动分享状态同步服务失败", e);
        }
        try {
            if (crossUserSync != null) {
                crossUserSync.registerReceivers();
            }
        } catch (Exception e) {
            Log.e(TAG, "启动跨用户状态同步服务失败", e);
        }
    }

    @Override
    public final void onDestroy() {
        // Only the listener is removed here; stopping the monitor and the sync receivers is left
        // to onStop.
        super.onDestroy();
        if (crossUserSync != null && syncListener != null) {
            crossUserSync.listeners.remove(syncListener);
        }
    }

    @Override
    public final void onResume() {
        // Runs after onCreate and on every return to the foreground; the 5-second throttle in
        // refresh stops it from syncing again right after another refresh.
        super.onResume();
        // 每次返回前台刷新一次，确保数据是最新的
        refresh();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // 监听数据变更（当远程数据发生变化时刷新列表）
        try {
            // Every action that means lock data, share state or sync results changed goes to the
            // one receiver, which is registered only while the activity is started.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
            filter.addAction("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
            filter.addAction("com.telrirel.bledemo.SHARE_STATUS_CHANGED");
            filter.addAction("com.telrirel.bledemo.PERMISSION_TRANSFERRED");
            filter.addAction("com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE");
            filter.addAction("com.telrirel.bledemo.USER_STATE_SYNC_FAILED");
            filter.addAction("com.telrirel.bledemo.SYNC_RESULT");
            // The overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts sent from inside the app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            Log.e(TAG, "注册数据变更广播失败", e);
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
        
        // 取消广播注册
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example after a failed registration in onStart, so the catch keeps
            // onStop running through the rest of its cleanup.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w(TAG, "取消注册广播时发生异常", e);
        }
        try {
            // 停止分享状态同步服务
            if (networkMonitor != null && networkMonitor.running.get()) {
                // Stopped here and restarted in onRestart, so the monitor runs only while the
                // activity is visible.
                networkMonitor.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "停止分享状态同步服务失败", e);
        }
        
        // 停止跨用户状态同步服务
        try {
            if (crossUserSync != null) {
                crossUserSync.unregisterReceivers();
            }
        } catch (Exception e) {
            Log.e(TAG, "停止跨用户状态同步服务失败", e);
        }
        
    }

    /**
     * 初始化标题栏
     * 添加淡入效果和返回按钮
     */
    public final void initTitleBar() {
        // The fade sets alpha to 0 first, then animates to 1 over 300 ms; any exception is only
        // logged, because the title bar is cosmetic.
        try {
            // 为标题栏添加微妙的过渡效果
            if (headerView != null) {
                // 设置初始状态 - 从透明开始
                headerView.setAlpha(0f);
                
                // 创建淡入动画
                headerView.animate()
                         .alpha(1f)
                         .setDuration(300)
                         .start();
            }
            
            // 返回按钮
            if (backButton != null) {
                // Back closes the activity with finish() and sets no result.
                backButton.setOnClickListener(v -> {
                    finish();
                });
            }
            
        } catch (Exception e) {
            Log.w(TAG, "初始化标题栏时发生异常", e);
        }
    }
    
    /**
     * 刷新适配器数据
     * 根据当前状态更新RecyclerView显示
     */
    public final void refreshAdapter() {
        // 未加载布局（如未登录）时不更新界面
        if (emptyView == null || recyclerView == null) {
            // Returns when the layout was never inflated, for example on the login paths of
            // onCreate.
            return;
        }

        ArrayList<DeviceInfo> filteredItems = new ArrayList<>();
        // Converted to seconds because item.timestamp is compared in seconds here.
        long currentTime = System.currentTimeMillis() / 1000;

        for (DeviceInfo item : items) {
            // Only received shares (status 2) with a set, past timestamp are hidden. For example,
            // at now = 1000 a timestamp of 900 is hidden, while a timestamp of 0 means no expiry
            // and stays visible.
            boolean temporaryExpired = (item.status == 2) && (item.timestamp > 0) && (item.timestamp < currentTime);
            if (temporaryExpired) {
                continue;
            }
            filteredItems.add(item);
        }

        if (filteredItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        boolean needCreateAdapter = true;
        
        // The adapter is reused only when the visible count is unchanged. For example, 3 rows
        // before and 3 now is an in-place update, while 3 before and 4 now builds a new adapter.
        if (adapter != null && adapter.items != null && adapter.items.size() == filteredItems.size()) {
            needCreateAdapter = false;
        }

        if (needCreateAdapter) {
            adapter = new LockPermissionAdapter();
            // lockAdapter must point to the same object as adapter, because the share-status tasks
            // read it.
            lockAdapter = adapter;
            adapter.enabledMap = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            adapter.items = filteredItems;

            // Each adapter callback is a LockPermissionResultHandler with index 4, bound to this
            // activity.
            adapter.listener = new LockPermissionResultHandler(this, 4);
            adapter.labelMap = new LockPermissionResultHandler(this, 4);
            adapter.activity = new LockPermissionResultHandler(this, 4);
            adapter.pendingMac = new LockPermissionResultHandler(this, 4);

            recyclerView.setAdapter(adapter);
        } else {
            adapter.items = filteredItems;
            // Same row count, so the new filtered list replaces the old one and a full rebind
            // refreshes the rows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新单个门锁项的显示
     */
    public final void updateItem(DeviceInfo item) {
        // item.name holds the lock MAC address (set in loadDevices), so an empty name means the
        // row cannot be matched.
        if (TextUtils.isEmpty(item.name)) {
            Log.w(TAG, "门锁项无效，无法更新");
            return;
        }

        // 切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Adapter notifications must run on the main thread, so calls from other threads are
            // sent to the UI thread and this call returns.
            runOnUiThread(new TaskRunnable(this, 22, item));
            return;
        }

        try {
            if (adapter != null && adapter.items != null) {
                int position = -1;
                // Rows are matched by MAC, ignoring case, so "AA:BB" and "aa:bb" are the same
                // lock.
                for (int i = 0; i < adapter.items.size(); i++) {
                    DeviceInfo current = (DeviceInfo) adapter.items.get(i);
                    if (current != null && item.name.equalsIgnoreCase(current.name)) {
                        position = i;
                        break;
                    }
                }

                if (position >= 0) {
                    // A match redraws only that row, and the rest of the list keeps its state.
                    adapter.notifyItemChanged(position);
                    return;
                }

                Log.w(TAG, "未找到列表项位置: lockMac=" + item.name + "，尝试使用适配器方法更新");
                // With no row found, the adapter gets a chance to apply the new share status
                // (item.token) by MAC; if it reports failure, the whole list is rebuilt.
                if (!adapter.updateShareStatus(item.name, item.token)) {
                    Log.w(TAG, "适配器更新失败，刷新整个列表");
                    refreshAdapter();
                }
                return;
            }

            Log.w(TAG, "适配器未初始化，刷新整个列表");
            // No adapter yet, so a full rebuild creates one.
            refreshAdapter();
        } catch (Exception e) {
            Log.e(TAG, "通知适配器更新异常: lockMac=" + item.name, e);
            // Any error while notifying falls back to a full rebuild, so the list never stays out
            // of date.
            refreshAdapter();
        }
    }

    /**
     * 刷新
     */
    public final void refresh() {
        // Throttle window is 5000 ms. For example, after a refresh at t = 10000, a call at t =
        // 13000 is 3000 ms later and only stops the spinner, while t = 15000 goes through.
        long now = System.currentTimeMillis();
        
        // 刷新节流：5秒内最多允许一次全量刷新
        if (now - lastRefreshTime < 5000L) {
            // 刷新过于频繁，只更新UI，不执行同步
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(this, "刷新过于频繁，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            // A throttled call neither loads nor syncs; the toast shows only when the user pulled
            // to refresh.
            return;
        }
        
        // The time is stamped before any work, so a sync that fails still counts toward the
        // throttle window.
        lastRefreshTime = now;
        
        // When the monitor reports no network, only local data is reloaded; a missing monitor
        // skips this check and goes to the branch further down.
        if (networkMonitor != null && !networkMonitor.networkAvailable.get()) {
            Log.w(TAG, "网络不可用，仅刷新本地数据");
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(this, "网络不可用，已显示本地数据", Toast.LENGTH_SHORT).show();
            }
            loadDevices();
            refreshAdapter(); // 更新适配器以显示最新数据
            return;
        }
        
        // 清理过期缓存后再刷新
        if (labelCache != null) {
            try {
                // Expired cached labels are dropped before the sync, so loadDevices cannot show
                // old share labels.
                labelCache.cleanExpired();
            } catch (Exception e) {
                Log.w(TAG, "清理过期缓存失败", e);
            }
        }
        
        // 触发完整同步
        if (networkMonitor != null) {
            // The sync runs on the common ForkJoin pool through SupplierTask(1, networkMonitor);
            // ActivityTask(this, 0) runs after it completes and ResultMapper(this, 0) handles any
            // exception.
            CompletableFuture.supplyAsync(new SupplierTask(1, networkMonitor))
            .thenRun(new ActivityTask(this, 0))
            .exceptionally(new ResultMapper(this, 0));
        } else {
            // 如果同步服务未初始化，直接刷新本地数据
            Log.w(TAG, "同步服务未初始化，仅刷新本地数据");
            loadDevices();
            refreshAdapter();
            // This path completes at once, so the spinner is stopped here and not by a sync
            // callback.
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * 绑定视图
     */
    public final void bindViews() {
        // Views are looked up in the inflated layout, so this must run after setContentView;
        // recyclerView is used without a null check, so the layout must contain it.
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        headerView = findViewById(R.id.header_view);
        backButton = findViewById(R.id.button_back);

        // 绑定下拉刷新布局
        swipeRefresh = findViewById(R.id.swipe_refresh);

        // 设置RecyclerView布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 初始化缓存管理器
        labelCache = ButtonClickListener.getInstance(this);
        
        // 初始化跨用户状态同步管理器
        crossUserSync = CrossUserSyncManager.getInstance(this);

        // 设置下拉刷新监听器
        if (swipeRefresh != null) {
            // Pull-to-refresh is handled by a LockPermissionResultHandler with index 3, bound to
            // this activity.
            swipeRefresh.setOnRefreshListener(new LockPermissionResultHandler(this, 3));
        }

    }

    /**
     * 加载设备数据
     * 只包含：
     * 1. SenderUserID=userId 的门锁（作为分享者）
     * 2. SenderUserID!=userId 的门锁（作为被分享者）
     */
    public final void loadDevices() {
        // Cleared first, so with an empty user ID the list ends up empty and not stale.
        items.clear();

        // 获取当前用户ID
        String userId = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "用户ID为空，无法加载门锁");
            return;
        }

        RemoteControllerManager rcm = RemoteControllerManager.getInstance();
        // 获取所有门锁设备
        DeviceManager dm = DeviceManager.getInstance(this);
        // Each stored device becomes at most one list item, in store order.
        ArrayList<BluetoothDevice> localDevices = dm.getDevices();

        // 处理门锁设备
        for (BluetoothDevice dev : localDevices) {
            // 过滤蓝牙适配器设备
            String devName = dev.getName();
            boolean isAdapter = false;
            if (devName != null) {
                String devNameUpper = devName.toUpperCase();
                // Case-insensitive filter. For example, "Door Remote 2" becomes "DOOR REMOTE 2",
                // which contains "REMOTE", so it is skipped; a null name is kept.
                isAdapter = devNameUpper.contains("ADAPTER") || devNameUpper.contains("REMOTE");
            }

            if (isAdapter) {
                continue;
            }

            // 查找对应的远程控制器数据
            RemoteController controller = rcm.findControllerByLockMac(dev.getAddress());

            // 创建门锁项目
            DeviceInfo item = new DeviceInfo();
            // Defaults so that a lock with no controller or no matching entry still produces a
            // complete item. The MAC goes into name, and the display name (or the MAC when there
            // is none) goes into address.
            item.type = -1; // 预设为无效密码
            item.token = "";
            item.secret = "";
            item.timestamp = 0L;
            item.name = dev.getAddress();
            item.address = dev.getName() != null ? dev.getName() : dev.getAddress();

            // 记录控制器及对应的密码类型
            if (controller != null) {
                item.controller = controller; // 保存控制器引用

                if (controller.lockList != null) {
                    for (PermissionEntry entry : (ArrayList<PermissionEntry>) controller.lockList) {
                        // The first entry whose ownerId equals the lock MAC, ignoring case,
                        // supplies the type from its flags; later matches are ignored.
                        if (entry.ownerId != null && entry.ownerId.equalsIgnoreCase(dev.getAddress())) {
                            item.type = entry.flags;
                            break; // 找到了就跳出
                        }
                    }
                }
            }

            // 已分享的设备
            if (dev.isShared()) {
                // 判断分享者是否为当前用户
                String senderUserId = dev.getOwnerId();
                // A shared device whose owner ID is empty or another user's counts as received
                // from someone else.
                boolean ownerEqualsUser = !TextUtils.isEmpty(senderUserId) && senderUserId.equals(userId);
                // 作为分享者
                if (ownerEqualsUser) {
                    item.status = 1; // 作为分享者
                    // 获取门锁标签
                    String label = "未分享";
                    String lockMac = dev.getAddress();
                    if (labelCache != null) {
                        // loadStatus may return null, and the next assignment turns that into
                        // "未分享".
                        label = labelCache.loadStatus(lockMac, userId);
                    } else {
                        Log.w(TAG, "缓存管理器未初始化");
                    }

                    item.token = label != null ? label : "未分享";

                    // 检查该门锁是否存在有效分享
                    checkShareStatus(item,dev.getAddress(), userId);

                } else {
                    item.status = 2; // 作为被分享者
                    item.token = "他人分享";
                    // secret holds the sharer's user ID for received shares and stays empty for
                    // owned locks.
                    item.secret = senderUserId; // 保存分享者用户ID

                    // 异步加载权限信息用于过期判断
                    String authorizedLockMac = dev.getAddress();
                    
                    try {
                        ApiClient apiClient = ApiClient.getInstance();
                        if (apiClient == null) {
                            Log.w(TAG, "API未初始化，无法加载权限信息");
                        } else {
                            ApiRequester requester = new ApiRequester(apiClient);
                            // PermissionCallback gets the item itself, so the async reply can fill
                            // in fields on the listed item.
                            requester.submitTask(authorizedLockMac, userId, new PermissionCallback(this, userId, item, authorizedLockMac, 2));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "加载权限信息异常", e);
                    }
                }
            } else {
                // Unshared devices are treated as owned by the current user and get the same label
                // lookup and share check as owned shared locks.
                item.status = 1; // 作为分享者
                // 获取门锁标签
                String label = "未分享";
                String lockMac = dev.getAddress();
                if (labelCache != null) {
                    label = labelCache.loadStatus(lockMac, userId);
                } else {
                    Log.w(TAG, "缓存管理器未初始化");
                }

                item.token = label != null ? label : "未分享";

                // 检查该门锁是否存在有效分享
                checkShareStatus(item,dev.getAddress(), userId);

            }

            items.add(item);
        }

        // 在主线程更新UI
        runOnUiThread(new ActivityTask(this, 1));
    }
    
    /**
     * 检查门锁分享状态
     * 异步查询门锁分享状态，更新UI显示
     */
    public final void checkShareStatus(DeviceInfo item,String lockMac, String userId) {
        try {
            // The token is read now, so the callback gets the label as it was when the check was
            // sent.
            String token = item.token;
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                Log.w(TAG, "API未初始化，无法检查门锁分享状态");
                return;
            }
            
            ApiRequester requester = new ApiRequester(apiClient);
            // BatteryInfoManager gets the activity, user, label, MAC and item it needs to handle
            // the reply for this lock.
            BatteryInfoManager shareCallback = new BatteryInfoManager(NO_FLAG);
            shareCallback.activity = this;
            shareCallback.userId = userId;
            shareCallback.token = token;
            shareCallback.lockMac = lockMac;
            shareCallback.deviceInfo = item;
            requester.submitTask(lockMac, userId,shareCallback);
        } catch (Exception e) {
            // Errors are only logged, and the item keeps its cached label.
            Log.e(TAG, "检查门锁分享状态异常: " + lockMac, e);
        }
    }



    public final void updateLockItem(DeviceInfo item) {
        // Passes the item to updateItem, which handles thread switching and the fallbacks.
        updateItem(item);
    }

    /** Reloads the locks and their share state into the list. */
    public final void loadPermissions() {
        // Rebuilds from local data without the throttle or network checks that refresh applies.
        loadDevices();
        refreshAdapter();
    }

    public final void hideLoading() {
        // Safe to call when the layout is not inflated; it only stops the pull-to-refresh spinner.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }
}
