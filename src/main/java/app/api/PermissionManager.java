/*
 * One class plays several unrelated roles, chosen by its constructor and recorded in kind. With
 * kind 5 it handles runtime permissions and keeps denied flags in SharedPreferences. The kind 0
 * singleton throttles requests by key over two concurrent maps. With kind 1 it reports
 * device-availability errors and retries them in the background. Other kinds receive asynchronous
 * results, and onCommand and onSuccess2 cast store and payload by kind: 2 for permission sync, 3
 * for the gateway list, 4 for lock deletion, anything else for the device config screen. Because
 * store and payload are plain Objects, an instance method used on an instance of the wrong kind
 * fails with a ClassCastException.
 */
package app.api;

import app.crash.ErrorLogger;
import app.dispatch.PermissionTaskRunnable;
import app.dispatch.TopicListener;
import app.lock.ConfirmDialog;
import app.lock.StopRefreshRunnable;
import app.lock.callback.DeviceManager;
import app.lock.callback.PermissionToastRunnable;
import app.lock.sync.ResponseHandler;
import app.permission.share.PermissionEntry;
import app.permission.share.PermissionShareManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.permission.share.SyncCallback;
import app.storage.DeviceListManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces, so one instance can be passed wherever a result, request
 * or topic callback is expected, and its kind decides the handling.
 */
public final class PermissionManager implements ResultCallback, RequestCallback, TopicListener {
    /**
     * Shared throttle instance, created lazily by getInstance with the no-argument constructor.
     */
    public static PermissionManager instance;
    /**
     * Role selector that onCommand and onSuccess2 switch on before casting store and payload; it
     * is fixed at construction.
     */
    public final int kind;
    /**
     * Meaning depends on kind: running-request map (0), ApiClient (1), SyncCallback (2), list of
     * already known controllers (3), PermissionEntry being deleted (4), calling Activity (5), and
     * for any other kind the user id String.
     */
    public final Object payload;
    /**
     * Meaning depends on kind: last-start-time map (0), ErrorLogger (1), PermissionShareManager
     * (2), LockGatewayAssociationActivity (3), RemoteControllerDetailActivity (4), permission
     * SharedPreferences (5), otherwise DeviceConfigActivity.
     */
    public final Object store;
    // The permission preferences (the Activity constructor's store) under the name callers read
    public Object prefs;

    /**
     * Generic callback constructor; note the argument order: the first argument becomes store and
     * the third becomes payload.
     */
    public PermissionManager(Object obj, int kind, Object obj2) {
        this.kind = kind;
        this.store = obj;
        this.payload = obj2;
    }

    public PermissionManager(Activity activity) {
        this.kind = 5;
        this.payload = activity;
        // Mode 0 is Context.MODE_PRIVATE, so only this app reads the denied flags.
        this.store = activity.getSharedPreferences("permission_preferences", 0);
        this.prefs = this.store;
    }

    public PermissionManager() {
        this.kind = 0;
        // Maps each key to the Timestamp of its in-flight request; tryStartRequest adds entries,
        // and removeRequest or an expiry in canExecute removes them.
        this.payload = new ConcurrentHashMap();
        // Maps each key to the Long start time of its latest request; entries are overwritten and
        // never removed, which keeps the minimum interval working after the request ends.
        this.store = new ConcurrentHashMap();
    }

    public PermissionManager(Context context, ApiClient apiClient) {
        this.kind = 1;
        context.getApplicationContext();
        this.payload = apiClient;
        // The ErrorLogger receives retryAvailabilityCheck's failure records, and the ApiClient
        // stays available to the LockBackgroundTask that retries through this instance.
        this.store = ErrorLogger.getInstance(context);
    }

