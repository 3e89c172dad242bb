package app.lock.sync;

import app.activity.DeviceCompatibilityManager;
import app.activity.DeviceTransferHandler;
import app.api.ApiClient;
import app.api.LockApi;
import app.ble.tasks.TaskRunnable;
import app.util.LogUtil;
import app.dispatch.MqttManager;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.lock.callback.UiRefresher;
import app.memory.AppPrefs;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import session.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telrirel.bledemo.ui.PermissionManagementActivity;

/**
 * 权限删除回调与强制同步
 */
public final class PermissionCallback {
    /**
     * forceSync reads permissionHelper as a DeviceCompatibilityManager and may set repository to a
     * DeviceStore. The revoke callback's delete methods use manager, permissionId and handler.
     */
    public static PermissionCallback instance;
    public Object permissionHelper;
    public Object repository;
    public long lastForceSyncMillis = 0;
    public RemoteControllerManager manager;
    public long permissionId;
    public DeviceTransferHandler handler;

    public static synchronized PermissionCallback getInstance() {
        if (instance == null) {
            instance = new PermissionCallback();
        }
        return instance;
    }

    /**
     * API撤销权限失败：尝试本地删除
     */
    public void onFailure(String errorMsg) {
        LogUtil.log("API撤销权限失败，尝试本地删除: ", errorMsg, "PermissionShareManager");
        // The UI update for a successful delete is posted to the activity's UI thread. The failure
        // message goes through onCommand on the caller's thread.
        boolean success = this.manager.deletePermission(this.permissionId);
        DeviceTransferHandler itemTransferHandler = this.handler;
        if (success) {
            RemotePermission remotePermission = (RemotePermission) itemTransferHandler.primary;
            TaskRunnable taskRunnable = new TaskRunnable(
                itemTransferHandler,
                28,
                remotePermission);
            ((PermissionManagementActivity) itemTransferHandler.secondary).runOnUiThread(taskRunnable);
        } else {
            itemTransferHandler.onCommand("删除权限失败: " + errorMsg);
        }
    }

    /**
     * 直接本地删除
     */
    public void onSuccess(Object errorMsg) {
        boolean success = this.manager.deletePermission(this.permissionId);
        DeviceTransferHandler deviceTransferHandler = this.handler;
        if (success) {
            RemotePermission remotePermission = (RemotePermission) deviceTransferHandler.primary;
            TaskRunnable taskRunnable = new TaskRunnable(
                deviceTransferHandler,
                28,
                remotePermission);
            ((PermissionManagementActivity) deviceTransferHandler.secondary).runOnUiThread(taskRunnable);
        } else {
            deviceTransferHandler.onCommand("本地删除失败");
        }
    }

    /**
     * 强制同步所有数据
     * 防抖5秒
     */
    public void forceSync(Activity activity) {
        long currentTime = System.currentTimeMillis();

        // 防抖检查
        if (currentTime - lastForceSyncMillis < 5000) {
            // 5秒内已经强制同步过，跳过
            return;
        }

        // The timestamp is updated before any step runs, so even a sync whose steps all fail
        // blocks another for 5000 ms. Calls at 0 and 4999 ms run once; a call at 5000 ms runs
        // again.
        lastForceSyncMillis = currentTime;
        // 1. MQTT重连检查
        try {
            // Each step catches its own exceptions, so one failure does not stop the next.
            MqttManager.getInstance().checkConnection();
        } catch (Exception e) {
            Log.e("ForceSyncManager", "MQTT重连检查失败", e);
        }

        // 2. 同步网关状态
        try {
            ResponseHandler.getInstance().syncGatewayStatus();
        } catch (Exception e) {
            Log.e("ForceSyncManager", "网关状态同步失败", e);
        }

        // 3. 触发直连探测并通知UI
        if (this.permissionHelper != null) {
            UiRefresher refreshHandler = (UiRefresher) ((DeviceCompatibilityManager) this.permissionHelper).cachedReport;
            if ((refreshHandler != null ? refreshHandler.activity.gatewayProbeManager : null) != null) {
                if ((refreshHandler != null ? refreshHandler.activity.gatewayProbeManager : null) != null) {
                    (refreshHandler != null ? refreshHandler.activity.gatewayProbeManager : null).probe(true, null, null);
                }
                
                // 发送数据变更广播
                Intent intent = new Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
                // setPackage limits the broadcast to this app's own receivers.
                intent.setPackage(activity.getPackageName());
                intent.putExtra("change_type", "force_sync_started");
                activity.sendBroadcast(intent);
                // Once the probe is triggered the HTTP fallback is skipped. The fallback runs only
                // when the probe manager is missing.
                return;
            }
        }
        
        Log.w("ForceSyncManager", "RefreshHandler或GatewayProbeManager未初始化，无法触发直连探测，回退到HTTP拉取列表");

        // 回退：通过HTTP拉取门锁列表
        String myUserId = (String) SessionManager.getInstance().userId;
        // The fallback needs a logged-in user; without one nothing is fetched.
        if (myUserId == null || myUserId.isEmpty()) {
            return;
        }
        
        // repository is created lazily and stays null when no ApiClient exists.
        if (repository == null) {
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient != null) {
                repository = new DeviceStore(activity, apiClient);
            }
        }
        
        if (repository != null) {
            AppPrefs deleteCallback = new AppPrefs(8, activity);
            
            MultiCallback multiCallback = new MultiCallback(6, deleteCallback);

            ((LockApi) ((DeviceStore) repository).target).getLockList(myUserId, multiCallback);
        }
    }

}
