package app.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.ApiResponse;
import app.api.BackgroundTask2;
import app.api.GatewayBindingTask;
import app.api.LockApi;
import app.api.LockApiCallback;
import app.api.MessageCallback;
import app.api.RequestCallback;
import app.api.ResultCallback;
import app.api.TextCallback;
import app.crash.DiagnosticContext;
import app.crash.DialogClickListener;
import app.crash.DialogConfig;
import app.crash.ErrorLogger;
import app.dispatch.PermissionTaskRunnable;
import app.lock.UiTaskRunnable;
import app.memory.AppPrefs;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.sync.ConnectStateMachine;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.TransferPermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Four roles. The shared instance from getInstance traces multi-step flows (add lock, unlock): each
 * step is kept as a TimingEntry with the time since the flow started. An instance built for an
 * activity shows its error dialogs and toasts and logs the errors; one built for the main screen
 * with its unlock callback carries the handler and state of an unlock. Instances built with a kind
 * are request callbacks: 2 deletes the user's lock permission found by fetchPermissions, 5 checks
 * local locks against the server lock list, 6 removes local gateways the server no longer lists,
 * 8 reports a sent verification code, 10 continues a permission transfer after the SMS check, and
 * 26 unbinds a lock from its gateways before the lock is deleted.
 */
public final class ActivityHolder implements LockApiCallback, RequestCallback, ResultCallback, TextCallback, MessageCallback {
    private static final String TAG = "FlowTracer";
    public static ActivityHolder instance;
    public final int kind;
    public final Object target;
    public final Object second;
    public final Object third;
    public final boolean flag;
    // 流程ID -> 开始时间 / 步骤耗时
    public final ConcurrentHashMap<String, Long> flowStarts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<TimingEntry>> flowSteps = new ConcurrentHashMap<>();

    public ErrorLogger errorLogger;
    public DiagnosticContext diagnosticContext;
    // 主界面的开锁处理：界面、主线程 Handler、提示回调和权限通过后待执行的任务
    public Object activity;
    public Object handler;
    public Object unlockCallback;
    public Object pendingTask;

    public ActivityHolder(Activity activity, Object unlockCallback) {
        this(activity, null, null, 3);
        this.activity = activity;
        this.unlockCallback = unlockCallback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // 错误提示：target 为界面
    public ActivityHolder(Activity activity) {
        this(activity, null, null, 1);
        this.errorLogger = ErrorLogger.getInstance(activity);
        this.diagnosticContext = new DiagnosticContext(activity);
    }

    public ActivityHolder(Object target, Object second, Object third, int kind) {
        this(target, second, third, kind, false);
    }

    public ActivityHolder(Object target, Object second, Object third, int kind, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    public static synchronized ActivityHolder getInstance() {
        if (instance == null) {
            instance = new ActivityHolder(null, null, null, 0);
        }
        return instance;
    }

    public static DialogConfig buildDialogConfig(String title, String message, Runnable positiveAction, Runnable negativeAction) {
        DialogConfig config = new DialogConfig();
        config.title = title;
        config.message = message;
        config.shouldShowDialog = true;
        config.shouldShowToast = true;
        config.positiveAction = positiveAction;
        config.negativeAction = negativeAction;
        return config;
    }

    public void showError(String message, int code, DialogConfig config) {
        errorLogger.log(Log.ERROR, message + " (错误码: " + code + ")");
        showDialog(config.title != null ? config.title : message, config.message != null ? config.message : message, config);
    }

    public void showDialog(String title, String message, DialogConfig config) {
        Activity activity = (Activity) target;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("重试", new DialogClickListener(config, 0));
            if (config.negativeAction != null) {
                builder.setNegativeButton("取消", new DialogClickListener(config, 1));
            }
            builder.show();
        });
    }