    /**
     * Joins the parts with colons and skips null parts, so joinKeys("sync", "a", null, "b") gives
     * "sync:a:b". A skipped part and an absent part therefore produce the same key.
     */
    public static String joinKeys(String base, String... parts) {
        StringBuilder sb = new StringBuilder(base);
        for (String part : parts) {
            if (part != null) {
                sb.append(":").append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The method lock and the inner block both lock PermissionManager.class, so concurrent first
     * calls still create exactly one instance.
     */
    public static synchronized PermissionManager getInstance() {
        PermissionManager permissionManager;
        synchronized (PermissionManager.class) {
            if (instance == null) {
                instance = new PermissionManager();
            }
            permissionManager = instance;
        }
        return permissionManager;
    }

    // The denied-flag key under the name the screens use
    public static String deniedKey(String permission) {
        return getPermissionDisplayName(permission);
    }

    // Preference key remembering that the permission was denied
    public static String getPermissionDisplayName(String permission) {
        // Fine and coarse location share one key, as do both storage permissions, so a denial of
        // either marks the whole group; any other permission gets a derived key, e.g.
        // android.permission.RECORD_AUDIO becomes
        // permission_denied_android_permission_RECORD_AUDIO.
        switch (permission) {
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "location_permission_denied";
            case "android.permission.CAMERA":
                return "camera_permission_denied";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return "storage_permission_denied";
            default:
                return "permission_denied_" + permission.replace(".", "_");
        }
    }

    /**
     * Reads a server availability reply and never throws: any exception becomes a ParseResult with
     * available false and a parse-failure message that carries the exception text.
     */
    public static ParseResult parseAvailability(JSONObject response) {
        String message;
        try {
            boolean available = response.optBoolean("available", false);
            String topMessage = response.optString("message", "");
            // The nested object is taken from "data" and only when that is absent from "details";
            // it still supplies validationSteps even when top-level fields decide availability.
            JSONObject details = response.optJSONObject("data");
            if (details == null) {
                details = response.optJSONObject("details");
            }
            // A top-level "available" key wins, so {"available":false,"data":{"available":true}}
            // gives false; only without it, e.g. {"data":{"available":true,"message":"ok"}}, does
            // the nested object give ("ok", true), its message falling back to the top-level one.
            if (response.has("available") || details == null) {
                message = topMessage;
            } else {
                available = details.optBoolean("available", false);
                message = details.optString("message", topMessage);
            }
            ParseResult parseResult = new ParseResult(message, available);
            if (details != null) {
                details.optBoolean("lockExists", false);
                details.optString("ownerId", null);
                details.optString("userRelation", "none");
                JSONArray steps = details.optJSONArray("validationSteps");
                if (steps != null) {
                    parseResult.validationSteps = new String[steps.length()];
                    // Steps are copied in server order; an element that is not a string is
                    // converted by optString, and a JSON null becomes an empty string.
                    for (int i = 0; i < steps.length(); i++) {
                        ((String[]) parseResult.validationSteps)[i] = steps.optString(i);
                    }
                }
            }
            return parseResult;
        } catch (Exception e) {
            Log.e("DeviceAvailabilityService", "解析可用性响应失败", e);
            return new ParseResult("解析响应失败: " + e.getMessage(), false);
        }
    }

    @Override
    public final void onCommand(String error) {
        HashMap ownerMap;
        switch (this.kind) {
            case 2:
                // Sync failure: the callback may be null here, but the syncing flag is always
                // cleared so a later sync can start.
                Log.e("PermissionShareManager", "同步权限失败: " + error);
                SyncCallback syncCallback = (SyncCallback) this.payload;
                if (syncCallback != null) {
                    syncCallback.onCommand(error);
                }
                ((PermissionShareManager) this.store).syncing = false;
                return;
            case 3:
                // Gateway list failed, so owner permissions are rebuilt from the controllers this
                // callback was created with, keyed by upper-cased device id, e.g. "ab12cd" becomes
                // "AB12CD" → TRUE.
                Log.w("LockGatewayAssoc", "【步骤2-网络】获取owner网关列表失败: " + error);
                HashMap hashMap = new HashMap();
                ArrayList controllers = (ArrayList) this.payload;
                Iterator it = controllers.iterator();
                while (it.hasNext()) {
                    RemoteController remoteController = (RemoteController) it.next();
                    if (remoteController != null && !TextUtils.isEmpty(remoteController.deviceId)) {
                        hashMap.put(remoteController.deviceId.toUpperCase(), Boolean.TRUE);
                    }
                }
                boolean isEmpty = hashMap.isEmpty();
                LockGatewayAssociationActivity lockGatewayAssociationActivity = (LockGatewayAssociationActivity) this.store;
                // With no usable controller ids, the screen's current owner permissions are copied
                // in, so a failed refresh keeps the last known map instead of emptying it.
                if (isEmpty && (ownerMap = lockGatewayAssociationActivity.ownerPermissions) != null && !ownerMap.isEmpty()) {
                    hashMap.putAll(lockGatewayAssociationActivity.ownerPermissions);
                }
                LockGatewayAssociationActivity.replaceOwnerPermissions(lockGatewayAssociationActivity, hashMap);
                lockGatewayAssociationActivity.updatePermissionsOnUi(hashMap);
                // The stop-refresh runnable goes through runOnUiThread because this callback may
                // run off the main thread, and only when the screen has a refresh layout.
                if (lockGatewayAssociationActivity.refreshLayout != null) {
                    lockGatewayAssociationActivity.runOnUiThread(new StopRefreshRunnable(this, 0));
                    return;
                }
                return;
            case 4:
                String text = "删除失败: " + error;
                // Lock deletion failed; the 0 duration is Toast.LENGTH_SHORT.
                Toast.makeText((RemoteControllerDetailActivity) this.store, text, 0).show();
                return;
            default:
                // Any other kind is the device config screen; its toast runnable gets variant 3,
                // separate from the 0, 1 and 2 that onSuccess2's default branch uses.
                Log.e("DeviceConfigActivity", "获取权限信息失败: " + error);
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.store;
                deviceConfigActivity.runOnUiThread(new PermissionToastRunnable(this, 3));
                return;
        }
    }

    /**
     * Works on kind 5 instances only; because keys are grouped, clearing fine location also clears
     * coarse location.
     */
    public final void clearDenied(String permission) {
        ((SharedPreferences) this.store).edit().remove(getPermissionDisplayName(permission)).apply();
    }

    /**
     * Drops only the running marker; the last-start time in store stays, so canExecute still
     * enforces the interval after the request ends.
     */
    public final void removeRequest(String key) {
        ((ConcurrentHashMap) this.payload).remove(key);
    }

    /**
     * Handles a failed availability reply, picking a message, recording it, then either retrying
     * in the background or reporting failure to deviceListManager.
     */
    public final void retryAvailabilityCheck(String lockMac, String userId, int attempt, ApiResponse apiResponse, DeviceListManager deviceListManager) {
        String message = "";
        int code = apiResponse.code;
        String body = (String) apiResponse.body;
        // A message in the body wins; a body that is not valid JSON or has no message falls
        // through to the status-code table.
        if (body != null && !body.isEmpty()) {
            try {
                message = new JSONObject(body).optString("message", "");
            } catch (JSONException e) {
                message = "";
            }
        }
        if (message.isEmpty()) {
            // Code 0 is treated as a connection failure with no HTTP status; codes not listed get
            // a generic message that includes the code.
            switch (code) {
                case 0:
                    message = "网络连接失败，请检查网络设置";
                    break;
                case 400:
                    message = "请求参数错误";
                    break;
                case 401:
                    message = "未授权，请重新登录";
                    break;
                case 403:
                    message = "设备已被其他用户添加";
                    break;
                case 404:
                    message = "设备不存在";
                    break;
                case 408:
                    message = "请求超时，请重试";
                    break;
                case 500:
                case 502:
                case 503:
                    message = "服务器暂时不可用，请稍后重试";
                    break;
                default:
                    message = "检查设备可用性失败 (错误码: " + code + ")";
                    break;
            }
        }
        Log.w("DeviceAvailabilityService", "设备可用性检查失败: code=" + code + ", message=" + message);
        ((ErrorLogger) this.store).log(4, "设备可用性检查失败: lockMac=" + lockMac + ", code=" + code + ", message=" + message);
        // Only network errors, timeouts and server errors are retried, at most twice
        if (attempt >= 2 || (code < 500 && code != 0 && code != 408)) {
            System.currentTimeMillis();
            deviceListManager.onFailure(message);
            return;
        }
        try {
            // The one-second pause blocks the calling thread before the new attempt thread starts,
            // so callers should not call this on the main thread.
            Thread.sleep(1000L);
            new Thread(new LockBackgroundTask(this, lockMac, userId, attempt + 1, deviceListManager)).start();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the failure instead of retrying.
            Thread.currentThread().interrupt();
            e.getMessage();
            System.currentTimeMillis();
            deviceListManager.onFailure(message);
        }
    }

    /**
     * Handles a permission request result for a kind 5 instance: all granted runs onGranted, and
     * any single denial marks every requested permission denied and runs onDenied.
     */
    public final void onPermissionsResult(String[] permissions, int[] grantResults, Runnable onGranted, Runnable onDenied) {
        int length = grantResults.length;
        int index = 0;
        int resultIndex = 0;

        while (true) {
            // Reached only when no result was non-zero; an empty grantResults array also lands
            // here and counts as granted, clearing every flag.
            if (resultIndex >= length) {
                int permissionCount = permissions.length;

                while (index < permissionCount) {
                    clearDenied(permissions[index]);
                    index++;
                }

                onGranted.run();
                return;
            }

            // Non-zero means not PackageManager.PERMISSION_GRANTED; e.g. permissions [FINE,
            // COARSE] with results [0, -1] sets location_permission_denied to true and runs
            // onDenied.
            if (grantResults[resultIndex] != 0) {
                int permissionCount = permissions.length;

                for (; index < permissionCount; index++) {
                    String permission = permissions[index];
                    String permissionDisplayName = getPermissionDisplayName(permission);
                    ((SharedPreferences) this.store).edit().putBoolean(permissionDisplayName, true).apply();
                }

                onDenied.run();
                return;
            }

            resultIndex++;
        }
    }

    public final boolean hasPermission(String permission) {
        // payload must be the Activity from the kind 5 constructor; 0 is
        // PackageManager.PERMISSION_GRANTED.
        int result = ContextCompat.checkSelfPermission((Activity) this.payload, permission);
        return result == 0;
    }

    /**
     * Either location permission counts as enough. A remembered denial short-circuits to onDenied
     * without asking again, and only a fresh case shows the explanation dialog before the system
     * prompt.
     */
    public final void requestLocationPermission(AppCompatActivity activity, int requestCode, Runnable onGranted, Runnable onDenied) {
        if (hasPermission("android.permission.ACCESS_FINE_LOCATION") || hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            // Clearing both keys when access is present resets a denial that was later undone, for
            // example in system settings.
            clearDenied("android.permission.ACCESS_FINE_LOCATION");
            clearDenied("android.permission.ACCESS_COARSE_LOCATION");
            onGranted.run();
        } else {
            String permissionDisplayName = getPermissionDisplayName("android.permission.ACCESS_FINE_LOCATION");
            // The flag is only set by onPermissionsResult and stays until clearDenied runs, so
            // after one denial this method keeps calling onDenied without prompting.
            if (((SharedPreferences) this.store).getBoolean(permissionDisplayName, false)) {
                onDenied.run();
            } else {
                // Deferred so the system prompt appears only after the user confirms the dialog;
                // the outcome arrives in the activity's permission result callback under
                // requestCode.
                Runnable requestTask = () -> ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, requestCode);
                ConfirmDialog confirmDialog = new ConfirmDialog(activity, "位置权限申请说明", "为了自动获取当前连接的WiFi名称，应用需要获取位置权限。\n\n• 位置权限：Android系统限制，获取WiFi名称必须开启位置权限\n• 即使是Android 12+系统，获取WiFi名称也需要此权限\n\n权限用途：仅用于读取WiFi名称，不会收集您的位置信息。");
                // Wraps the deferred request as the dialog's confirm callback; cancelling does not
                // run it, and onDenied is not called on that path.
                ResponseHandler responseHandler = new ResponseHandler(17, requestTask);
                confirmDialog.confirmText = "同意并继续";
                confirmDialog.callback = responseHandler;
                confirmDialog.cancelText = "暂不授权";
                confirmDialog.owner = null;
                confirmDialog.show();
            }
        }
    }

    /**
     * Returns false while the same key is still running and true otherwise. It records the start
     * both as the running marker and as the last-run time. The caller must call removeRequest when
     * the request ends, or the key stays blocked until canExecute expires it.
     */
    public final boolean tryStartRequest(String key) {
        ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) this.payload;
        // A present key blocks a new start regardless of its age; only canExecute removes stale
        // markers.
        if (concurrentHashMap.containsKey(key)) {
            ((Timestamp) concurrentHashMap.get(key)).getClass();
            return false;
        }
        Timestamp timestamp = new Timestamp();
        timestamp.timeMillis = System.currentTimeMillis();
        concurrentHashMap.put(key, timestamp);
        ((ConcurrentHashMap) this.store).put(key, Long.valueOf(System.currentTimeMillis()));
        return true;
    }

    /**
     * Checks only and records nothing; callers pair it with tryStartRequest. Example with interval
     * 3000: a last start 2000 ms ago gives false, 3500 ms ago gives true.
     */
    public final boolean canExecute(long interval, String key) {
        // A zero or negative interval disables throttling and also skips the running-request
        // check.
        if (interval <= 0) {
            return true;
        }
        ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) this.payload;
        if (concurrentHashMap.containsKey(key)) {
            Timestamp timestamp = (Timestamp) concurrentHashMap.get(key);
            long elapsed = System.currentTimeMillis() - timestamp.timeMillis;
            // A request running under 10 s blocks the key; an older marker is assumed stuck,
            // logged and removed, and the interval check then decides, e.g. a 12 s old start
            // passes a 3000 ms interval.
            if (elapsed < 10000) {
                return false;
            }
            Log.w("ApiRequestManager", "请求 " + key + " 执行时间过长（" + elapsed + "ms），允许重新执行");
            concurrentHashMap.remove(key);
        }
        Long lastRun = (Long) ((ConcurrentHashMap) this.store).get(key);
        return lastRun == null || System.currentTimeMillis() - lastRun.longValue() >= interval;
    }

