package app.permission.share;

import android.content.Context;
import android.util.Log;

import app.api.ApiClient;
import app.api.ApiHolder;
import app.api.ApiRequester;
import app.api.PermissionManager;
import app.dispatch.PermissionTaskRunnable;
import app.dispatch.SortOrderManager;

import java.util.ArrayList;

/**
 * 权限共享管理：从服务器同步当前用户被分享的门锁/网关权限
 */
public final class PermissionShareManager {
    private static final String TAG = "PermissionShareManager";
    public static PermissionShareManager instance;
    public Context context;
    public String userId;
    public volatile boolean syncing;
    public ApiRequester permissionApi;
    public ApiHolder apiClient;

    public static synchronized PermissionShareManager getInstance() {
        if (instance == null) {
            instance = new PermissionShareManager();
        }
        return instance;
    }

    public void init(Context context, String userId) {
        this.context = context.getApplicationContext();
        this.userId = userId;
        this.permissionApi = new ApiRequester(ApiClient.getInstance());
        this.apiClient = new ApiHolder();
        this.apiClient.client = ApiClient.getInstance();
        RemoteControllerManager.getInstance().init(context);
    }

    /**
     * 同步权限：先用门锁权限接口，失败时回退到旧的用户权限接口（syncPermissionsDirect）
     */
    public void syncPermissions(SyncCallback callback) {
        if (context == null || userId == null) {
            callback.onCommand("系统未初始化");
            return;
        }
        if (syncing) {
            Log.w(TAG, "权限同步进行中，跳过本次同步");
            callback.onCommand("权限同步进行中");
            return;
        }
        syncing = true;
        ApiRequester requester = new ApiRequester(ApiClient.getInstance());
        new Thread(new PermissionTaskRunnable(requester, userId, new SortOrderManager(this, 2, callback), 1)).start();
    }

    public void syncPermissionsDirect(SyncCallback callback) {
        ApiHolder holder = new ApiHolder();
        holder.client = ApiClient.getInstance();
        syncing = true;
        new Thread(new PermissionTaskRunnable(holder, userId, new PermissionManager(this, 2, callback), 2)).start();
    }

    /**
     * 为本地没有任何权限记录的控制器恢复当前用户的所有者权限
     */
    public static void restoreOwnerPermissions(PermissionShareManager manager, RemoteControllerManager controllerManager) {
        ArrayList<RemoteController> controllers = controllerManager.getAllControllers();
        for (RemoteController controller : controllers) {
            controllerManager.getOrGrantOwner(controller.controllerId, manager.userId);
        }
    }
}
