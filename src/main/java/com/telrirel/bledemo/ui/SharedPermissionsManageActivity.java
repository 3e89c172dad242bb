/*
 * Shows the permissions attached to one lock, identified by the lock_mac extra, in a list whose
 * mode depends on whether the current user turns out to own that lock. onCreate resolves the
 * controller's device ID, builds the list with an adapter that shares shareList, hides the
 * add-share button and starts an asynchronous permission check whose result leads to setOwnerMode.
 * setOwnerMode picks the loader: owners use loadSharedPermissions on a background thread, everyone
 * else uses loadMyPermission through the API requester. Later resumes reload through the 5-second
 * debounce in refreshPermissions, and the broadcast receiver and cross-user sync listener
 * registered in onCreate are removed again in onDestroy.
 */
package com.telrirel.bledemo.ui;

import app.api.ApiClient;
import app.api.ApiRequester;

import app.ble.tasks.BleBroadcastReceiver;

import app.lock.ActivityActionListener;
import app.lock.IndexedEntry;
import app.lock.PermissionErrorHandler;
import app.lock.PermissionListAdapter;
import app.lock.PermissionRefreshCallback;
import app.lock.PermissionStatusConsumer;
import app.lock.PermissionsUiUpdater;
import app.lock.SharedPermissionsTask;
import app.lock.SupplierTask;

import app.lock.callback.DeviceManager;

import app.permission.share.PermissionEntry;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.activity.CrossUserSyncManager;

import app.sync.ConnectRequest;

import session.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

public class SharedPermissionsManageActivity extends AppCompatActivity {
    private static final String TAG = "SharedPermissionsManage";
    /**
     * Only a result carrying this request code together with RESULT_OK causes a reload in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_GRANT_PERMISSION = 2001;
    public static final int DEFAULT_CODE = 0;
    
    public String lockMac;
    public String lockName;
    /**
     * Holds -1 when the controller_id extra is absent, and only values above zero trigger the
     * controller lookup in onCreate.
     */
    public long controllerId; // 控制器ID
    public int lockIndex; // 门锁索引
    /**
     * Stays null when there is no positive controller ID or no matching controller, and is reset
     * to null when a temporary ID cannot be replaced by a real one taken from another controller.
     */
    public String deviceId; // 控制器的deviceId
    
    public TextView titleText;
    public TextView macText;
    public TextView permissionLabel; // "已分享的用户" 或 "我的权限"
    public RecyclerView recyclerView;
    public View emptyView;
    public Button addShareButton;
    public SwipeRefreshLayout swipeRefresh;
    
    public PermissionListAdapter permissionAdapter;
    /**
     * The adapter's items field is pointed at this same list, so whatever is put in here is what
     * the adapter shows after notifyDataSetChanged; final keeps that shared reference from being
     * swapped out.
     */
    public final ArrayList shareList = new ArrayList<>();
    /**
     * onCreate sets this to false before the permission check, so only the check decides owner
     * mode. setOwnerMode writes it, and onResume, onActivityResult, refreshPermissions and
     * loadMyPermission read it.
     */
    public boolean isOwner = true; // 默认是主人
    
    /**
     * Null when ApiClient.getInstance() returned null, in which case both loaders show a toast
     * instead of loading.
     */
    public ApiRequester permissionManager;
    
    // 防抖处理：避免频繁刷新
    public long lastRefreshTime = 0;
    /**
     * Compared with lastRefreshTime in refreshPermissions. Because lastRefreshTime starts at 0,
     * the first call always gets through.
     */
    private static final long REFRESH_INTERVAL_MS = 5000; // 5秒内只刷新一次
    /**
     * onCreate already starts the permission check, so the first onResume only clears this flag
     * instead of loading a second time.
     */
    public boolean firstResume = true; // 标记是否是第一次 onResume
    
    // 权限变更广播接收器
    public BleBroadcastReceiver permissionReceiver;
    
    // 跨用户状态同步监听器，销毁时移除
    private IndexedEntry syncListener;
    
