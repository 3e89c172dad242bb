/*
 * Process-wide coordinator that keeps users' permission state in step for a lock. Two
 * UserSyncReceiver instances, registered with both the local broadcast manager and the context,
 * turn transfer-result and sync-request broadcasts into syncUserStates calls. Each of those calls
 * runs a LoginOrSyncTask on a three-thread pool. broadcastSyncResult publishes outcomes as
 * broadcasts, and notifyActivities posts work to listening screens. registerReceivers pairs with
 * unregisterReceivers, which also shuts the pool down; later syncs then fall back to a one-off
 * single-thread executor.
 */
package app.activity;

import app.lock.IndexedEntry;
import app.dispatch.ActionDispatcher;
import app.login.LoginOrSyncTask;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CrossUserSyncManager {
    /**
     * Filled on the first getInstance call and returned on every later one.
     */
    public static CrossUserSyncManager instance;
    /**
     * A fixed pool of three threads, typed as Object, so each use casts it to ExecutorService.
     * After unregisterReceivers it stays shut down and is not replaced.
     */
    public Object executor;
    public final Context context;
    public final Object settings;
    public final Object transferHandler;
    public final Object transferReceiver;
    public final Object syncReceiver;
    public final Object stateCache;
    /**
     * Entries whose index selects the activity type of their owner; see notifyActivities.
     */
    public final ArrayList listeners;
    public Object syncTasks;

    public CrossUserSyncManager(Context holder) {
        this.stateCache = new ConcurrentHashMap<>();
        this.syncTasks = new ConcurrentHashMap<>();
        this.executor = Executors.newFixedThreadPool(3);
        this.listeners = new ArrayList();
        // Holding the application context instead of the passed one keeps this long-lived
        // singleton from pinning an activity.
        this.context = holder.getApplicationContext();
        // The transfer handler is a shared instance created on first use.
        DeviceTransferHandler handler;
        // Locking on the class guards the check-and-create, so two threads cannot each build a
        // handler.
        synchronized (DeviceTransferHandler.class) {
            if (DeviceTransferHandler.instance == null) {
                DeviceTransferHandler.instance = new DeviceTransferHandler(holder);
            }
            handler = DeviceTransferHandler.instance;
        }
        this.transferHandler = handler;
        this.settings = ButtonClickListener.getInstance(holder);
        // Mode 0 receives transfer results and mode 1 receives sync requests. Both receive this
        // manager so they can call back into it.
        this.transferReceiver = new UserSyncReceiver(this, 0);
        this.syncReceiver = new UserSyncReceiver(this, 1);
    }

    /**
     * Synchronized so that concurrent first calls still create a single manager. The context is
     * used only on that first call and is ignored afterwards.
     */
    public static synchronized CrossUserSyncManager getInstance(Context holder) {
        if (instance == null) {
            instance = new CrossUserSyncManager(holder);
        }
        return instance;
    }

    /**
     * Chooses the COMPLETE or FAILED action from success. errorMessage is attached only when it is
     * non-empty, and a timestamp in epoch milliseconds is always added.
     */
    public void broadcastSyncResult(String lockMac, String[] userIds, boolean success, String errorMessage) {
        String broadcastAction = success
                ? "com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE"
                : "com.telrirel.bledemo.USER_STATE_SYNC_FAILED";
        try {
            Intent intent = new Intent(broadcastAction);
            // The package restriction keeps the context-wide copy inside this app. The same intent
            // goes out once locally and once through the context, so a receiver registered both
            // ways gets it twice.
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("lockMac", lockMac);
            intent.putExtra("userIds", userIds);
            intent.putExtra("success", success);
            if (!TextUtils.isEmpty(errorMessage)) {
                intent.putExtra("errorMessage", errorMessage);
            }
            intent.putExtra("timestamp", System.currentTimeMillis());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            this.context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("CrossUserStateSync", "广播同步完成事件失败", e);
        }
    }

    /**
     * Index 0 entries always get a dispatch posted to their activity's UI thread, whatever lockMac
     * is. Every other entry is notified only when lockMac is non-null and equals its activity's
     * lockMac ignoring case, so aa:bb matches AA:BB.
     */
    public void notifyActivities(String lockMac, String userId, boolean success) {
        try {
            // The cast assumes every listener is an IndexedEntry. An exception on any entry is
            // caught below and skips all the remaining entries.
            for (IndexedEntry entry : (ArrayList<IndexedEntry>) this.listeners) {
                switch (entry.index) {
                    case 0:
                        ((LockPermissionCenterActivity) entry.owner).runOnUiThread(new ActionDispatcher(20, entry));
                        break;
                    default:
                        if (lockMac != null) {
                            SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) entry.owner;
                            if (lockMac.equalsIgnoreCase(activity.lockMac)) {
                                activity.runOnUiThread(new ActionDispatcher(28, entry));
                            }
                        }
                }
            }
        } catch (Exception e) {
            Log.e("CrossUserStateSync", "\u901a\u77e5\u540c\u6b65\u5b8c\u6210\u5931\u8d25", e);
        }
    }

    /**
     * Each receiver is registered twice, locally and on the context as not exported, so broadcasts
     * on either channel reach it. A failure is logged and skips the registrations after it.
     */
    public void registerReceivers() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telrirel.bledemo.PERMISSION_TRANSFERRED");
            filter.addAction("com.telrirel.bledemo.PERMISSION_TRANSFER_FAILED");
            LocalBroadcastManager.getInstance(this.context).registerReceiver((UserSyncReceiver) this.transferReceiver, filter);
            this.context.registerReceiver((UserSyncReceiver) this.transferReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter syncFilter = new IntentFilter();
            syncFilter.addAction("com.telrirel.bledemo.SYNC_USER_STATES");
            LocalBroadcastManager.getInstance(this.context).registerReceiver((UserSyncReceiver) this.syncReceiver, syncFilter);
            this.context.registerReceiver((UserSyncReceiver) this.syncReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e(
                    "CrossUserStateSync",
                    "\u542f\u52a8\u8de8\u7528\u6237\u72b6\u6001\u540c\u6b65\u670d\u52a1\u5931\u8d25",
                    e);
        }
    }

    /**
     * Removes both registrations of each receiver, then shuts the pool down. If an unregister
     * throws, for example for a receiver that was never registered, every step after it, including
     * the shutdown, is skipped.
     */
    public void unregisterReceivers() {
        try {
            if ((UserSyncReceiver) this.transferReceiver != null) {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver((UserSyncReceiver) this.transferReceiver);
                this.context.unregisterReceiver((UserSyncReceiver) this.transferReceiver);
            }
            if ((UserSyncReceiver) this.syncReceiver != null) {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver((UserSyncReceiver) this.syncReceiver);
                this.context.unregisterReceiver((UserSyncReceiver) this.syncReceiver);
            }
            ((ExecutorService) this.executor).shutdown();
        } catch (Exception e) {
            Log.e("CrossUserStateSync", "\u505c\u6b62\u8de8\u7528\u6237\u72b6\u6001\u540c\u6b65\u670d\u52a1\u5931\u8d25", e);
        }
    }

    /**
     * An empty lockMac, or a null or empty id array, is only logged as a warning. Valid input is
     * wrapped in a LoginOrSyncTask with mode 1 and started asynchronously. The future is not kept,
     * so any result comes only from what the task itself does.
     */
    public void syncUserStates(String lockMac, String[] userIds) {
        if (!TextUtils.isEmpty(lockMac) && userIds != null && userIds.length != 0) {
            LoginOrSyncTask task = new LoginOrSyncTask(this, lockMac, userIds, 1);
            // After unregisterReceivers has shut the pool down, a temporary single-thread executor
            // runs the task. Calling shutdown right after submitting still lets the queued task
            // finish, and then the thread is released.
            if (((ExecutorService) this.executor).isShutdown()) {
                ExecutorService single = Executors.newSingleThreadExecutor();
                CompletableFuture.supplyAsync(task, single);
                single.shutdown();
            } else {
                CompletableFuture.supplyAsync(task, (ExecutorService) this.executor);
            }
        } else {
            Log.w("CrossUserStateSync", "\u540c\u6b65\u591a\u7528\u6237\u72b6\u6001\u5931\u8d25\uff1a\u53c2\u6570\u65e0\u6548");
            CompletableFuture.completedFuture(false);
        }
    }
}