    @Override
    public final void onSuccess2(Object data) {
        switch (this.kind) {
            case 2:
                try {
                    // Each element is a permission the server grants to this user on a gateway,
                    // and it is merged into the local controller, permission and lock stores.
                    JSONArray permissions = (JSONArray) data;
                    RemoteControllerManager controllerManager = RemoteControllerManager.getInstance();
                    DeviceManager deviceManager = DeviceManager.getInstance(((PermissionShareManager) this.store).context);
                    int syncedCount = 0;
                    for (int i = 0; i < permissions.length(); i++) {
                        JSONObject permission = permissions.getJSONObject(i);
                        String deviceId = permission.optString("device_id");
                        String deviceName = permission.optString("device_name");
                        String role = permission.optString("role", "guest");
                        String lockScopes = permission.optString("lock_scopes");
                        boolean bleAllowed;
                        // Server flags are integers, and only 1 counts as allowed; a missing flag
                        // counts as not allowed.
                        if (permission.optInt("ble_allowed", 0) == 1) {
                            bleAllowed = true;
                        } else {
                            bleAllowed = false;
                        }
                        boolean remoteAllowed;
                        if (permission.optInt("remote_allowed", 0) == 1) {
                            remoteAllowed = true;
                        } else {
                            remoteAllowed = false;
                        }
                        long expiresAt = permission.optLong("expires_at", 0);
                        String grantedBy = permission.optString("granted_by");
                        try {
                            SharedPreferences prefs = ((PermissionShareManager) this.store).context.getSharedPreferences("device_deleted_list", 0);
                            // Gateways the user removed locally are skipped by upper-cased device
                            // id, so a sync does not bring them back; a failing check is logged
                            // and the entry is processed anyway.
                            Set<String> deletedIds = prefs.getStringSet("deleted_gateway_ids", new HashSet<>());
                            String upperCase = null;
                            if (deviceId != null) {
                                upperCase = deviceId.toUpperCase();
                            }
                            if (upperCase != null && deletedIds.contains(upperCase)) {
                                continue;
                            }
                        } catch (Exception e) {
                            Log.e("PermissionShareManager", "检查已删除网关列表失败", e);
                        }
                        RemoteController controller = controllerManager.findControllerByDeviceId(deviceId);

                        // An unknown gateway becomes a new controller, and the id that
                        // addController returns is kept because the permission and lock lookups
                        // below use it.
                        if (controller == null) {
                            controller = new RemoteController();
                            controller.deviceId = deviceId;
                            if (deviceName == null) {
                                deviceName = deviceId;
                            }
                            controller.deviceName = deviceName;
                            controller.controllerId = controllerManager.addController(controller);
                        }

                        // The permission for this controller and user comes from getOrGrantOwner;
                        // when that returns null a new one is built whose user name is the user
                        // id, and the server values then overwrite role, grantor, scopes, active
                        // flag and expiry.
                        RemotePermission remotePermission = controllerManager.getOrGrantOwner(controller.controllerId, ((PermissionShareManager) this.store).userId);
                        if (remotePermission == null) {
                            remotePermission = new RemotePermission();
                            remotePermission.controllerId = controller.controllerId;
                            remotePermission.userId = ((PermissionShareManager) this.store).userId;
                            remotePermission.userName = ((PermissionShareManager) this.store).userId;
                        }
                        remotePermission.role = role;
                        remotePermission.grantedBy = grantedBy;
                        remotePermission.lockScopes = lockScopes;
                        remotePermission.active = remoteAllowed;
                        remotePermission.expiresAt = expiresAt;
                        controllerManager.addPermission(remotePermission);
                        JSONArray locks = permission.optJSONArray("locks");
                        // Without server lock data, locks come from the controller's stored lock
                        // list instead, matching each scope number against an entry's flags field.
                        if (locks == null || locks.length() <= 0) {
                            Log.w("PermissionShareManager", "权限没有门锁配置数据: deviceId=" + deviceId + ", lockScopes=" + lockScopes);
                            if (lockScopes != null && !lockScopes.isEmpty()) {
                                ArrayList lockList = controller.lockList;
                                if (lockList != null && !lockList.isEmpty()) {
                                    // Scopes are comma-separated slot numbers trimmed of spaces,
                                    // e.g. "0, 2" selects slots 0 and 2; an entry like "x" is
                                    // logged as invalid and skipped.
                                    for (String scope : lockScopes.split(",")) {
                                        try {
                                            int slotIndex = Integer.parseInt(scope.trim());
                                            // Find the locally stored lock for this slot
                                            PermissionEntry lock = null;
                                            Iterator lockIterator = lockList.iterator();
                                            while (lockIterator.hasNext()) {
                                                PermissionEntry entry = (PermissionEntry) lockIterator.next();
                                                if (entry.flags == slotIndex) {
                                                    lock = entry;
                                                    break;
                                                }
                                            }
                                            if (lock == null) {
                                                continue;
                                            }
                                            // The stored entry's ownerId is used as the lock's MAC
                                            // address, and entries without one are skipped and not
                                            // counted.
                                            String mac = lock.ownerId;
                                            if (mac != null && !mac.isEmpty()) {
                                                BluetoothDevice device = new BluetoothDevice();
                                                device.setAddress(mac);
                                                device.setName(lock.name);
                                                device.setOpenTime(lock.unlockTime);
                                                device.setWaitTime(lock.waitTime);
                                                device.setCloseTime(lock.closeTime);
                                                device.setAttribute(lock.deviceAttr);
                                                device.setShared(true);
                                                device.setOwnerId(grantedBy);
                                                device.setRemoteEnabled(remoteAllowed);
                                                device.setBleEnabled(bleAllowed);
                                                // MACs on the device manager's deleted list are not
                                                // re-added, though syncedCount still counts them.
                                                if (!deviceManager.isInDeletedList(mac)) {
                                                    if (deviceManager.hasDevice(mac)) {
                                                        deviceManager.updateDevice(device);
                                                    } else {
                                                        deviceManager.addDevice(device);
                                                    }
                                                }
                                                syncedCount++;
                                            }
                                        } catch (NumberFormatException e) {
                                            Log.w("PermissionShareManager", "无效的锁范围: " + scope);
                                        }
                                    }
                                }
                            }
                        } else {
                            locks.length();
                            // With server lock data, each lock with a non-negative slot_index is
                            // synced only if its slot appears in lockScopes; with empty scopes no
                            // lock of this permission is synced.
                            for (int j = 0; j < locks.length(); j++) {
                                JSONObject lockJson = locks.getJSONObject(j);
                                int slotIndex = lockJson.optInt("slot_index", -1);
                                if (slotIndex >= 0) {
                                    ((PermissionShareManager) this.store).getClass();

                                    if (lockScopes != null && !lockScopes.isEmpty()) {
                                        // Only locks whose slot is within the granted scopes are synced
                                        for (String scope : lockScopes.split(",")) {
                                            try {
                                                if (Integer.parseInt(scope.trim()) != slotIndex) {
                                                    continue;
                                                }
                                            } catch (NumberFormatException e) {
                                                continue;
                                            }
                                            // "mac_address" is preferred and "lock_mac" is the
                                            // fallback; optString returns an empty string for
                                            // missing keys, which the emptiness check catches.
                                            String mac = lockJson.optString("mac_address");
                                            if (mac == null || mac.isEmpty()) {
                                                mac = lockJson.optString("lock_mac");
                                            }
                                            if (mac == null || mac.isEmpty()) {
                                                Log.w("PermissionShareManager", "门锁MAC地址为空，跳过: slotIndex=" + slotIndex);
                                            } else {
                                                BluetoothDevice bluetoothDevice = new BluetoothDevice();
                                                bluetoothDevice.setAddress(mac);
                                                String lockName = lockJson.optString("lock_name");
                                                // A missing or blank lock name falls back to a fixed
                                                // default label.
                                                if (lockName == null || lockName.trim().isEmpty()) {
                                                    bluetoothDevice.setName("门锁");
                                                } else {
                                                    bluetoothDevice.setName(lockName);
                                                }
                                                int unlockTime = lockJson.optInt("unlock_time", -1);
                                                int waitTime = lockJson.optInt("wait_time", -1);
                                                int closeTime = lockJson.optInt("close_time", -1);
                                                int deviceAttr = lockJson.optInt("device_attr", -1);
                                                // A missing timing or attribute field reads as -1,
                                                // so the lock is skipped, logged and not counted;
                                                // e.g. no unlock_time gives -1 and the whole lock is
                                                // dropped.
                                                if (deviceAttr < 0 || unlockTime < 0 || waitTime < 0 || closeTime < 0) {
                                                    Log.e("PermissionShareManager", "【参数同步错误】服务器未返回完整的门锁参数，跳过该设备: mac=" + mac + ", deviceAttr=" + deviceAttr + ", unlockTime=" + unlockTime + ", waitTime=" + waitTime + ", closeTime=" + closeTime);
                                                } else {
                                                    bluetoothDevice.setAttribute(deviceAttr);
                                                    bluetoothDevice.setOpenTime(unlockTime);
                                                    bluetoothDevice.setWaitTime(waitTime);
                                                    bluetoothDevice.setCloseTime(closeTime);
                                                    bluetoothDevice.setShared(true);
                                                    bluetoothDevice.setOwnerId(grantedBy);
                                                    bluetoothDevice.setRemoteEnabled(remoteAllowed);
                                                    bluetoothDevice.setBleEnabled(bleAllowed);
                                                    if (!deviceManager.isInDeletedList(mac)) {
                                                        if (deviceManager.hasDevice(mac)) {
                                                            deviceManager.updateDevice(bluetoothDevice);
                                                        } else {
                                                            deviceManager.addDevice(bluetoothDevice);
                                                        }
                                                    }
                                                    syncedCount++;
                                                }
                                            }
                                            // The scope loop stops after its first match, so a
                                            // slot listed twice in lockScopes is synced once.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // Runs once after all entries, with the controller manager as it stands after
                    // the sync.
                    PermissionShareManager.restoreOwnerPermissions((PermissionShareManager) this.store, controllerManager);

                    try {
                        // setPackage limits the devices-updated broadcast to this app, and a
                        // failed send only logs without failing the sync.
                        Intent intent = new Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED");
                        intent.setPackage(((PermissionShareManager) this.store).context.getPackageName());
                        ((PermissionShareManager) this.store).context.sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.w("PermissionShareManager", "发送设备更新广播失败", e);
                    }
                    ((SyncCallback) this.payload).onStatus(syncedCount);
                    ((PermissionShareManager) this.store).syncing = false;
                    return;
                } catch (Exception e) {
                    Log.e("PermissionShareManager", "同步权限处理失败", e);
                    ((SyncCallback) this.payload).onCommand("同步失败，请稍后重试");
                    ((PermissionShareManager) this.store).syncing = false;
                    return;
                }

            case 3:
                LockGatewayAssociationActivity lockGatewayAssociationActivity = (LockGatewayAssociationActivity) this.store;
                try {
                    // Anything other than a JSONArray returns without updating the screen or
                    // stopping its refresh.
                    if (data instanceof JSONArray) {
                        JSONArray gateways = (JSONArray) data;
                        ArrayList arrayList = new ArrayList();
                        HashMap hashMap = new HashMap();
                        for (int i = 0; i < gateways.length(); i++) {
                            try {
                                JSONObject gateway = gateways.getJSONObject(i);
                                String deviceId = gateway.optString("device_id");
                                String deviceName = gateway.optString("device_name", deviceId);
                                // Only online_status 1 counts as online; entries without device_id
                                // are dropped, and a malformed entry is logged and skipped without
                                // stopping the rest.
                                int onlineStatus = gateway.optInt("online_status", 0);
                                if (!TextUtils.isEmpty(deviceId)) {
                                    RemoteController remoteController = new RemoteController();
                                    remoteController.deviceId = deviceId;
                                    remoteController.deviceName = deviceName;
                                    remoteController.isOnline = onlineStatus == 1;
                                    arrayList.add(remoteController);
                                    hashMap.put(deviceId.toUpperCase(), Boolean.TRUE);
                                }
                            } catch (Exception e) {
                                Log.e("LockGatewayAssoc", "【步骤2-网络】解析单个网关失败", e);
                            }
                        }
                        arrayList.size();

                        // Merges the controllers known when the request started with the server's
                        // list into the screen's gateway list.
                        LockGatewayAssociationActivity.mergeGatewayLists(lockGatewayAssociationActivity, (ArrayList) this.payload, arrayList);
                        if (lockGatewayAssociationActivity.gatewayList != null) {
                            lockGatewayAssociationActivity.gatewayList.size();
                        }
                        hashMap.size();

                        // The owner map holds only the server's gateways, keyed by upper-cased id,
                        // replacing the previous map entirely.
                        LockGatewayAssociationActivity.replaceOwnerPermissions(lockGatewayAssociationActivity, hashMap);
                        if (!TextUtils.isEmpty(lockGatewayAssociationActivity.boundGatewayId)) {
                            String upperCase = lockGatewayAssociationActivity.boundGatewayId.toUpperCase();

                            if (lockGatewayAssociationActivity.gatewayList != null) {
                                Iterator it = lockGatewayAssociationActivity.gatewayList.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    RemoteController remoteController2 = (RemoteController) it.next();
                                    if (remoteController2 != null && upperCase.equals(remoteController2.deviceId.toUpperCase())) {
                                        break;
                                    }
                                }
                            }
                            if (hashMap.containsKey(upperCase) && Boolean.TRUE.equals(hashMap.get(upperCase))) {
                            }
                        }
                        lockGatewayAssociationActivity.updatePermissionsOnUi(hashMap);
                        if (lockGatewayAssociationActivity.refreshLayout != null) {
                            // Posted to the UI thread, and only when a refresh layout exists.
                            lockGatewayAssociationActivity.runOnUiThread(new StopRefreshRunnable(this, 1));
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log.e("LockGatewayAssoc", "【步骤2-网络】处理服务器响应失败", e);
                    return;
                }

            default:
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.store;
                try {
                    // Data that is not a JSONObject returns without any toast.
                    if (!(data instanceof JSONObject)) {
                        return;
                    }
                    JSONObject response = (JSONObject) data;
                    JSONArray permissionList = response.optJSONArray("permissions");
                    // A reply without a permissions array shows toast variant 1.
                    if (permissionList == null) {
                        deviceConfigActivity.runOnUiThread(new PermissionToastRunnable(this, 1));
                        return;
                    }
                    String userId = (String) this.payload;
                    for (int i = 0; i < permissionList.length(); i++) {
                        JSONObject permissionJson = permissionList.getJSONObject(i);
                        // The first entry whose user_id equals the user id in payload decides the
                        // outcome; later entries are not examined.
                        if (userId.equals(permissionJson.optString("user_id"))) {
                            String permissionId = permissionJson.optString("id");

                            if (permissionId == null) {
                                deviceConfigActivity.runOnUiThread(new PermissionToastRunnable(this, 0));
                            } else {
                                int defaultState = DeviceConfigActivity.DEFAULT_STATE;
                                deviceConfigActivity.getClass();
                                // The permission-id task runs on a new background thread and is
                                // given the permission id and the user id.
                                new Thread(new PermissionTaskRunnable(deviceConfigActivity, permissionId, userId, 19)).start();
                            }
                            return;
                        }
                    }
                    // No permission entry for this user
                    deviceConfigActivity.runOnUiThread(new PermissionToastRunnable(this, 0));
                    return;

                } catch (Exception e) {
                    Log.e("DeviceConfigActivity", "获取权限信息失败", e);
                    deviceConfigActivity.runOnUiThread(new PermissionToastRunnable(this, 2));
                    return;
                }
        }
    }

    @Override
    public final void onStatus(String result) {
        RemoteControllerManager remoteControllerManager = RemoteControllerManager.getInstance();
        RemoteControllerDetailActivity remoteControllerDetailActivity = (RemoteControllerDetailActivity) this.store;
        long controllerId = remoteControllerDetailActivity.controller.controllerId;
        if (remoteControllerManager.deleteLockSlot(controllerId, ((PermissionEntry) this.payload).flags)) {
            Toast.makeText(remoteControllerDetailActivity, "门锁删除成功", 0).show();
            remoteControllerDetailActivity.statusText.setText("");
            RemoteControllerManager remoteControllerManager2 = RemoteControllerManager.getInstance();
            long currentId = remoteControllerDetailActivity.controller.controllerId;
            // The controller is reloaded from the manager by id so the screen shows its state
            // after deletion before the slots are redrawn.
            remoteControllerDetailActivity.controller = remoteControllerManager2.getControllerById(currentId);
            remoteControllerDetailActivity.loadSlots();
            return;
        }
        // A false result from deleteLockSlot is shown both as a toast and in the status text, and
        // the controller is left as it was.
        Toast.makeText(remoteControllerDetailActivity, "门锁删除失败", 0).show();
        remoteControllerDetailActivity.statusText.setText("门锁删除失败");
    }
}