    /**
     * Bound to the main looper so that the delayed task posted by setOwnerMode runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * 将第二个子 TextView 设为粗体，子布局递归处理
     */
    public static void boldSecondTextView(ViewGroup group) {
        // Index 1 is checked separately inside each group, so every nested group bolds its own
        // second child. For children [text, text, layout[text, text]], both second texts become
        // bold and a TextView at index 0 or 2 is left as it is.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (i == 1) {
                    textView.setTypeface(null, Typeface.BOLD);
                }
            } else if (child instanceof ViewGroup) {
                boldSecondTextView((ViewGroup) child);
            }
        }
    }
    
    /**
     * 将 NumberPicker 选中项文本设为粗体，反射失败时逐个遍历子控件
     */
    public static void boldNumberPickerText(NumberPicker picker) {
        // Declared outside the try so that the fallback loop in the catch block can use it.
        int i = 0;
        try {
            // getDeclaredMethod only looks at methods declared by the picker's own runtime class.
            // Any exception here, including a missing method, sends control to the fallback walk
            // below.
            Method getChildAt = picker.getClass().getDeclaredMethod("getChildAt", int.class);
            getChildAt.setAccessible(true);
            // Reads the child at index 1, the same position the fallback below treats as the text
            // to bold.
            View view = (View) getChildAt.invoke(picker, 1);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(null, Typeface.BOLD);
            }
        } catch (Exception e) {
            try {
                // Applies the same index-1 rule as boldSecondTextView to the picker's direct
                // children and hands any nested group to that method.
                for (; i < picker.getChildCount(); i++) {
                    View child = picker.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        if (i == 1) {
                            textView.setTypeface(null, Typeface.BOLD);
                        }
                    } else if (child instanceof ViewGroup) {
                        boldSecondTextView((ViewGroup) child);
                    }
                }
            } catch (Exception e1) {
                Log.w(TAG, "设置 NumberPicker 文本加粗失败", e1);
            }
        }
    }
    
    /**
     * 根据年份和月份更新日期选择器的最大天数
     */
    public static void updateDayPickerMax(NumberPicker monthPicker, NumberPicker yearPicker, NumberPicker dayPicker) {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based while the month picker holds 1 to 12, hence month - 1.
        // Fixing the day at 1 stops a large leftover day from rolling the date into the next month
        // before the maximum is read.
        calendar.set(year, month - 1, 1);
        // Example: February in a leap year gives maxDay 29, so the day picker's range ends at 29
        // and a selected 31 ends up as 29.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMaxValue(maxDay);
        if (dayPicker.getValue() > maxDay) {
            dayPicker.setValue(maxDay);
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_permissions_manage);
        
        // 获取参数
        lockMac = getIntent().getStringExtra("lock_mac");
        lockName = getIntent().getStringExtra("lock_name");
        controllerId = getIntent().getLongExtra("controller_id", -1);
        lockIndex = getIntent().getIntExtra("lock_index", -1);
        
        // A missing or empty lock_mac closes the screen right after the toast. The return skips
        // every registration, so onDestroy finds permissionReceiver and syncListener null and has
        // nothing to undo.
        if (TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "参数错误：门锁MAC地址不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 获取控制器的deviceId
        if (controllerId > 0) {
            RemoteControllerManager manager = RemoteControllerManager.getInstance();
            // The manager singleton is initialised with this context before getControllerById is
            // called on it.
            manager.init(this);
            RemoteController controller = manager.getControllerById(controllerId);
            if (controller != null) {
                deviceId = controller.deviceId;
                // 如果controller的deviceId是临时ID，尝试查找其他控制器的lockList中是否包含当前门锁
                if (deviceId != null && deviceId.startsWith("YiLa_PENDING_")) {
                    Log.w(TAG, "检测到临时deviceId，尝试查找真实的deviceId: " + deviceId);
                    
                    java.util.ArrayList<RemoteController> allControllers = manager.getAllControllers();
                    RemoteController foundController = null;
                    
                    // 首先查找在线的控制器
                    for (RemoteController c : allControllers) {
                        // First pass: only online controllers other than this one, whose own ID
                        // has the real prefix and is not temporary, and whose lockList is not
                        // empty. The first match wins and both loops stop.
                        if (c.controllerId != controllerId && 
                            c.deviceId != null && 
                            c.deviceId.startsWith("YiLa_") && 
                            !c.deviceId.startsWith("YiLa_PENDING_") &&
                            c.isOnline && // 优先查找在线的控制器
                            c.lockList != null && !c.lockList.isEmpty()) {
                            // 检查该控制器的lockList中是否有当前门锁
                            for (PermissionEntry lockInfo : c.lockList) {
                                if (lockInfo != null && lockInfo.ownerId != null && 
                                    lockInfo.ownerId.equalsIgnoreCase(lockMac)) {
                                    foundController = c;
                                    deviceId = c.deviceId;
                                    break;
                                }
                            }
                            if (foundController != null) {
                                break;
                            }
                        }
                    }
                    
                    // 如果没找到在线的，再查找所有控制器（包括离线的）
                    if (foundController == null) {
                        // The second pass repeats the same test without the isOnline condition, so
                        // an offline controller is used only when no online one lists this lock.
                        for (RemoteController c : allControllers) {
                            if (c.controllerId != controllerId && 
                                c.deviceId != null && 
                                c.deviceId.startsWith("YiLa_") && 
                                !c.deviceId.startsWith("YiLa_PENDING_") &&
                                c.lockList != null && !c.lockList.isEmpty()) {
                                // 检查该控制器的lockList中是否有当前门锁
                                for (PermissionEntry lockInfo : c.lockList) {
                                    if (lockInfo != null && lockInfo.ownerId != null && 
                                        lockInfo.ownerId.equalsIgnoreCase(lockMac)) {
                                        foundController = c;
                                        deviceId = c.deviceId;
                                        break;
                                    }
                                }
                                if (foundController != null) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (foundController == null) {
                        Log.w(TAG, "未找到真实的deviceId，但继续使用lockMac进行权限管理");
                        // Without a match the temporary ID is dropped rather than kept, and the
                        // screen carries on with lockMac alone.
                        deviceId = null; // 找不到真实的deviceId时置空
                    }
                }
            }
        } else {
            deviceId = null;
        }
        
        ApiClient apiClient = ApiClient.getInstance();
        if (apiClient != null) {
            permissionManager = new ApiRequester(apiClient);
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("已分享的权限");
        }
        
        titleText = findViewById(R.id.tv_title);
        macText = findViewById(R.id.tv_mac);
        permissionLabel = findViewById(R.id.tv_permission_label);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.tv_empty);
        addShareButton = findViewById(R.id.btn_add_share);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        
        // Falls back to the MAC when no lock_name extra was passed.
        titleText.setText(lockName != null ? lockName : lockMac);
        macText.setText("MAC: " + lockMac);
        
        // 初始化RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        permissionAdapter = new PermissionListAdapter();
        permissionAdapter.items = shareList;
        // false gives the non-owner layout, and setOwnerMode switches it to true for owners.
        permissionAdapter.sharedMode = false;
        permissionAdapter.lockId = lockMac;
        permissionAdapter.currentUserId = SessionManager.getInstance().userId;
        
        // 设置下拉刷新
        if (swipeRefresh != null) {
            // Swipe, edit and revoke each get their own PermissionRefreshCallback instance bound
            // to this activity.
            swipeRefresh.setOnRefreshListener(new PermissionRefreshCallback(this));
        }
        
        // 设置编辑和撤销回调
        permissionAdapter.editTarget = new PermissionRefreshCallback(this);
        permissionAdapter.revokeTarget = new PermissionRefreshCallback(this);
        recyclerView.setAdapter(permissionAdapter);
        
        // 添加分享按钮点击事件
        addShareButton.setOnClickListener(new ActivityActionListener(9, this));
        
        // 初始隐藏按钮，等权限验证完成后根据身份动态显示
        addShareButton.setVisibility(View.GONE);
        
        // Neutral label until setOwnerMode replaces it with the owner or the non-owner text.
        permissionLabel.setText("权限信息");
        permissionAdapter.sharedMode = false;
        if (permissionAdapter != null) {
            int itemCount = permissionAdapter.items != null ? permissionAdapter.items.size() : 0;
            permissionAdapter.notifyDataSetChanged();
        }
        // 初始化为非 owner，不调用 loadMyPermission
        isOwner = false;
        
        // 快速判断用户是否是设备所属用户
        try {
            String userId = SessionManager.getInstance().userId;
            if (TextUtils.isEmpty(userId)) {
                // 用户未登录
            } else if (TextUtils.isEmpty(lockMac)) {
                // lockMac为空
            } else {
                DeviceManager deviceManager = DeviceManager.getInstance(this);
                if (deviceManager != null) {
                    BluetoothDevice d = deviceManager.getDevice(lockMac);
                    if (d != null) {
                        boolean isOwnerDevice = !TextUtils.isEmpty(d.getOwnerId()) && 
                                              d.getOwnerId().equals(userId);
                        boolean isShared = d.isShared();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "快速权限判断失败", e);
        }
        
        // 验证权限
        fetchPermissionsAsync()
            .thenAcceptAsync(new PermissionStatusConsumer(this, 2))
            .exceptionally(new PermissionErrorHandler(this, 2));
        
        // 注册跨用户状态同步服务监听器
        try {
            // The listener list belongs to the CrossUserSyncManager singleton. The contains check
            // keeps this listener from being added twice, and onDestroy removes the same instance
            // so the singleton no longer refers to this activity.
            CrossUserSyncManager syncManager = CrossUserSyncManager.getInstance(this);
            syncListener = new IndexedEntry(this, 1);
            ArrayList listeners = syncManager.listeners;
            if (!listeners.contains(syncListener)) {
                listeners.add(syncListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化跨用户状态同步服务失败", e);
        }
        
        // 注册权限变更广播接收器
        permissionReceiver = new BleBroadcastReceiver(8, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telrirel.bledemo.PERMISSION_CHANGED");
        filter.addAction("com.telrirel.bledemo.PERMISSION_TRANSFERRED");
        filter.addAction("com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE");
        filter.addAction("com.telrirel.bledemo.USER_STATE_SYNC_FAILED");
        // Android 13 added the flag argument. RECEIVER_NOT_EXPORTED means broadcasts sent by other
        // apps are not delivered to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(permissionReceiver, filter);
        }
    }
    
    /**
     * Writes isOwner first, so loadMyPermission in the non-owner branch sees false and passes its
     * owner guard. Owners get the sharing label, a visible add button, sharedMode true and a
     * PermissionsUiUpdater posted 100 ms later on the main handler. Others get the personal label,
     * a hidden button, sharedMode false and an immediate loadMyPermission. It touches views, so it
     * must run on the main thread.
     */
    public final void setOwnerMode(boolean owner) {
        boolean wasOwner = isOwner;
        isOwner = owner;
        String buttonVisibility = String.valueOf(addShareButton != null ? addShareButton.getVisibility() : "null");
        
        // 先设置按钮可见性，再加载数据
        if (owner) {
            permissionLabel.setText("已分享的用户");
            // 检查addShareButton是否存在
            if (addShareButton != null) {
                addShareButton.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "[更新UI] btnAddShare为null！");
            }
            
            // 切换到分享模式
            permissionAdapter.sharedMode = true;
            if (permissionAdapter != null) {
                int itemCount = permissionAdapter.items != null ? permissionAdapter.items.size() : 0;
                permissionAdapter.notifyDataSetChanged();
            }
            // 延迟执行，确保 UI 更新完成
            handler.postDelayed(new PermissionsUiUpdater(this, 3), 100);
        } else {
            permissionLabel.setText("我的权限");
            // 隐藏"添加分享"按钮
            if (addShareButton != null) {
                addShareButton.setVisibility(View.GONE);
            }
            
            // 切换到非分享模式
            permissionAdapter.sharedMode = false;
            if (permissionAdapter != null) {
                int itemCount = permissionAdapter.items != null ? permissionAdapter.items.size() : 0;
                permissionAdapter.notifyDataSetChanged();
            }
            loadMyPermission();
        }
        
        // 如果身份发生变化，刷新列表
        if (wasOwner != owner) {
            // An identity change adds one more full rebind on top of the one already done in the
            // branch above.
            permissionAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 异步获取权限
     */
    public final CompletableFuture fetchPermissionsAsync() {
        // supplyAsync without an executor runs the SupplierTask on the common ForkJoin pool, so a
        // thenAcceptAsync consumer chained to it also runs off the main thread. In onCreate,
        // exceptionally is attached after the consumer, so it handles a failure of either the
        // fetch or the consumer.
        return CompletableFuture.supplyAsync(new SupplierTask(0, this));
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads directly instead of going through refreshPermissions, so a successful grant is
        // shown even inside the 5-second debounce window.
        if (requestCode == REQUEST_CODE_GRANT_PERMISSION && resultCode == RESULT_OK) {
            // 授权成功，刷新列表
            if (isOwner) {
                loadSharedPermissions();
            } else {
                loadMyPermission();
            }
        }
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // 确保 "添加分享" 按钮在 owner 模式下正确显示
        if (isOwner && addShareButton != null) {
            int currentVisibility = addShareButton.getVisibility();
            if (currentVisibility != View.VISIBLE) {
                Log.w(TAG, "[onResume] 发现owner按钮被隐藏，强制显示: currentVisibility=" + currentVisibility);
                addShareButton.setVisibility(View.VISIBLE);
            }
        }
        
        // 非首次显示时刷新数据
        if (!firstResume) {
            refreshPermissions();
        } else {
            firstResume = false;
        }
    }
    
    /**
     * 刷新权限列表（根据owner身份调用相应接口）
     */
    public final void refreshPermissions() {
        // 防抖：避免5秒内重复刷新
        long currentTime = System.currentTimeMillis();
        // Example: lastRefreshTime 10000 and now 13000 give 3000, which is less than 5000, so
        // nothing loads and only a running swipe spinner is stopped. At 15000 the gap equals 5000
        // and the refresh goes ahead.
        if (currentTime - lastRefreshTime < REFRESH_INTERVAL_MS) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        // The timestamp is set before loading, so a load that fails still holds off further
        // refreshes for 5 seconds.
        lastRefreshTime = currentTime;
        
        if (isOwner) {
            // owner：调用已分享权限列表接口
            // 确保 "添加分享" 按钮显示
            addShareButton.setVisibility(View.VISIBLE);
            loadSharedPermissions();
        } else {
            // 普通用户：调用我的权限接口
            loadMyPermission();
        }
        
        // loadSharedPermissions returns as soon as its thread starts, so for owners the spinner
        // stops when the request is sent, before any data arrives.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }
    
    /**
     * 加载当前用户对该门锁的权限（非 owner 使用）
     */
    public final void loadMyPermission() {
        // owner应该调用loadSharedPermissions()来查看已分享的用户列表
        if (isOwner) {
            // An owner reaching this method reruns the permission check and passes its result to
            // PermissionStatusConsumer instead of loading anything.
            Log.e(TAG, "[loadMyPermission] 错误：owner不应该调用loadMyPermission()，应该调用loadSharedPermissions()");
            // 重新验证权限并切换到正确的方法
            Log.e(TAG, "[loadMyPermission] 检测到owner调用了错误的方法，重新验证权限并切换到正确的方法");
            fetchPermissionsAsync()
                .thenAcceptAsync(new PermissionStatusConsumer(this, 4));
            return;
        }
        
        // A missing API requester or MAC only shows a toast, and the screen stays open.
        if (permissionManager == null || TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "功能暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        
        String userId = SessionManager.getInstance().userId;
        // With no logged-in user the screen is closed, not just warned.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // The lock MAC and user ID go into the request, and the ConnectRequest callback keeps the
        // user ID as well.
        permissionManager.submitTask(lockMac, userId, new ConnectRequest(this, 4, userId));
    }
    
    /**
     * 加载已分享的权限列表（owner 使用）
     */
    public final void loadSharedPermissions() {
        if (permissionManager == null || TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "功能暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 获取当前用户ID
        String userId = SessionManager.getInstance().userId;
        
        // An empty user ID closes the screen. Otherwise, for example, lock AA:BB:CC:DD:EE:FF and
        // user 42 give /api/lock-permissions/lock/AA:BB:CC:DD:EE:FF?userId=42. That path is
        // fetched on a new thread because Android forbids network access on the main thread.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 构建API路径：根据lockMac和userId加载权限列表
        String apiPath = "/api/lock-permissions/lock/" + lockMac + "?userId=" + userId;
        
        // 在后台线程中执行HTTP请求
        new Thread(new SharedPermissionsTask(this, apiPath, 5)).start();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        if (permissionReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, hence the try
                // block.
                unregisterReceiver(permissionReceiver);
            } catch (Exception e) {
                Log.w(TAG, "注销权限变更监听器失败", e);
            }
        }
        // 移除跨用户状态同步监听器
        if (syncListener != null) {
            try {
                // Removes the exact instance added in onCreate, and clearing the field afterwards
                // marks it as gone.
                CrossUserSyncManager.getInstance(this).listeners.remove(syncListener);
            } catch (Exception e) {
                Log.w(TAG, "移除跨用户状态同步监听器失败", e);
            }
            syncListener = null;
        }
    }
}
