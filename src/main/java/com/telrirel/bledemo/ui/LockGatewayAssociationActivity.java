/*
 * Shows, for the lock whose MAC arrives in the "lock_mac" intent extra, a list of gateways built
 * from the local controller manager and the server, plus a label naming the gateway the lock is
 * bound to. onCreate wires the managers and views, then posts loadGatewayList, which
 * pull-to-refresh also runs. The load picks a user id, shows the locally bound gateway at once
 * through loadBoundGatewayLocal, then starts the server requests in fetchGatewaysFromServer,
 * handing this activity to their callback objects. The public static helpers take the activity as
 * a parameter and change its gatewayList, ownerPermissions and label. UI work is guarded by
 * isScreenActive, which turns false once onDestroy clears the active flag.
 */
package com.telrirel.bledemo.ui;

import app.dispatch.SortOrderManager;

import app.api.ApiClient;
import app.api.DeviceApi;
import app.api.LockApi;
import app.api.PermissionManager;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.lock.DeviceStore;
import app.lock.GatewayAdapter;

import session.SessionManager;

import app.ble.tasks.TaskRunnable;

import app.util.LogUtil;

import com.telrirel.bledemo.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LockGatewayAssociationActivity extends AppCompatActivity {
    private static final String TAG = "LockGatewayAssoc";
    
    public RecyclerView gatewayListView;
    public ProgressBar loadingView;
    public TextView statusText;  // 状态提示文本
    public TextView boundLabel;  // 已绑定网关标签
    public Handler mainHandler;  // 主线程Handler
    public GatewayAdapter gatewayAdapter;
    public SwipeRefreshLayout refreshLayout;  // 下拉刷新布局
    
    /**
     * Null until a load or an alignment creates it. The guest, no-client and failure paths replace
     * it with a new empty list. alignGatewayLists and loadBoundGatewayLocal add to it in place,
     * and getGateways hands out this same list.
     */
    public ArrayList<RemoteController> gatewayList;
    
    public String lockMac;
    public String lockName;
    public String boundGatewayId; // 当前门锁已绑定的网关ID
    
    public DeviceStore deviceStore; // 本地存储
    /**
     * Stays null when ApiClient.getInstance returned null in onCreate, and then
     * loadBoundGatewayLocal skips the lock detail request.
     */
    public LockApi gatewayBinder;
    public RemoteControllerManager gatewayManager;
    /** The same manager as gatewayManager, as the gateway delete task reads it. */
    public RemoteControllerManager remoteControllerManager;
    /** The status line, as the local list load writes it. */
    public TextView hintText;
    public boolean active; // Activity是否活跃，防止在销毁时更新UI
    
    public static final int STATE_IDLE = 0;
    public long lastRefreshTime = 0;  // 上次刷新时间

    // 网关ID到owner权限的映射
    public final HashMap<String, Boolean> ownerPermissions = new HashMap<>();

    /**
     * 用新的权限信息替换 ownerPermissions
     */
    public static void applyOwnerPermissions(LockGatewayAssociationActivity activity, HashMap<String, Boolean> permissions) {
        // Clearing before putAll means ids missing from the new map lose their entry, while every
        // holder of this map object still sees the new contents.
        HashMap<String, Boolean> ownerPermissions = activity.ownerPermissions;
        ownerPermissions.clear();
        ownerPermissions.putAll(permissions);
    }

    /**
     * 更新已绑定网关标签，优先显示网关名称
     */
    public static void updateBoundGatewayLabel(LockGatewayAssociationActivity activity) {
        // Does nothing once the screen is inactive or the label view is missing, so callers may
        // invoke it at any time.
        if (activity.isScreenActive() && activity.boundLabel != null) {
            if (!TextUtils.isEmpty(activity.boundGatewayId)) {
                String boundName = null;
                if (activity.gatewayList != null) {
                    // Matches the bound id exactly and case-sensitively, and the first match wins.
                    // For example, bound id "AB12" and a gateway with deviceId "AB12" named "Hall"
                    // give "当前已绑定: Hall". With no match the raw id "AB12" is shown instead.
                    for (RemoteController gateway : activity.gatewayList) {
                        if (gateway != null && activity.boundGatewayId.equals(gateway.deviceId)) {
                            boundName = gateway.deviceName;
                            break;
                        }
                    }
                }
                String label = boundName == null ? activity.boundGatewayId : boundName;
                activity.boundLabel.setText("当前已绑定: " + label);
                activity.boundLabel.setVisibility(View.VISIBLE);
            } else {
                activity.boundLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 检查指定网关是否有owner权限
     */
    public static boolean hasOwnerPermission(LockGatewayAssociationActivity activity, String deviceId) {
        // Returns false for a null id, a missing key, a FALSE value or any exception, which is
        // logged. The lookup reads a copy of the map, not the live field.
        boolean isOwner = false;
        if (deviceId != null) {
            String key = deviceId.toUpperCase();
            try {
                Boolean owner = activity.copyOwnerPermissions().get(key);
                isOwner = Boolean.TRUE.equals(owner);
            } catch (Exception e) {
                Log.e(TAG, "检查owner权限失败", e);
            }
        }
        return isOwner;
    }

    /**
     * 对齐本地网关列表与服务器网关列表。
     * YILA_ 网关（非 YILA_PENDING_）按前两段ID匹配。
     */
    public static void alignGatewayLists(LockGatewayAssociationActivity activity,
                                         ArrayList<RemoteController> localGateways,
                                         ArrayList<RemoteController> serverGateways) {
        // Lazily creates the list so that the first merge has somewhere to put entries.
        if (activity.gatewayList == null) {
            activity.gatewayList = new ArrayList<>();
        }
        HashSet<String> serverIds = new HashSet<>();
        HashMap<String, RemoteController> serverById = new HashMap<>();
        HashMap<String, RemoteController> serverByPrefix = new HashMap<>();
        // Builds exact and prefix lookups from the server list, skipping null entries and empty
        // ids. For example, "yila_12_ab" upper-cases to "YILA_12_AB" and splits into three parts,
        // giving prefix "YILA_12". Because it has more than two parts, a new RemoteController with
        // deviceId "YILA_12" and the copied name and online flag is stored under that prefix. An
        // id that is exactly "YILA_12" stores the server object itself. Only the first gateway per
        // prefix is kept.
        for (RemoteController gateway : serverGateways) {
            if (gateway != null && !TextUtils.isEmpty(gateway.deviceId)) {
                String id = gateway.deviceId.toUpperCase();
                serverIds.add(id);
                serverById.put(id, gateway);
                if (id.startsWith("YILA_") && !id.startsWith("YILA_PENDING_")) {
                    String[] parts = id.split("_");
                    if (parts.length >= 2) {
                        String prefix = parts[0] + "_" + parts[1];
                        if (!serverByPrefix.containsKey(prefix)) {
                            RemoteController entry = gateway;
                            if (parts.length > 2) {
                                entry = new RemoteController();
                                entry.deviceId = prefix;
                                entry.deviceName = gateway.deviceName;
                                entry.isOnline = gateway.isOnline;
                            }
                            serverByPrefix.put(prefix, entry);
                        }
                    }
                }
            }
        }

        // 本地网关：服务器存在则更新，否则检查是否已删除
        localLoop:
        for (RemoteController gateway : localGateways) {
            // A local gateway matches a server one by its upper-cased id first. Only when that
            // fails, and the id starts with "YILA_" but not "YILA_PENDING_", does it fall back to
            // the two-segment prefix.
            if (gateway != null && !TextUtils.isEmpty(gateway.deviceId)) {
                String id = gateway.deviceId.toUpperCase();
                RemoteController serverGateway = serverById.get(id);
                if (serverGateway == null && id.startsWith("YILA_") && !id.startsWith("YILA_PENDING_")) {
                    String[] parts = id.split("_");
                    if (parts.length >= 2) {
                        serverGateway = serverByPrefix.get(parts[0] + "_" + parts[1]);
                    }
                }
                // If a matched gateway is already listed under the same upper-cased id, only its
                // online flag is updated, and its name only when that name is empty or equals its
                // id. Otherwise the local object itself is appended, carrying the server's online
                // flag.
                if (serverGateway != null) {
                    for (int i = 0; i < activity.gatewayList.size(); i++) {
                        RemoteController existing = activity.gatewayList.get(i);
                        if (existing != null && id.equals(existing.deviceId.toUpperCase())) {
                            existing.isOnline = serverGateway.isOnline;
                            if (TextUtils.isEmpty(existing.deviceName) || existing.deviceName.equals(existing.deviceId)) {
                                existing.deviceName = serverGateway.deviceName;
                            }
                            continue localLoop;
                        }
                    }
                    activity.gatewayList.add(gateway);
                    gateway.isOnline = serverGateway.isOnline;
                    continue;
                }
                // A local gateway unknown to the server is dropped, and its controller deleted by
                // controllerId, when its upper-cased id is in the "deleted_gateway_ids" set of the
                // "device_deleted_list" preferences. Otherwise it is appended unless already
                // listed. If this check throws, the error is logged and the gateway is left out.
                try {
                    if (activity.getSharedPreferences("device_deleted_list", MODE_PRIVATE)
                            .getStringSet("deleted_gateway_ids", new HashSet<>()).contains(id)) {
                        RemoteControllerManager manager = activity.gatewayManager;
                        if (manager != null) {
                            manager.deleteController(gateway.controllerId);
                        }
                        continue;
                    }
                    for (RemoteController existing : activity.gatewayList) {
                        if (existing != null && id.equals(existing.deviceId.toUpperCase())) {
                            continue localLoop;
                        }
                    }
                    activity.gatewayList.add(gateway);
                } catch (Exception e) {
                    Log.e(TAG, "【对齐】检查已删除列表失败", e);
                }
            }
        }

        // 服务器网关：列表中没有的加入列表并同步到本地
        for (RemoteController gateway : serverGateways) {
            // Any server gateway not yet listed under its upper-cased id is checked against the
            // listed prefix groups before it is appended.
            if (gateway != null && !TextUtils.isEmpty(gateway.deviceId)) {
                String id = gateway.deviceId.toUpperCase();
                boolean found = false;
                for (RemoteController existing : activity.gatewayList) {
                    if (existing != null && id.equals(existing.deviceId.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
                if (!found && id.startsWith("YILA_") && !id.startsWith("YILA_PENDING_")) {
                    String[] parts = id.split("_");
                    if (parts.length >= 2) {
                        String prefix = parts[0] + "_" + parts[1];
                        for (RemoteController existing : activity.gatewayList) {
                            if (existing != null && !TextUtils.isEmpty(existing.deviceId)) {
                                String existingId = existing.deviceId.toUpperCase();
                                if (existingId.startsWith("YILA_") && !existingId.startsWith("YILA_PENDING_")) {
                                    String[] existingParts = existingId.split("_");
                                    // When a listed gateway shares the two-segment prefix, the id
                                    // with more underscore segments keeps the slot. For example,
                                    // listed "YILA_12" and server "YILA_12_AB" give 3 > 2, so the
                                    // server object replaces it at the same index. With listed
                                    // "YILA_12_AB" and server "YILA_12", nothing changes. Either
                                    // way the server gateway counts as found and is neither
                                    // appended nor synced.
                                    if (existingParts.length >= 2
                                            && prefix.equals(existingParts[0] + "_" + existingParts[1])) {
                                        // 保留ID段数更多的网关
                                        if (id.split("_").length > existingId.split("_").length) {
                                            int index = activity.gatewayList.indexOf(existing);
                                            if (index >= 0) {
                                                activity.gatewayList.set(index, gateway);
                                            }
                                        }
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Only server gateways that are still unmatched are appended and written to the
                // manager: the online status is updated if the manager already finds the device
                // id, otherwise the gateway is added. A sync failure is logged, and the gateway
                // stays in the list.
                if (!found) {
                    activity.gatewayList.add(gateway);
                    try {
                        RemoteControllerManager manager = activity.gatewayManager;
                        if (manager != null) {
                            if (manager.findControllerByDeviceId(gateway.deviceId) != null) {
                                activity.gatewayManager.updateOnlineStatus(gateway.deviceId, gateway.isOnline);
                            } else {
                                activity.gatewayManager.addController(gateway);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.logError(e, "【对齐】同步服务器网关到本地失败: ", id, TAG);
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_association);
        
        // Set first, so the isScreenActive checks in the deferred runnables pass once creation
        // completes.
        active = true; // 标记Activity为活跃状态
        
        // 初始化主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());
        
        // 初始化HashMap
        try {
            // Starts each new instance with no owner entries, so the first load treats the screen
            // as having no cache.
            if (ownerPermissions != null) {
                ownerPermissions.clear();
            }
        } catch (Exception e) {
        }
        
        // 获取传递的参数
        lockMac = getIntent().getStringExtra("lock_mac");
        getIntent().getStringExtra("lock_name");
        
        // A missing MAC ends the screen before any manager or view is set up, and the return keeps
        // the rest of onCreate from running.
        if (TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "门锁信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 初始化Manager实例
        gatewayManager = RemoteControllerManager.getInstance();
        // Both fields refer to the same singleton, so code reading either field sees the same
        // controllers. init runs before any lookup in the loading steps.
        remoteControllerManager = gatewayManager;
        gatewayManager.init(this);
        
        // 初始化本地存储
        deviceStore = DeviceStore.getInstance(this);
        
        // 初始化API客户端
        ApiClient client = ApiClient.getInstance();
        
        if (client != null) {
            gatewayBinder = new LockApi(client);
        }
        
        // 初始化视图
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("蓝牙网关管理");
        }
        
        gatewayListView = findViewById(R.id.gateway_list_view);
        loadingView = findViewById(R.id.loading_view);
        statusText = findViewById(R.id.status_text);
        // hintText and statusText are the same view, so text written through either field replaces
        // the other's.
        hintText = statusText;
        boundLabel = findViewById(R.id.bound_label);
        
        // 初始化下拉刷新布局
        refreshLayout = findViewById(R.id.refresh_layout);
        if (refreshLayout != null) {
            // A pull reruns the whole load. In this code the spinner is stopped only on the guest,
            // no-client and failure paths.
            refreshLayout.setOnRefreshListener(() -> {
                // 下拉刷新，重新加载网关列表
                loadGatewayList();
            });
        }
        
        // 设置网关列表
        gatewayListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; rows arrive later through updateGateways.
        gatewayAdapter = new GatewayAdapter(new ArrayList<>());
        
        gatewayListView.setAdapter(gatewayAdapter);
        
        // 页面加载完成后再加载数据
        gatewayListView.post(() -> {
            if (!isScreenActive()) return;
            gatewayListView.setVisibility(android.view.View.VISIBLE);
            loadingView.setVisibility(android.view.View.GONE);
            
            // 开始加载网关列表
            loadGatewayList();
        });
    }
    
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        active = false; // 标记Activity为非活跃状态
        
        // 清理Handler，避免内存泄漏
        if (mainHandler != null) {
            // Drops everything still queued on mainHandler. Runnables queued elsewhere re-check
            // isScreenActive instead.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 检查Activity是否活跃且可以更新UI
     */
    public final boolean isScreenActive() {
        // All three must hold: the flag is still set, no finish() is pending and the activity is
        // not destroyed.
        return active && !isFinishing() && !isDestroyed();
    }
    
    /**
     * 提供安全拷贝 ownerPermissions
     */
    public final HashMap<String, Boolean> copyOwnerPermissions() {
        // Returns a fresh map every time, empty when there are no entries, so callers can neither
        // change ownerPermissions through it nor see later changes.
        HashMap<String, Boolean> ownerCopy = ownerPermissions;
        if (ownerCopy == null || ownerCopy.isEmpty()) {
            return new HashMap<>();
        }
        return new HashMap<>(ownerCopy);
    }

    /**
     * 加载网关列表：先从本地缓存加载，再从服务器同步
     */
    public final void loadGatewayList() {
        
        // Cached rows or permissions mean something is already shown, so the spinner stays hidden
        // and only the status text changes.
        try {
            // 直接检查缓存
            boolean hasCache = (gatewayList != null && !gatewayList.isEmpty()) || 
                       (ownerPermissions != null && !ownerPermissions.isEmpty());
            
            // 如果没有本地缓存，显示加载中
            if (!hasCache) {
                loadingView.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("正在加载网关列表...");
            } else {
                // 有缓存，直接显示更新中
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("正在从服务器更新...");
            }
            
            // 获取当前用户ID（需要先获取，因为无论网络是否正常都需要判断是否为guest）
            SessionManager sessionManager = SessionManager.getInstance();
            String currentUserId = (String) sessionManager.userId;
            
            // 如果未登录，检查userId是否为空
            if (TextUtils.isEmpty(currentUserId)) {
                // 如果userId为空，使用设备ID作为guest标识
                try {
                    // A logged-out user on a device with an ANDROID_ID uses that id as the user id
                    // and goes on to load. "guest" is used only when the lookup returns null or
                    // throws.
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    currentUserId = deviceId != null ? deviceId : "guest";
                } catch (Exception e) {
                    currentUserId = "guest";
                }
            }
            
            // 如果是guest账号，直接提示请先登录
            if (TextUtils.isEmpty(currentUserId) || "guest".equals(currentUserId)) {
                // Empties the adapter's list and permissions, but leaves the ownerPermissions
                // field as it was.
                loadingView.setVisibility(View.GONE);
                statusText.setText("请先登录");
                // 清空列表
                gatewayList = new ArrayList<>();
                java.util.HashMap<String, Boolean> emptyPermissionMap = new java.util.HashMap<>();
                gatewayAdapter.setOwnerPermissionMap(emptyPermissionMap);
                gatewayAdapter.updateGateways(gatewayList);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                return;
            }
            
            // 已登录，检查API客户端是否已初始化
            ApiClient apiClient = ApiClient.getInstance();
            // Checks the client again here, not the gatewayBinder set in onCreate, so a client
            // that became available later is used.
            if (apiClient == null) {
                loadingView.setVisibility(View.GONE);
                statusText.setText("网络连接异常，请检查网络后重试");
                
                // 清空列表
                gatewayList = new ArrayList<>();
                java.util.HashMap<String, Boolean> errorPermissionMap = new java.util.HashMap<>();
                gatewayAdapter.setOwnerPermissionMap(errorPermissionMap);
                gatewayAdapter.updateGateways(gatewayList);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                return;
            }
            
            
            // 步骤1：从本地缓存加载（立即显示）
            loadBoundGatewayLocal(currentUserId);
            
            // 步骤2：从服务器获取（更新数据）
            fetchGatewaysFromServer(currentUserId, apiClient);
            
        } catch (Exception e) {
            // Unlike the guest and no-client paths, this path passes a copy of the current owner
            // permissions to the adapter.
            Log.e(TAG, "加载网关列表失败", e);
            loadingView.setVisibility(View.GONE);
            statusText.setText("加载失败，请稍后重试");
            
            // 清空列表，不显示默认数据
            gatewayList = new ArrayList<>();
            java.util.HashMap<String, Boolean> permissionMap = copyOwnerPermissions();
            gatewayAdapter.setOwnerPermissionMap(permissionMap);
            gatewayAdapter.updateGateways(gatewayList);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }
    
    /**
     * 从本地缓存加载已绑定网关
     */
    public final void loadBoundGatewayLocal(String currentUserId) {
        
        // 保存本地绑定的网关ID，供服务器回调使用
        String[] boundIdHolder = new String[1];
        
        try {
            // 从DeviceStore获取当前锁的绑定网关ID
            boundIdHolder[0] = deviceStore.getGatewayId(lockMac);
            
            // 如果有本地绑定的网关ID，从GatewayManager查找对应网关
            if (!TextUtils.isEmpty(boundIdHolder[0])) {
                String boundGatewayIdFromLocal = boundIdHolder[0];
                
                // boundGatewayId and the adapter change only when the manager still has a
                // controller for the stored id.
                RemoteController localGateway = gatewayManager.findControllerByDeviceId(boundGatewayIdFromLocal);
                if (localGateway != null) {
                    if (gatewayList == null) {
                        gatewayList = new ArrayList<>();
                    }
                    
                    // 本地缓存中存在，添加到列表（避免重复）
                    boolean alreadyInList = false;
                    for (RemoteController existingGateway : gatewayList) {
                        // Duplicates are found by exact, case-sensitive deviceId, unlike the
                        // upper-cased matching in alignGatewayLists.
                        if (existingGateway != null && boundGatewayIdFromLocal.equals(existingGateway.deviceId)) {
                            alreadyInList = true;
                            break;
                        }
                    }
                    
                    if (!alreadyInList) {
                        gatewayList.add(localGateway);
                    }
                    
                    boundGatewayId = boundGatewayIdFromLocal;
                    
                    // 通知列表当前已绑定的网关
                    if (gatewayAdapter != null) {
                        gatewayAdapter.setOwnerId(boundGatewayId);
                    }
                } 
            } 
        } catch (Exception e) {
            Log.e(TAG, "【步骤1-本地】从本地缓存加载已绑定网关失败", e);
        }
        
        // 同时从服务器加载最新的锁信息（确保绑定状态是最新的）
        if (gatewayBinder != null && !TextUtils.isEmpty(lockMac)) {
            
            gatewayBinder.getLockDetail(lockMac, currentUserId, new SortOrderManager(LockGatewayAssociationActivity.this, 3, boundIdHolder));
        }
    }
    
    /**
     * 从服务器获取网关列表
     */
    public final void fetchGatewaysFromServer(String currentUserId, ApiClient apiClient) {
        
        // A snapshot of the manager's controllers minus the deleted ids, handed with the activity
        // to the device list callback.
        ArrayList<RemoteController> cachedGateways = new ArrayList<>();
        try {
            // 过滤已删除的网关
            for (RemoteController gw : gatewayManager.getAllControllers()) {
                if (gw != null && !TextUtils.isEmpty(gw.deviceId)) {
                    // 检查该网关是否在删除列表中
                    try {
                        // The preferences are read again for each gateway. A read failure is
                        // logged as a warning and keeps the gateway in the snapshot.
                        SharedPreferences deletedPrefs = getSharedPreferences("device_deleted_list", MODE_PRIVATE);
                        Set<String> deletedGateways = deletedPrefs.getStringSet("deleted_gateway_ids", new java.util.HashSet<>());
                        String normalizedDeviceId = gw.deviceId.toUpperCase();
                        if (deletedGateways.contains(normalizedDeviceId)) {
                            continue; // 跳过已删除的网关，不添加到缓存列表
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "检查已删除网关列表失败", e);
                    }
                    cachedGateways.add(gw);
                }
            }
        } catch (Exception e) {
            // If listing the controllers throws, the partial snapshot is still sent with the
            // request.
            Log.e(TAG, "【步骤2-本地】从本地缓存加载失败", e);
        }
        
        new DeviceApi(apiClient)
                .requestDeviceList(currentUserId, true, new PermissionManager(LockGatewayAssociationActivity.this, 3, cachedGateways));
    }
    
    /**
     * 在主线程更新权限显示
     */
    public final void updatePermissionsOnUi(HashMap<String, Boolean> Map) {
        // Once the screen is inactive nothing is posted, so late results never touch views.
        if (!isScreenActive()) {
            return;
        }
        // Queues a TaskRunnable carrying this activity and the given map onto the UI thread.
        runOnUiThread(new TaskRunnable(this, 19, Map));
    }


    /**
     * Same effect as applyOwnerPermissions.
     */
    public static void replaceOwnerPermissions(LockGatewayAssociationActivity activity, HashMap<String, Boolean> permissions) {
        applyOwnerPermissions(activity, permissions);
    }

    /**
     * Delegates to alignGatewayLists with the same lists.
     */
    public static void mergeGatewayLists(LockGatewayAssociationActivity activity,
                                         ArrayList<RemoteController> localGateways,
                                         ArrayList<RemoteController> serverGateways) {
        alignGatewayLists(activity, localGateways, serverGateways);
    }

    /**
     * Same result as isScreenActive.
     */
    public final boolean isActive() {
        return isScreenActive();
    }

    /** Shows the gateway list with these owner permissions. */
    public final void applyGatewayMap(HashMap<String, Boolean> permissions) {
        // Goes through updatePermissionsOnUi, so nothing is posted once the screen is inactive.
        updatePermissionsOnUi(permissions);
    }

    /**
     * Returns a copy, not the live map.
     */
    public final HashMap<String, Boolean> loadGatewayPermissions() {
        return copyOwnerPermissions();
    }

    /**
     * Returns the live list, possibly null. Changing it changes what alignGatewayLists and
     * loadBoundGatewayLocal see.
     */
    public final ArrayList<RemoteController> getGateways() {
        return gatewayList;
    }

    public final TextView getBoundGatewayText() {
        return boundLabel;
    }

    /**
     * Returns statusText, the same view as hintText.
     */
    public final TextView getEmptyText() {
        return statusText;
    }
}
