package app.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import app.api.ApiClient;
import app.api.LockApi;
import app.api.LockApiCallback;
import app.ble.tasks.BleBroadcastReceiver;
import app.sync.SyncCallback;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import session.SessionManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分享状态同步服务：监听网络变化，网络恢复或手动刷新时从服务器同步权限中心的门锁列表
 */
public final class NetworkMonitor {
    private static final String TAG = "ShareStatusSyncService";

    public static NetworkMonitor instance;

    public final LockPermissionCenterActivity activity;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean networkAvailable = new AtomicBoolean(true);
    public final AtomicInteger retryCount = new AtomicInteger(0);
    public BleBroadcastReceiver receiver;

    public NetworkMonitor(LockPermissionCenterActivity activity) {
        this.activity = activity;
    }

    /**
     * 启动：记录当前网络状态并注册网络变化广播
     */
    public void start() {
        if (running.compareAndSet(false, true)) {
            checkConnectivity();
            receiver = new BleBroadcastReceiver(9, this);
            activity.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stop() {
        if (running.compareAndSet(true, false) && receiver != null) {
            try {
                activity.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.w(TAG, "注销网络广播失败", e);
            }
            receiver = null;
        }
    }

    /**
     * 读取当前网络是否可用
     */
    public void checkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean online = info != null && info.isConnected();
        connected.set(online);
        networkAvailable.set(online);
    }

    /**
     * 网络由断开变为连接：重置重试次数，在后台同步一次
     */
    public static void onReconnected(NetworkMonitor monitor) {
        monitor.retryCount.set(0);
        new Thread(() -> {
            boolean ok = monitor.syncNow();
            monitor.reportResult(ok ? "网络恢复后同步成功" : "网络恢复后同步失败", ok);
        }).start();
    }

    /**
     * 从服务器获取当前用户的门锁列表并写入本地（最多等待10秒）
     * @return 是否同步成功
     */
    public boolean syncNow() {
        if (!networkAvailable.get()) {
            return false;
        }
        String userId = SessionManager.getInstance().userId;
        ApiClient apiClient = ApiClient.getInstance();
        if (TextUtils.isEmpty(userId) || apiClient == null) {
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        SyncCallback store = new SyncCallback(3, activity, userId);
        new LockApi(apiClient).getLockList(userId, new LockApiCallback() {
            @Override
            public void onCommand(String msg) {
                store.onCommand(msg);
                latch.countDown();
            }

            @Override
            public void onSuccess2(Object data) {
                store.onSuccess2(data);
                success.set(true);
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!success.get()) {
            retryCount.incrementAndGet();
        }
        return success.get();
    }

    public void reportResult(String message, boolean success) {
        if (success) {
            Log.i(TAG, message);
        } else {
            Log.w(TAG, message + "（重试次数: " + retryCount.get() + "）");
        }
    }
}