    public void showToast(String message) {
        Activity activity = (Activity) target;
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public void startFlow(String flowId, String flowName) {
        flowStarts.put(flowId, System.currentTimeMillis());
        flowSteps.put(flowId, new ArrayList<>());
        Log.d(TAG, "开始" + flowName + ": " + flowId);
    }

    // 记录一个步骤；流程未开始时从此刻开始计时
    public void logStep(String flowId, String step) {
        Long start = flowStarts.putIfAbsent(flowId, System.currentTimeMillis());
        long elapsed = start == null ? 0 : System.currentTimeMillis() - start;
        List<TimingEntry> steps = flowSteps.computeIfAbsent(flowId, key -> new ArrayList<>());
        TimingEntry entry = new TimingEntry(elapsed, step);
        synchronized (steps) {
            steps.add(entry);
        }
        Log.d(TAG, flowId + " " + entry);
    }

    public void markFailed(String flowId, String reason) {
        logStep(flowId, "失败: " + reason);
    }

    public void endFlow(String flowId, String flowName) {
        Long start = flowStarts.remove(flowId);
        List<TimingEntry> steps = flowSteps.remove(flowId);
        long total = start == null ? 0 : System.currentTimeMillis() - start;
        Log.d(TAG, flowName + "结束: " + flowId + ", 总耗时: " + total + "ms, 步骤: " + steps);
    }

    @Override
    public void onCommand(String error) {
        switch (kind) {
            case 2:
                ((PermissionCallback) second).onCommand(error);
                return;
            case 8:
                onError(error);
                return;
            case 10:
                ((Activity) target).runOnUiThread(new UiTaskRunnable(this, 7, error));
                return;
            case 26:
                Log.w("DeviceManager", "预取消关联：获取门锁详情失败: " + target + ", error: " + error);
                return;
            default:
                Log.w("DeviceSyncService", "同步检查：获取服务器列表失败: " + error);
        }
    }

    @Override
    public void onSuccess2(Object data) {
        try {
            switch (kind) {
                case 2:
                    deleteOwnPermission(data);
                    return;
                case 5:
                    checkLocks(data);
                    return;
                case 6:
                    removeDeletedGateways(data);
                    return;
                case 26:
                    if (!flag) {
                        unbindGateways(data);
                    }
                    return;
                default:
            }
        } catch (Exception e) {
            Log.e("DeviceSyncService", "处理服务器返回数据失败", e);
        }
    }

    // kind 2: target 为 ApiRequester，second 为 PermissionCallback，third 为用户ID
    private void deleteOwnPermission(Object data) {
        String userId = (String) third;
        PermissionCallback callback = (PermissionCallback) second;
        JSONArray permissions = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("permissions") : null;
        long permissionId = -1;
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                JSONObject permission = permissions.optJSONObject(i);
                if (permission != null && userId.equals(permission.optString("user_id"))) {
                    permissionId = permission.optLong("id", -1);
                    break;
                }
            }
        }
        if (permissionId < 0) {
            callback.onCommand("未找到当前用户的权限记录");
            return;
        }
        final String path = "/api/lock-permissions/" + permissionId + "?userId=" + userId;
        new Thread(() -> {
            try {
                ApiResponse response = ((ApiRequester) target).client.delete(path, true);
                JSONObject json = response.toJsonObject();
                if (response.success && response.code == 200 && json != null && json.optBoolean("success", false)) {
                    callback.onSuccess2(json);
                } else {
                    callback.onCommand(json != null ? json.optString("message", "删除权限失败") : "删除权限失败");
                }
            } catch (Exception e) {
                callback.onCommand("网络连接失败，请稍后重试");
            }
        }).start();
    }

    // kind 5: target 为 DeviceSyncManager，second 为本地门锁列表，third 为用户ID
    private void checkLocks(Object data) {
        HashSet<String> serverMacs = new HashSet<>();
        JSONArray locks = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        for (int i = 0; i < locks.length(); i++) {
            JSONObject lock = locks.optJSONObject(i);
            if (lock != null && !TextUtils.isEmpty(lock.optString("lock_mac"))) {
                serverMacs.add(lock.optString("lock_mac").toUpperCase());
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Object item : (List) second) {
            BluetoothDevice device = (BluetoothDevice) item;
            String address = device.getAddress() == null ? null : device.getAddress().toUpperCase();
            if (address != null && !serverMacs.contains(address)) {
                // 本地有但服务器没有：5秒后再查一次，仍不存在才删除
                Log.w("DeviceSyncService", "服务器没有该门锁，延迟检查: " + address);
                PermissionTaskRunnable recheck = new PermissionTaskRunnable(this, third, address, 4);
                handler.postDelayed(() -> new Thread(recheck).start(), 5000L);
            }
        }
    }

    // kind 6: second 为本地网关列表，third 为 RemoteControllerManager
    private void removeDeletedGateways(Object data) {
        HashSet<String> serverIds = new HashSet<>();
        JSONArray gateways = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        for (int i = 0; i < gateways.length(); i++) {
            JSONObject gateway = gateways.optJSONObject(i);
            if (gateway != null && !TextUtils.isEmpty(gateway.optString("device_id"))) {
                serverIds.add(gateway.optString("device_id").toUpperCase());
            }
        }
        RemoteControllerManager manager = (RemoteControllerManager) third;
        for (Object item : (List) second) {
            RemoteController controller = (RemoteController) item;
            if (controller != null && !TextUtils.isEmpty(controller.deviceId)
                    && !controller.deviceId.startsWith("YiLa_PENDING_")
                    && !serverIds.contains(controller.deviceId.toUpperCase())) {
                Log.w("DeviceSyncService", "服务器已不存在该网关，删除本地记录: " + controller.deviceId);
                manager.deleteController(controller.controllerId);
            }
        }
    }

    // kind 26: target 为门锁MAC，second 为 LockApi，third 为用户ID
    private void unbindGateways(Object data) {
        JSONObject detail = (JSONObject) data;
        JSONArray gateways = detail.optJSONArray("gateways");
        if (gateways == null) {
            gateways = detail.optJSONArray("gateway_relations");
        }
        if (gateways == null) {
            return;
        }
        String lockMac = (String) target;
        for (int i = 0; i < gateways.length(); i++) {
            JSONObject gateway = gateways.optJSONObject(i);
            String gatewayId = gateway == null ? null : gateway.optString("gateway_id", gateway.optString("device_id"));
            if (!TextUtils.isEmpty(gatewayId)) {
                ConnectStateMachine unbindCallback = new ConnectStateMachine(this, 4, gatewayId);
                new Thread(new GatewayBindingTask((LockApi) second, gatewayId, lockMac, (String) third, unbindCallback, 0)).start();
            }
        }
    }

    // kind 8: target 为 PermissionManagementActivity，second 为发送按钮，third 为验证码布局
    @Override
    public void onResult(String message) {
        ((Activity) target).runOnUiThread(new PermissionTaskRunnable(this, message, second, 12));
    }

    @Override
    public void onError(String error) {
        ((Activity) target).runOnUiThread(new PermissionTaskRunnable(this, error, third, 13));
    }

    // kind 10: target 为 TransferPermissionActivity，second 为目标手机号，third 为用户ID；验证码校验通过后发起转让
    @Override
    public void onComplete() {
        String lockMac = ((TransferPermissionActivity) target).lockMac;
        ApiRequester requester = new ApiRequester(ApiClient.getInstance());
        new Thread(new BackgroundTask2(requester, lockMac, (String) second, third, new AppPrefs(10, this), 1)).start();
    }
}
