/*
 * Fetches a user's lock list and reports it through a LockApiCallback. Kind 0 only starts a new
 * thread running a kind 1 copy of the task, so the calling thread returns at once. Any other kind
 * performs the GET and adds camelCase flags to shared-lock entries. It then calls onSuccess2 with
 * the array or onCommand with an error text. The request tag is removed in a finally block once
 * the fetch ends.
 */
package app.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门锁列表获取任务。
 */
public final class LockListFetchTask implements Runnable {
    /**
     * 0 means dispatch to a new thread; any other value means do the fetch on the current thread.
     */
    public final int kind;
    public final LockApi service;
    public final String userId;
    public final LockApiCallback callback;
    public final PermissionManager loader;
    public final String tag;

    public LockListFetchTask(LockApi service, String userId, LockApiCallback callback, PermissionManager loader, String requestTag, int taskKind) {
        kind = taskKind;
        this.service = service;
        this.userId = userId;
        this.callback = callback;
        this.loader = loader;
        this.tag = requestTag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // 在新线程中执行实际请求
                LockApi api = service;
                // The copy shares the same callback, loader and tag, and it is the copy that
                // removes the tag.
                new Thread(new LockListFetchTask(api, userId, callback, loader, tag, 1)).start();
                return;
            }
            default: {
                String userId = this.userId;
                LockApiCallback callback = this.callback;
                PermissionManager loader = this.loader;
                String requestTag = this.tag;
                LockApi api = service;
                api.getClass();
                try {
                    String urlPath = "/api/locks?userId=" + userId;
                    ApiResponse apiResponse = api.client.get(urlPath, true);
                    int code = apiResponse.code;
                    if (apiResponse.success && code == 200) {
                        JSONObject responseJson = apiResponse.toJsonObject();
                        if (responseJson != null && responseJson.optBoolean("success", false)) {
                            JSONArray locks = responseJson.optJSONArray("data");
                            if (locks != null) {
                                for (int i = 0; i < locks.length(); i++) {
                                    try {
                                        JSONObject lockObj = locks.getJSONObject(i);
                                        // Shared entries are changed in place inside the array
                                        // passed to the callback. For example,
                                        // {"is_shared":true,"owner_id":"u1"} gains "shared":true
                                        // and "ownerId":"u1". An empty owner_id adds only the
                                        // shared flag.
                                        boolean isShared = lockObj.optBoolean("is_shared", false);
                                        if (isShared) {
                                            lockObj.put("shared", true);
                                            String ownerId = lockObj.optString("owner_id", "");
                                            if (!ownerId.isEmpty()) {
                                                lockObj.put("ownerId", ownerId);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed entry is logged and left unchanged, and the
                                        // loop goes on with the rest.
                                        Log.w("LockApi", "处理门锁信息时出错", e);
                                    }
                                }
                            }
                            if (locks != null) {
                                locks.length();
                            }
                            // locks is null when "data" is missing or not an array, and that null
                            // is passed on as is.
                            callback.onSuccess2(locks);
                            return;
                        }
                        // This covers a 200 response whose body is unreadable or reports success
                        // false.
                        String errMsg = "获取门锁列表失败";
                        if (responseJson != null) {
                            errMsg = responseJson.optString("message", "获取门锁列表失败");
                        }
                        Log.e("LockApi", errMsg);
                        callback.onCommand(errMsg);
                        return;
                    }
                    // The default message includes the code, for example "HTTP 500"; a non-empty
                    // server message replaces it.
                    String errMsg = "获取门锁列表失败: HTTP " + code;
                    JSONObject errorBody = apiResponse.toJsonObject();
                    if (errorBody != null) {
                        String msg = errorBody.optString("message", "");
                        if (!msg.isEmpty()) {
                            errMsg = msg;
                        }
                    }
                    Log.e("LockApi", errMsg);
                    callback.onCommand(errMsg);
                } catch (Exception e) {
                    Log.e("LockApi", "请求异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                } finally {
                    // The finally block runs after the early returns too, so the tag is cleared on
                    // success, failure and exceptions alike.
                    loader.removeRequest(requestTag);
                }
            }
        }
    }
}
