/*
 * Packs the inputs of one of five API or UI jobs into six untyped slots and, when run, unpacks
 * them by taskType and performs that job. Each typed constructor fixes taskType and puts its
 * arguments in the slot order that the matching run method casts back. The generic constructor
 * leaves that order to the caller, and a wrong type surfaces as a ClassCastException when run
 * casts it. Results leave in three ways: device and lock requests report through their callbacks,
 * feedback posts runnables to the activity's UI thread, and the online-status job writes the
 * adapter caches and refreshes the adapter directly.
 */
package app.api;

import app.activity.ButtonClickListener;
import app.crash.DiagnosticContext;
import app.device3.DeviceAdapter;
import app.device3.EditTextHelper;
import app.dispatch.ActionDispatcher;
import app.lock.MainUiManager;
import app.ble.tasks.TaskRunnable;
import androidx.appcompat.app.AlertDialog;
import app.unlock.HybridUnlockManager;
import app.battery.BatteryUtil;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.CheckBox;

import com.telrirel.bledemo.ui.FeedbackActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一的后台任务Runnable
 * 
 * <p>通过taskType区分不同的任务类型</p>
 * 
 */
public final class ApiTask implements Runnable {
    /**
     * Log tags for the request jobs; the online-status job logs under its own literal tag instead.
     */
    private static final String TAG_DEVICE_API = "DeviceApi";
    private static final String TAG_LOCK_API = "LockApi";
    private static final String TAG_FEEDBACK_API = "FeedbackApi";
    
    /**
     * 任务类型
     */
    public static final int TYPE_REGISTER_DEVICE = 0;
    /**
     * These values are matched in run's switch; any value other than 0 to 3, including 4, runs the
     * share-permission job.
     */
    public static final int TYPE_FEEDBACK = 1;
    public static final int TYPE_GET_LOCK_DETAIL = 2;
    public static final int TYPE_UPDATE_ONLINE_STATUS = 3;
    public static final int TYPE_SHARE_PERMISSION = 4;
    
    /**
     * Chooses which run method executes and is set once by each constructor.
     */
    public final int taskType;
    
    // 通用参数字段
    public final Object param1;
    public final Object param2;
    public final Object param3;
    public final Object param4;
    public final Object param5;
    public final Object param6;
    
    /**
     * 构造函数 - TYPE_GET_LOCK_DETAIL
     */
    public ApiTask(LockApi lockApi, String lockId, String userId,
                  LockApiCallback callback, PermissionManager permissionManager,
                  String requestKey) {
        // Slot order follows runGetLockDetail's casts rather than the parameter order: requestKey
        // goes to param4 and the callback to param5.
        this.taskType = TYPE_GET_LOCK_DETAIL;
        this.param1 = lockApi;
        this.param2 = lockId;
        this.param3 = userId;
        this.param4 = requestKey;
        this.param5 = callback;
        this.param6 = permissionManager;
    }
    
    /**
     * 构造函数 - TYPE_SHARE_PERMISSION
     */
    public ApiTask(DiagnosticContext diagnosticContext, AlertDialog holder,
                  String startDeviceName, String endDeviceName,
                  HashSet<String> permissionIds, CheckBox checkBox) {
        // The dialog goes to param4, out of parameter order, because runSharePermission reads it
        // from there.
        this.taskType = TYPE_SHARE_PERMISSION;
        this.param1 = diagnosticContext;
        this.param4 = holder;
        this.param2 = startDeviceName;
        this.param3 = endDeviceName;
        this.param5 = permissionIds;
        this.param6 = checkBox;
    }
    
    /**
     * 通用构造函数
     * @param taskType 任务类型（如 TYPE_REGISTER_DEVICE、TYPE_UPDATE_ONLINE_STATUS）
     */
    public ApiTask(Object param1, Object param2, Object param3,
                  Object param4, Object param5, Object param6, int taskType) {
        // Callers must fill the slots in the order the chosen run method casts them. For
        // TYPE_REGISTER_DEVICE that order is DeviceApi, deviceId, deviceName, macAddress, userId,
        // ResultCallback. For TYPE_UPDATE_ONLINE_STATUS it is MainUiManager, then the remote,
        // Bluetooth, battery, connecting and connected maps.
        this.taskType = taskType;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
        this.param6 = param6;
    }
    
