/*
 * Starts lock requests after two gates in PermissionManager, each keyed by the method name plus
 * its arguments: canExecute with a 2000 argument, then tryStartRequest. A refusal at either gate
 * calls onCommand at once on the caller's thread and starts nothing. Otherwise the work runs on a
 * new thread or, for the list, through ApiRequestQueue, so later callbacks may arrive off the
 * calling thread.
 */
package app.api;

import android.util.Log;

public final class LockApi
{
    /**
     * Public and reassignable; GatewayBindingTask reads it through api.client at run time, so a
     * change made before the task runs takes effect.
     */
    public ApiClient client;

    public LockApi(ApiClient client)
    {
        this.client = client;
    }

    public void createOrUpdateLock(String mac, String lockName, String password, int deviceAttr, int unlockTime, int waitTime, int closeTime, String ownerId, Integer battery, LockApiCallback callback) {
        PermissionManager manager = PermissionManager.getInstance();

        // The key holds only the MAC, so updates to one lock with different field values count as
        // the same request.
        String params = PermissionManager.joinKeys("createOrUpdateLock", mac);
        if (!manager.canExecute(2000L, params)) {
            Log.w("LockApi", "createOrUpdateLock请求被防抖，跳过本次调用: lockMac=" + mac + "（可能同时有多个更新请求）");
            callback.onCommand("请求过于频繁，请稍后再试");
            return;
        }

        if (!manager.tryStartRequest(params)) {
            Log.w("LockApi", "createOrUpdateLock请求已有相同请求在进行，跳过本次调用: lockMac=" + mac);
            callback.onCommand("请求正在进行中");
            return;
        }

        new Thread(new LockCreateOrUpdateTask(this, mac, lockName, password, deviceAttr, unlockTime, waitTime, closeTime, ownerId, battery, manager, params, callback)).start();
    }

    public void getLockDetail(String lockMac, String requestUserId, LockApiCallback callback)
    {
        PermissionManager manager = PermissionManager.getInstance();

        String params = PermissionManager.joinKeys("getLockDetail", lockMac, requestUserId);
        if (!manager.canExecute(2000L, params)) {
            callback.onCommand("请求过于频繁，请稍后再试");
            return;
        }

        if (!manager.tryStartRequest(params)) {
            callback.onCommand("请求正在进行中");
            return;
        }

        new Thread(new ApiTask(this, lockMac, requestUserId, callback, manager, params)).start();
    }

    public void getLockList(String userId, LockApiCallback callback)
    {
        PermissionManager manager = PermissionManager.getInstance();

        String params = PermissionManager.joinKeys("getLockList", userId);
        if (!manager.canExecute(2000L, params)) {
            callback.onCommand("请求过于频繁，请稍后再试");
            return;
        }

        if (!manager.tryStartRequest(params)) {
            callback.onCommand("请求正在进行中");
            return;
        }

        ApiRequestQueue queue = ApiRequestQueue.getInstance();
        LockListFetchTask task = new LockListFetchTask(this, userId, callback, manager, params, 0);
        // On true the method returns and leaves the mark set by tryStartRequest in place.
        if (queue.enqueue(params, task)) {
            return;
        }
        // 重复请求或参数无效时未入队，释放占用的请求标记
        manager.removeRequest(params);
        callback.onCommand("请求已存在或参数无效");
    }

    /**
     * Leaves client null, so a GatewayBindingTask built on such an instance throws on api.client
     * and reports it as a network failure through its catch.
     */
    public LockApi() {}
}
