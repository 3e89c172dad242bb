/*
 * Holds the ApiClient that background tasks read through the public client field, and starts each
 * request on a new thread, passing this requester, the callback and an integer task code.
 */
package app.api;

import app.lock.DeviceStore;

public final class ApiRequester {
    public final ApiClient client;

    public ApiRequester(ApiClient apiClient) {
        this.client = apiClient;
    }

    public void fetchCurrentUser(DeviceStore deviceCallback) {
        PermissionManager manager = PermissionManager.getInstance();
        String key = PermissionManager.joinKeys("getCurrentUser");
        // Both checks run on the caller's thread, so a refusal reaches deviceCallback.onError
        // before any thread starts.
        if (!manager.canExecute(30000L, key)) {
            deviceCallback.onError("请求过于频繁，请稍后再试");
        } else if (!manager.tryStartRequest(key)) {
            deviceCallback.onError("请求正在进行中");
        } else {
            new Thread(new BackgroundTask(this, deviceCallback, manager, key, 0)).start();
        }
    }

    public void submitTask(String groupId, String userId, RequestCallback callback) {
        new Thread(new BackgroundTask(this, groupId, userId, callback, 3)).start();
    }
}