    /**
     * 构造函数 - TYPE_FEEDBACK
     */
    public ApiTask(String userId, String content, String deviceInfo,
                  Uri image, Context context, ButtonClickListener holder) {
        // The image is stored in param1 and the three strings in param2 to param4, matching
        // runFeedback's casts.
        this.taskType = TYPE_FEEDBACK;
        this.param2 = userId;
        this.param3 = content;
        this.param4 = deviceInfo;
        this.param1 = image;
        this.param5 = context;
        this.param6 = holder;
    }
    
    @Override
    public void run() {
        // The default branch serves TYPE_SHARE_PERMISSION, so any unlisted taskType value also
        // runs runSharePermission.
        switch (taskType) {
            case TYPE_REGISTER_DEVICE:
                runRegisterDevice();
                break;
            case TYPE_FEEDBACK:
                runFeedback();
                break;
            case TYPE_GET_LOCK_DETAIL:
                runGetLockDetail();
                break;
            case TYPE_UPDATE_ONLINE_STATUS:
                runUpdateOnlineStatus();
                break;
            default:
                runSharePermission();
                break;
        }
    }
    
    /**
     * 执行TYPE_FEEDBACK任务
     */
    @SuppressWarnings("ConstantConditions")
    private void runFeedback() {
        String userId = (String) param2;
        String content = (String) param3;
        String deviceInfo = (String) param4;
        Context context = (Context) param5;
        ButtonClickListener holder2 = (ButtonClickListener) param6;
        
        // The listener's target must be a FeedbackActivity. Every outcome, success or failure, is
        // posted back through its runOnUiThread, so the UI is touched only on the main thread.
        FeedbackActivity activity = (FeedbackActivity) holder2.target;
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("content", content);
            json.put("device_info", deviceInfo);
            // The timestamp is the device clock in epoch milliseconds at the moment the request is
            // built.
            json.put("timestamp", System.currentTimeMillis());
            
            // 如果有图片，在后台线程转换后放入请求
            Uri image = (Uri) param1;
            if (image != null) {
                // Encoding runs here on the task's thread. If it returns null, the feedback is
                // still sent, only without the image_path field.
                String base64 = BatteryUtil.encodeImage(context, image);
                if (base64 != null) {
                    json.put("image_path", base64);
                }
            }

            ApiResponse response = ApiClient.getInstance().post("/api/feedback/submit", json, true);

            // Success needs three things: transport success, HTTP 200, and a body whose success is
            // true. A 200 whose body lacks success or has it false takes the inner else branch.
            // That branch uses the server's message, or 提交失败 when toJsonObject returns null.
            if (response.success && response.code == 200) {
                JSONObject data = response.toJsonObject();
                if (data != null && data.optBoolean("success", false)) {
                    activity.runOnUiThread(new ActionDispatcher(13, holder2));
                } else {
                    String errorMsg = "提交失败";
                    if (data != null) {
                        errorMsg = data.optString("message", "提交失败");
                    }
                    final String finalErrorMsg = errorMsg;
                Log.e(TAG_FEEDBACK_API, "反馈提交失败: " + finalErrorMsg);
                activity.runOnUiThread(new TaskRunnable(holder2, 15, finalErrorMsg));
            }
        } else {
            // A non-200 code or a transport failure reports the status code, for example 网络请求失败:
            // 500.
            final String errorMsg = "网络请求失败: " + response.code;
            Log.e(TAG_FEEDBACK_API, "反馈提交网络错误: " + errorMsg);
            activity.runOnUiThread(new TaskRunnable(holder2, 15, errorMsg));
        }
    } catch (JSONException e) {
        // Caught before the generic handler so errors from building the body get their own fixed
        // message.
        Log.e(TAG_FEEDBACK_API, "反馈提交JSON错误", e);
        activity.runOnUiThread(new TaskRunnable(holder2, 15, "数据格式错误"));
    } catch (Exception e) {
        // Any other exception is logged by the helper and its message appended, e.g. 提交失败:
        // timeout. A null exception message gives 提交失败: null.
        final String errorMsg = EditTextHelper.logErrorAndCreateBuilder(e, TAG_FEEDBACK_API, "反馈提交异常", "提交失败: ").append(e.getMessage()).toString();
        activity.runOnUiThread(new TaskRunnable(holder2, 15, errorMsg));
    }
    }
    
    /**
     * 执行TYPE_REGISTER_DEVICE任务
     */
    @SuppressWarnings("ConstantConditions")
    private void runRegisterDevice() {
        DeviceApi deviceApi = (DeviceApi) param1;
        String deviceId = (String) param2;
        String deviceName = (String) param3;
        String macAddress = (String) param4;
        String userId = (String) param5;
        ResultCallback callback = (ResultCallback) param6;
        
        try {
            JSONObject data = new JSONObject();
            data.put("deviceId", deviceId);
            // The optional name and MAC are left out when null, while deviceId and ownerId are
            // always put.
            if (deviceName != null) data.put("deviceName", deviceName);
            if (macAddress != null) data.put("macAddress", macAddress);
            data.put("ownerId", userId);
            
            // Posts synchronously on the thread running this task, through the DeviceApi's shared
            // client.
            ApiResponse response = deviceApi.client.post("/api/devices", data, true);
            
            if (response.success && response.code == 200) {
                JSONObject responseData = response.toJsonObject();
                // Only a body with success true counts. Its data object, null if absent, goes to
                // onSuccess2, and the early return skips the error path.
                if (responseData != null && responseData.optBoolean("success", false)) {
                    JSONObject deviceData = responseData.optJSONObject("data");
                    callback.onSuccess2(deviceData);
                    return;
                }
            }
            
            // Execution reaches here on transport failures, non-200 codes and 200 bodies without
            // success true. The server's message replaces the default whenever a body can be
            // parsed.
            String errorMsg = "设备注册失败";
            JSONObject errorData = response.toJsonObject();
            if (errorData != null) {
                errorMsg = errorData.optString("message", "设备注册失败");
                Log.e(TAG_DEVICE_API, "设备注册失败: " + errorMsg + ", 响应: " + errorData.toString());
            } else {
                Log.e(TAG_DEVICE_API, "设备注册失败: 响应为空, code=" + response.code);
            }
            callback.onCommand(errorMsg);
            
        } catch (JSONException e) {
            // Request-building errors and other exceptions map to different user messages. Both
            // reach the caller through onCommand instead of being thrown.
            Log.e(TAG_DEVICE_API, "设备注册请求构建失败", e);
            callback.onCommand("请求失败，请稍后重试");
        } catch (Exception e) {
            Log.e(TAG_DEVICE_API, "设备注册异常", e);
            callback.onCommand("网络连接失败，请稍后重试");
        }
    }
    
    /**
     * 执行TYPE_SHARE_PERMISSION任务
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void runSharePermission() {
        DiagnosticContext diagnosticContext = (DiagnosticContext) param1;
        String startDeviceName = (String) param2;
        String endDeviceName = (String) param3;
        AlertDialog holder = (AlertDialog) param4;
        HashSet<String> permissionIds = (HashSet<String>) param5;
        CheckBox checkBox = (CheckBox) param6;
        
        // The checkbox and the activity's controllerId are read when the task runs, not when it is
        // built, so later changes are seen.
        boolean enableTiming = checkBox.isChecked();
        // DiagnosticContext.owner must be a PermissionManagementActivity. The share work itself is
        // done by its sharePermissionInternal.
        PermissionManagementActivity activity = (PermissionManagementActivity) diagnosticContext.owner;
        long controllerId = activity.controllerId;
        activity.sharePermissionInternal(holder, startDeviceName, endDeviceName, permissionIds, enableTiming, controllerId);
    }
    
    /**
     * 执行TYPE_GET_LOCK_DETAIL任务
     */
    @SuppressWarnings("ConstantConditions")
    private void runGetLockDetail() {
        LockApi lockApi = (LockApi) param1;
        String lockId = (String) param2;
        String userId = (String) param3;
        String requestKey = (String) param4;
        LockApiCallback callback = (LockApiCallback) param5;
        PermissionManager permissionManager = (PermissionManager) param6;
        try {
            // 使用 ApiClient 发送请求
            String path = "/api/locks/" + lockId + "?userId=" + userId;
            // The GET runs synchronously on the task's thread.
            ApiResponse response = lockApi.client.get(path, true);
            
            if (response.success && response.code == 200) {
                JSONObject json = response.toJsonObject();
                // On success the data object, possibly null, goes to onSuccess2 before returning,
                // and the finally block still runs after that return.
                if (json != null && json.optBoolean("success", false)) {
                    JSONObject data = json.optJSONObject("data");
                    callback.onSuccess2(data);
                    permissionManager.removeRequest(requestKey);
                    return;
                }
            }
            
            String errorMsg = "获取门锁详情失败";
            JSONObject errorBody = response.toJsonObject();
            if (errorBody != null) {
                errorMsg = errorBody.optString("message", "获取门锁详情失败");
            }
            
            // The status overrides the server message for 403 and 404; any other code is appended.
            // A 500 whose body says 服务器错误 yields 服务器错误 (code: 500), and a 200 whose body has
            // success false yields its message plus (code: 200).
            if (response.code == 403) {
                errorMsg = "没有权限查看此门锁";
            } else if (response.code == 404) {
                errorMsg = "门锁不存在";
            } else {
                errorMsg = errorMsg + " (code: " + response.code + ")";
            }
            
            Log.e(TAG_LOCK_API, errorMsg + ", code=" + response.code);
            callback.onCommand(errorMsg);
            
        } catch (Exception e) {
            // Any exception in the request or in handling the response becomes the generic network
            // message.
            Log.e(TAG_LOCK_API, "请求异常", e);
            callback.onCommand("网络连接失败，请稍后重试");
        } finally {
            // Runs on every exit path, whether success, failure or exception, so the key held for
            // this request is always released.
            permissionManager.removeRequest(requestKey);
        }
    }
    
    /**
     * 执行TYPE_UPDATE_ONLINE_STATUS任务
     * @SuppressWarnings("unchecked") - 忽略类型转换警告（Object类型转换为泛型的警告，由于使用Object传递参数，无法在编译时进行类型检查）
     */
    @SuppressWarnings("unchecked")
    private void runUpdateOnlineStatus() {
        MainUiManager mainUIManager = (MainUiManager) param1;
        
        // Start mark for the phase timings checked at the end.
        long startTime = System.currentTimeMillis();
        
        // 获取在线状态数据
        Map<String, Boolean> remoteOnlineStatus = (Map<String, Boolean>) param2;
        remoteOnlineStatus.size();
        Map<String, Boolean> bluetoothOnlineStatus = (Map<String, Boolean>) param3;
        bluetoothOnlineStatus.size();
        bluetoothOnlineStatus.toString();
        
        // 更新DeviceAdapter的在线状态缓存，并收集状态有变化的设备
        DeviceAdapter deviceAdapter = mainUIManager.deviceAdapter;
        // Collects addresses whose shown state differs between the old caches and the new maps,
        // across remote, Bluetooth and battery data. A set keeps each address once, even when
        // several of its values changed.
        HashSet<String> changedKeys = new HashSet<>();
        // A key counts as changed when it is new, its old value is null, or the value differs.
        // With old {A:true, B:false} and new {A:true, B:true, C:false}, B and C are marked.
        for (Map.Entry<String, Boolean> entry : remoteOnlineStatus.entrySet()) {
            String key = entry.getKey();
            Boolean oldValue = (Boolean) deviceAdapter.remoteUnlockable.get(key);
            Boolean value = entry.getValue();
            if (oldValue != null && oldValue.equals(value)) {
                continue;
            }
            changedKeys.add(key);
        }
        // Keys that are dropped from the new map also count as changed, e.g. a D present only in
        // the old cache.
        for (String key : (Set<String>) deviceAdapter.remoteUnlockable.keySet()) {
            if (!remoteOnlineStatus.containsKey(key)) {
                changedKeys.add(key);
            }
        }
        // The cache is replaced only after both loops, because they read the old contents. The
        // copy keeps later changes to the caller's map out of the adapter.
        deviceAdapter.remoteUnlockable = new HashMap<>(remoteOnlineStatus);
        
        bluetoothOnlineStatus.size();
        bluetoothOnlineStatus.toString();
        for (Map.Entry<String, Boolean> entry : bluetoothOnlineStatus.entrySet()) {
            String key = entry.getKey();
            Boolean oldValue = (Boolean) deviceAdapter.bluetoothUnlockable.get(key);
            Boolean value = entry.getValue();
            if (oldValue != null && oldValue.equals(value)) {
                continue;
            }
            changedKeys.add(key);
        }
        for (String key : (Set<String>) deviceAdapter.bluetoothUnlockable.keySet()) {
            if (!bluetoothOnlineStatus.containsKey(key)) {
                changedKeys.add(key);
            }
        }
        deviceAdapter.bluetoothUnlockable = new HashMap<>(bluetoothOnlineStatus);
        
        // 电量只在新旧值至少有一个有效且不相等时视为变化
        Map<String, Integer> batteryLevels = (Map<String, Integer>) param4;
        // Examples: old 80, new 80 is skipped; old 80, new 75 is marked; a pair that isValidLevel
        // rejects on both sides is skipped; old 80, new null is marked because the old value was
        // valid.
        for (Map.Entry<String, Integer> entry : batteryLevels.entrySet()) {
            String key = entry.getKey();
            Integer oldLevel = (Integer) deviceAdapter.batteryLevelCache.get(key);
            Integer level = entry.getValue();
            boolean wasValid = oldLevel != null && BatteryUtil.isValidLevel(oldLevel);
            boolean isValid = level != null && BatteryUtil.isValidLevel(level);
            if (oldLevel != null && oldLevel.equals(level) || !wasValid && !isValid) {
                continue;
            }
            changedKeys.add(key);
        }
        // A removed key is marked only if its old level was valid, since dropping an already
        // invalid level changes nothing shown.
        for (String key : (Set<String>) deviceAdapter.batteryLevelCache.keySet()) {
            if (!batteryLevels.containsKey(key)) {
                Integer oldLevel = (Integer) deviceAdapter.batteryLevelCache.get(key);
                if (oldLevel != null && BatteryUtil.isValidLevel(oldLevel)) {
                    changedKeys.add(key);
                }
            }
        }
        deviceAdapter.batteryLevelCache = new HashMap<>(batteryLevels);
        
        if (!changedKeys.isEmpty()) {
            changedKeys.size();
            changedKeys.toString();
            ArrayList<?> items = deviceAdapter.devices;
            // 变化的设备不超过一半时逐项刷新，否则整体刷新
            if (items != null && changedKeys.size() <= items.size() / 2) {
                for (String key : changedKeys) {
                    // Keys are matched to rows by address, and a key with no row, shown by a
                    // negative position, is skipped.
                    int position = deviceAdapter.findPositionByAddress(key);
                    if (position >= 0) {
                        // Passes status_change as the RecyclerView partial-update payload for that
                        // row.
                        deviceAdapter.notifyItemChanged(position, "status_change");
                    }
                }
            } else {
                deviceAdapter.refreshList();
            }
        }
        
        long statusUpdateTime = System.currentTimeMillis();
        
        // 更新其余状态缓存，有变化时整体刷新
        deviceAdapter = mainUIManager.deviceAdapter;
        boolean changed = false;
        Map<String, Boolean> connectingStates = (Map<String, Boolean>) param5;
        if (!connectingStates.equals(deviceAdapter.connectingStates)) {
            deviceAdapter.connectingStates = new HashMap<>(connectingStates);
            changed = true;
        }
        Map<String, Boolean> connectedStates = (Map<String, Boolean>) param6;
        if (!connectedStates.equals(deviceAdapter.bluetoothConnected)) {
            deviceAdapter.bluetoothConnected = new HashMap<>(connectedStates);
            changed = true;
        }
        if (changed) {
            deviceAdapter.refreshList();
        }
        
        long connectionStatusTime = System.currentTimeMillis();
        HybridUnlockManager.getInstance();
        
        long permissionsUpdateTime = System.currentTimeMillis();
        
        // 计算各阶段耗时
        long totalTime = permissionsUpdateTime - startTime;
        long statusTime = statusUpdateTime - startTime;
        long connectionTime = connectionStatusTime - statusUpdateTime;
        long permissionsTime = permissionsUpdateTime - connectionStatusTime;
        // 如果耗时过长，记录详细信息
        if (statusTime > 50) {
            Log.w("MainUIManager", "【性能警告】updateOnlineStatus耗时过长: " + statusTime + "ms");
        }
        if (connectionTime > 50) {
            Log.w("MainUIManager", "【性能警告】updatePermissions耗时过长: " + connectionTime + "ms");
        }
        if (permissionsTime > 50) {
            Log.w("MainUIManager", "【性能警告】updateRemoteOnlineStatus耗时过长: " + permissionsTime + "ms");
        }
        if (totalTime > 100) {
            Log.w("MainUIManager", "【性能警告】updateUI总耗时过长: " + totalTime + "ms，可能影响用户体验");
        }
    }
}
