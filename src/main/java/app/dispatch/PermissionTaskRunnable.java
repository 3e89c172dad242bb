/*
 * Runs one of many small UI or network tasks chosen by an integer type, reading its inputs from
 * three untyped slots whose meaning depends on that type. A caller picks a constructor, fills
 * owner, first and second, and hands the object to a thread, handler or runOnUiThread. run() then
 * casts each slot to the type its case expects, so a slot of the wrong type fails with
 * ClassCastException only when the task runs, not when it is built. Cases 1, 2, 3 and 19 wait for
 * a server reply inline and pass the outcome to a callback or back to the activity; most other
 * cases touch views, dialogs or toasts. Some cases share one-element arrays with other code, such
 * as handled flags, int results or request ids, so that values written after construction are seen
 * and a timeout and a normal reply act only once.
 */
package app.dispatch;

import app.api.ApiClient;
import app.api.ApiHolder;
import app.api.ApiRequester;
import app.api.ApiResponse;
import app.api.DeviceApi;
import app.api.LockApi;
import app.api.PermissionManager;
import app.api.RequestCallback;
import app.api.TextCallback;

import app.bluetooth.BleConnectionState;
import app.bluetooth.BleDeviceListener;

import app.ble.tasks.BleBroadcastReceiver;


import app.device3.DeviceAdapter;

import android.app.Dialog;

import app.lock.ActivityHolder;
import app.lock.DeviceInfo;
import app.lock.DialogClickListener2;
import app.lock.DispatchRunnable;
import app.lock.LockItemViewHolder;
import app.lock.LockPermissionAdapter;
import app.lock.PermissionErrorHandler;
import app.lock.PermissionResultConsumer;
import app.lock.UiTaskRunnable;

import app.lock.callback.BleConnectCallback;
import app.lock.callback.DeviceConfigAdjuster;
import app.lock.callback.DeviceOperation;
import app.lock.callback.PasswordOperationCallback;
import app.lock.callback.PasswordWriteCallback;
import app.lock.callback.ScanActionTask;
import app.lock.callback.ServerAddDeviceCallback;
import app.lock.callback.ToastHelper;

import app.lock.sync.DeviceSyncManager;

import app.memory.EnhancedPermissionChecker;

import app.permission.share.PermissionShareManager;
import app.permission.share.RemotePermission;

import app.storage.DeviceListManager;

import app.sync.ConnectRequest;
import app.sync.ConnectStateMachine;
import app.sync.PackageVersionHelper;
import app.sync.PermissionCheckCallback;

import app.timeout.MixedUnlockTimeout;
import app.scheduler.ScheduledTask;


import session.SessionManager;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;
import com.telrirel.bledemo.ui.LockAssociationActivity;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that performs one of several small tasks, selected by {@link #type}.
 */
public final class PermissionTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); a value without its own case, such as 17, goes to the default
     * branch.
     */
    public final int type;
    /**
     * What first, second and owner hold depends on type; each case shows the cast it applies, and
     * nothing checks the types beforehand.
     */
    public final Object first;
    public final Object second;
    public final Object owner;

    /**
     * first is declared String here, so this form only suits cases whose first slot is a string;
     * note the parameter order owner, second, first, which differs from the general constructor
     * below.
     */
    public PermissionTaskRunnable(int type, Object owner, Object second, String first) {
        this.type = type;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    /**
     * Fixed to type 5, the firmware screen's version-query timeout check: the flag is the one set
     * when a version reply arrives, and the MQTT manager is used to tell the user why no version
     * came back.
     */
    public PermissionTaskRunnable(FirmwareUpgradeActivity firmwareUpgradeActivity, AtomicBoolean versionReceived, MqttManager mqttManager) {
        this.type = 5;
        this.first = firmwareUpgradeActivity;
        this.second = versionReceived;
        this.owner = mqttManager;
    }

    /**
     * General form for cases whose first slot is not a string, such as int arrays, maps, flag
     * arrays or model objects; owner comes first and type last, unlike the string constructor.
     */
    public PermissionTaskRunnable(Object owner, Object first, Object second, int type) {
        this.type = type;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Every case ends in a return, so exactly one branch runs per call and nothing falls
        // through.
        switch (this.type) {
            case 0: {
                // Permission-change notice for one lock: first refresh this user's lock detail
                // from the server, then resync shared permissions through the share manager.
                String lockMac = (String) this.first;
                String changeType = (String) this.second;
                MqttManager mqttManager = (MqttManager) this.owner;
                try {
                    // The inner try keeps a failure in the detail refresh from stopping the share
                    // sync that follows.
                    try {
                        SessionManager session = SessionManager.getInstance();
                        // Only a session that has a phone and a non-empty user id triggers the
                        // detail fetch; otherwise this step is skipped without any log.
                        if (session != null && session.hasPhone()) {
                            String userId = (String) session.userId;
                            if (userId != null && !userId.isEmpty()) {
                                ApiClient apiClient = ApiClient.getInstance();
                                if (apiClient != null) {
                                    // The reply goes to a SortOrderManager built with the same mac
                                    // and user id, so it does not depend on this runnable
                                    // afterwards.
                                    new LockApi(apiClient).getLockDetail(lockMac, userId, new SortOrderManager(lockMac, userId));
                                } else {
                                    Log.w("MqttClient", "【权限变更通知】API客户端未初始化，无法获取最新权限");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MqttClient", "【权限变更通知】处理权限缓存失败", e);
                    }
                    PermissionShareManager shareManager = PermissionShareManager.getInstance();
                    if (shareManager != null) {
                        // The PublishCallback receives the MQTT manager, the mac and the change
                        // type, and the result of the sync is delivered to it.
                        shareManager.syncPermissions(new PublishCallback(mqttManager, lockMac, changeType));
                        return;
                    }
                    Log.w("MqttClient", "【权限变更通知】PermissionShareManager不可用");
                } catch (Exception e) {
                    Log.e("MqttClient", "【权限变更通知】处理异常", e);
                }
                return;
            }
            case 1: {
                // Fetches the lock permission list for userId. Success needs the transport success
                // flag, HTTP 200 and a JSON body whose success field is true; data is then passed
                // to onSuccess2 even when it is null because the field is absent.
                String userId = (String) this.first;
                RequestCallback requestCallback = (RequestCallback) this.second;
                ApiRequester apiRequester = (ApiRequester) this.owner;
                try {
                    ApiResponse response = apiRequester.client.get("/api/lock-permissions?userId=" + userId, true);
                    int statusCode = response.code;
                    if (response.success && statusCode == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            JSONArray data = json.optJSONArray("data");
                            if (data != null) {
                                data.length();
                            }
                            requestCallback.onSuccess2(data);
                            return;
                        }
                    }
                    // Every other outcome, such as HTTP 403, success false, or a body that yields
                    // no JSON object, sends the server's message field if present, otherwise the
                    // default text, to onCommand.
                    String message = "获取权限列表失败";
                    JSONObject json = response.toJsonObject();
                    if (json != null) {
                        message = json.optString("message", "获取权限列表失败");
                    }
                    Log.e("LockPermissionApi", "获取门锁权限列表失败: " + message + " (状态码: " + response.code + ")");
                    requestCallback.onCommand(message);
                    return;
                } catch (Exception e) {
                    Log.e("LockPermissionApi", "获取权限列表异常", e);
                    requestCallback.onCommand("网络连接失败，请稍后重试");
                    return;
                }
            }
            case 2: {
                ApiHolder apiHolder = (ApiHolder) this.owner;
                PermissionManager permissionManager = (PermissionManager) this.second;
                // Same flow as case 1 but for a user's general permissions, reported through the
                // PermissionManager's onSuccess2 and onCommand; only exceptions are logged.
                String userId = (String) this.first;
                try {
                    // The id is URL-encoded and null becomes the empty string; for example a user
                    // id of a b becomes a+b in the path.
                    StringBuilder path = new StringBuilder("/api/permissions/user/").append(URLEncoder.encode(userId == null ? "" : userId, "UTF-8"));
                    ApiResponse response = apiHolder.client.get(path.toString(), true);
                    if (response.success && response.code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            permissionManager.onSuccess2(json.optJSONArray("data"));
                            return;
                        }
                    }
                    JSONObject json = response.toJsonObject();
                    String message;
                    if (json != null) {
                        message = json.optString("message", "获取用户权限列表失败");
                    } else {
                        message = "获取用户权限列表失败";
                    }
                    permissionManager.onCommand(message);
                    return;
                } catch (Exception e) {
                    Log.e("PermissionApi", "获取用户权限列表异常", e);
                    permissionManager.onCommand("网络连接失败，请稍后重试");
                    return;
                }
            }
            case 3: {
                // Requests an SMS verification code for phoneNumber by posting a JSON body holding
                // only that field and reading the raw reply text.
                String phoneNumber = (String) this.first;
                TextCallback textCallback = (TextCallback) this.second;
                DeviceApi deviceApi = (DeviceApi) this.owner;
                try {
                    JSONObject request = new JSONObject();
                    request.put("phoneNumber", phoneNumber);
                    // postForString returns the raw body text; a non-JSON body makes the JSONObject
                    // constructor throw and lands in the catch below.
                    String responseText = deviceApi.client.postForString("/api/sms/send", request.toString(), true);
                    JSONObject response = new JSONObject(responseText);
                    boolean success = response.optBoolean("success", false);
                    String message = response.optString("message", "");
                    if (response.has("data")) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.has("code")) {
                            data.optString("code", "");
                        }
                    }
                    // The success field decides whether the server message goes to onResult or
                    // onError; a missing message becomes the empty string.
                    if (success) {
                        textCallback.onResult(message);
                    } else {
                        Log.e("SmsApi", "验证码发送失败: " + message);
                        textCallback.onError(message);
                    }
                    return;
                } catch (Exception e) {
                    Log.e("SmsApi", "发送验证码异常", e);
                    // A message already starting with the failure prefix is passed on as is, so
                    // the prefix is not doubled; a null message falls back to the exception class
                    // name, so a JSONException with no message gives the prefix followed by
                    // JSONException.
                    String message = e.getMessage();
                    if (message != null && message.startsWith("发送失败")) {
                        textCallback.onError(message);
                        return;
                    } else if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    textCallback.onError("发送失败: ".concat(message));
                    return;
                }
            }
            case 4: {
                // Loads the lock list through the LockApi held by the holder's DeviceSyncManager;
                // first is the argument to getLockList, and second, with the holder, goes into the
                // PermissionCheckCallback that receives the result.
                app.activity.ActivityHolder activityHolder = (app.activity.ActivityHolder) this.owner;
                ((LockApi) ((DeviceSyncManager) activityHolder.target).lockApi).getLockList((String) this.first, new PermissionCheckCallback(2, activityHolder, (String) this.second));
                return;
            }
            case 5: {
                // Version-query timeout check: it acts only if no version reply arrived and the
                // label still shows the querying text, so a run after a reply has updated the
                // label leaves it alone.
                FirmwareUpgradeActivity firmwareUpgradeActivity = (FirmwareUpgradeActivity) this.first;
                AtomicBoolean versionReceived = (AtomicBoolean) this.second;
                if (!versionReceived.get() && firmwareUpgradeActivity.versionText.getText().toString().contains("查询中")) {
                    // The connection state picks the message: when connected the gateway did not
                    // answer in time, when disconnected the query could not reach it over MQTT.
                    if (((MqttManager) this.owner).isClientConnected()) {
                        Log.w("FirmwareUpgrade", "查询版本超时（10秒），MQTT已连接但未收到版本信息，可能原因：1) 网关未在线 2) 网关未响应查询命令 3) 状态消息未包含版本信息");
                        firmwareUpgradeActivity.versionText.setText("当前版本: 未知（网关可能未响应，请检查网关是否在线）");
                        return;
                    }
                    Log.w("FirmwareUpgrade", "查询版本超时（10秒），MQTT未连接");
                    firmwareUpgradeActivity.versionText.setText("当前版本: 无法查询（MQTT未连接，请检查网络连接）");
                    return;
                }
                return;
            }
            case 6:
                ((LockAssociationActivity) ((ActivityHolder) this.owner).activity).showAssociationResult(((int[]) this.first)[0], ((int[]) this.second)[0]);
                return;
            case 7: {
                // Skipped when the activity is no longer active, so a late load does not touch a
                // closed screen.
                LockGatewayAssociationActivity lockGatewayAssociationActivity = (LockGatewayAssociationActivity) this.owner;
                if (lockGatewayAssociationActivity.isActive()) {
                    // The gateway map is applied and the loading view hidden before the hint is
                    // chosen: with an empty lock list the hint stays visible and says data is
                    // loading from the server, otherwise it is hidden.
                    lockGatewayAssociationActivity.applyGatewayMap((HashMap) this.first);
                    lockGatewayAssociationActivity.loadingView.setVisibility(8);
                    ArrayList locks = (ArrayList) this.second;
                    if (locks.isEmpty()) {
                        lockGatewayAssociationActivity.hintText.setText("正在从服务器加载...");
                    } else {
                        lockGatewayAssociationActivity.hintText.setVisibility(8);
                    }
                    locks.size();
                }
                return;
            }
            case 8: {
                // Refreshes the share label on one row holder from the given device info.
                LockItemViewHolder lockItemViewHolder = (LockItemViewHolder) this.first;
                ((LockPermissionAdapter) this.owner).updateShareLabel(lockItemViewHolder, (DeviceInfo) this.second);
                return;
            }
            case 9:
                ((LockPermissionAdapter) this.owner).updateShareStatus((String) this.first, (String) this.second);
                return;
            case 10: {
                String lockMac = (String) this.first;
                String shareStatus = (String) this.second;
                // A null adapter means the screen has not finished setting up; the update is
                // logged and dropped.
                LockPermissionAdapter lockPermissionAdapter = ((LockPermissionCenterActivity) this.owner).lockAdapter;
                if (lockPermissionAdapter == null) {
                    Log.w("LockPermissionCenter", "适配器未初始化，无法更新门锁状态");
                } else {
                    try {
                        // A false return is logged as no row matching lockMac; an exception during
                        // the update is logged and does not escape the task.
                        if (!lockPermissionAdapter.updateShareStatus(lockMac, shareStatus)) {
                            Log.w("LockPermissionCenter", "未找到对应的门锁项: lockMac=" + lockMac);
                        }
                    } catch (Exception e) {
                        Log.e("LockPermissionCenter", "更新门锁分享状态异常: lockMac=" + lockMac, e);
                    }
                }
                return;
            }
            case 11: {
                // Account cancellation failed on the server: the progress dialog is closed if
                // still showing, then the user is asked whether to force logout and clear local
                // data; first holds the server's error text.
                ConnectStateMachine connectStateMachine = (ConnectStateMachine) this.owner;
                Dialog dialogHolder = (Dialog) this.second;
                if (dialogHolder.isShowing()) {
                    dialogHolder.dismiss();
                }
                // The builder needs the MainActivity reached through the state machine's checker;
                // the positive button's listener carries the state machine to carry out the forced
                // exit, and the negative button only closes the dialog.
                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder((MainActivity) ((EnhancedPermissionChecker) connectStateMachine.owner).holder);
                dialogBuilder.setTitle("注销失败");
                dialogBuilder.setMessage("服务器响应失败: " + ((String) this.first) + "\n\n是否强制退出登录并清除本地数据？(服务器端账号可能需要联系客服删除)");
                dialogBuilder.setPositiveButton("强制退出", new DialogClickListener2(1, connectStateMachine));
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                return;
            }
            case 12: {
                // Success path of the verification-code request: toast the message and disable the
                // button; any exception from the toast or handler is only logged, leaving the
                // button in whatever state it reached.
                String message = (String) this.first;
                Button button = (Button) this.second;
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) ((app.activity.ActivityHolder) this.owner).target;
                try {
                    Toast.makeText(permissionManagementActivity, message, 0).show();
                    button.setEnabled(false);
                    // Count down 60 seconds on the main thread before the button can be used again
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The counter starts at 60 inside a one-element array, and the task also
                    // receives the button and the handler it was posted on.
                    handler.post(new ScheduledTask(new int[]{60}, button, handler, 4, false));
                    return;
                } catch (Exception e) {
                    Log.e("PermissionManagement", "onSuccess回调异常", e);
                    return;
                }
            }
            case 13: {
                // Failure path of the same request: shows the error after the failure prefix and
                // hides the given layout; an exception is only logged.
                String error = (String) this.first;
                LinearLayout layout = (LinearLayout) this.second;
                app.activity.ActivityHolder activityHolder = (app.activity.ActivityHolder) this.owner;
                try {
                    Toast.makeText((PermissionManagementActivity) activityHolder.target, "发送验证码失败: " + error, 0).show();
                    layout.setVisibility(8);
                } catch (Exception e) {
                    Log.e("PermissionManagement", "onFailure回调异常", e);
                }
                return;
            }
            case 14: {
                // After a permission is added: reload the list, clear the permission cache only
                // when a checker exists and a device mac is known, recheck status, then show
                // feedback and close the dialog in second.
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) ((DeviceListManager) this.owner).source;
                Toast.makeText(permissionManagementActivity, "权限添加成功", 0).show();
                permissionManagementActivity.loadPermissions();
                if (permissionManagementActivity.permissionApi != null && permissionManagementActivity.getDeviceMac() != null) {
                    EnhancedPermissionChecker enhancedPermissionChecker = permissionManagementActivity.permissionApi;
                    // evictAll drops every cached entry, not just this device's, so later checks
                    // have to fetch permission data again.
                    enhancedPermissionChecker.permissionCache.evictAll();
                }
                permissionManagementActivity.checkPermissionStatus();
                ActivityHolder activityHolder = permissionManagementActivity.uiHelper;
                String statusText = "已为用户 " + ((RemotePermission) this.first).userName + " 添加权限";
                // The second toast appears only when the ui helper holds an activity; first must
                // be a RemotePermission whose userName fills the text.
                PermissionManagementActivity holderActivity = (PermissionManagementActivity) activityHolder.activity;
                if (holderActivity != null) {
                    Toast.makeText(holderActivity, "权限状态已更新: " + statusText, 0).show();
                }
                ((Dialog) this.second).dismiss();
                return;
            }
            case 15: {
                // Fetches permissions asynchronously; the result goes to a
                // PermissionResultConsumer together with first and second, and a failure anywhere
                // in the chain goes to a PermissionErrorHandler.
                SharedPermissionsManageActivity sharedPermissionsManageActivity = (SharedPermissionsManageActivity) this.owner;
                sharedPermissionsManageActivity.fetchPermissionsAsync().thenAcceptAsync(new PermissionResultConsumer(sharedPermissionsManageActivity, (String) this.first, (String) this.second)).exceptionally(new PermissionErrorHandler(sharedPermissionsManageActivity, 0));
                return;
            }
            case 16: {
                String lockMac = (String) this.first;
                // Unlock timeout: clears the loading state for lockMac on the adapter when one is
                // given, then shows a timeout toast through the holder's unlock callback; a
                // failure in either step is only logged.
                MixedUnlockTimeout permissionRevokeCallback = (MixedUnlockTimeout) this.owner;
                DeviceAdapter deviceAdapter = (DeviceAdapter) this.second;
                try {
                    if (deviceAdapter != null) {
                        deviceAdapter.setLoading(lockMac, false);
                    }
                    ((ToastHelper) ((app.activity.ActivityHolder) permissionRevokeCallback.holder).unlockCallback).showToast("开锁操作超时，请重试");
                    return;
                } catch (Exception e) {
                    Log.e("UnlockHandler", "超时保护处理失败", e);
                    return;
                }
            }
            case 18: {
                // Runs at most once per shared handled flag: the first run sets it and posts UI
                // task 16 with the listener array; later runs, or a run after another path has
                // already set the flag, do nothing.
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.owner;
                boolean[] handled = (boolean[]) this.first;
                if (!handled[0]) {
                    handled[0] = true;
                    deviceConfigActivity.runOnUiThread(new UiTaskRunnable(deviceConfigActivity, 16, (BleDeviceListener[]) this.second));
                    return;
                }
                return;
            }
            case 19: {
                // Deletes the user's permission for lockMac on the server, then removes the device
                // locally; every outcome is posted back to the activity with runOnUiThread.
                String lockMac = (String) this.first;
                String userId = (String) this.second;
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.owner;
                try {
                    ApiClient apiClient = ApiClient.getInstance();
                    // Without an API client no request is sent, and the activity is told through a
                    // DeviceConfigAdjuster.
                    if (apiClient == null) {
                        deviceConfigActivity.runOnUiThread(new DeviceConfigAdjuster(deviceConfigActivity, 7));
                        return;
                    }
                    ApiResponse response = apiClient.delete("/api/lock-permissions/" + lockMac + "?userId=" + userId, true);
                    if (response.success && response.code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            // Local removal uses the activity's device address, not the lockMac
                            // argument; its boolean result is handed to the status task shown on
                            // the UI thread.
                            boolean removed = deviceConfigActivity.deviceRepository.removeDevice(deviceConfigActivity.device.getAddress(), null, true, "user");
                            deviceConfigActivity.runOnUiThread(new StatusUpdateTask(deviceConfigActivity, removed, 2));
                            return;
                        }
                    }
                    // A non-200 reply or success false shows the server message, or the default
                    // text when the body has none.
                    String message = "删除权限失败";
                    JSONObject json = response.toJsonObject();
                    if (json != null) {
                        message = json.optString("message", "删除权限失败");
                    }
                    deviceConfigActivity.runOnUiThread(new UiTaskRunnable(deviceConfigActivity, 18, message));
                    return;
                } catch (Exception e) {
                    Log.e("DeviceConfigActivity", "删除权限失败", e);
                    deviceConfigActivity.runOnUiThread(new DeviceConfigAdjuster(deviceConfigActivity, 8));
                    return;
                }
            }
            case 20: {
                // Remote password-change timeout: acts only if not yet handled and the activity is
                // neither finishing nor destroyed; setting the flag keeps a later reply from also
                // acting.
                DeviceConfigActivity deviceConfigActivity = (DeviceConfigActivity) this.owner;
                boolean[] handled = (boolean[]) this.first;
                if (!handled[0] && !deviceConfigActivity.isFinishing() && !deviceConfigActivity.isDestroyed()) {
                    handled[0] = true;
                    String[] requestIds = (String[]) this.second;
                    // The pending request's callback is removed from the MQTT manager by its id,
                    // so a reply arriving after the timeout no longer reaches it; a null or empty
                    // id skips this step.
                    if (requestIds[0] != null) {
                        MqttManager mqttManager = MqttManager.getInstance();
                        String requestId = requestIds[0];
                        if (requestId != null && !requestId.isEmpty()) {
                            mqttManager.passwordCallbacks.remove(requestId);
                        }
                    }
                    Toast.makeText(deviceConfigActivity, "远程修改密码超时，请重试", 1).show();
                    // Confirm is enabled again so the user can retry.
                    deviceConfigActivity.setConfirmEnabled(true);
                    return;
                }
                return;
            }
            case 21: {
                PasswordOperationCallback passwordOperationCallback = (PasswordOperationCallback) this.owner;
                // Password-change failure: nothing happens when the activity is finishing or
                // destroyed.
                DeviceConfigActivity activity = passwordOperationCallback.activity;
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    String error = (String) this.first;
                    if (error != null && error.toUpperCase().contains("ERROR")) {
                        activity.getString(2131755161);
                    }
                    Toast.makeText(activity, "修改密码失败，请稍后重试", 1).show();
                    // Disconnects BLE and detaches the write listener in second, ignoring any
                    // exception so the confirm button below is always enabled again.
                    try {
                        DeviceOperation deviceOperation = activity.bleController;
                        if (deviceOperation != null) {
                            deviceOperation.disconnect();
                        }
                        BleConnectionState bleConnectionState = activity.bleSession;
                        if (bleConnectionState != null) {
                            bleConnectionState.removeListener((PasswordWriteCallback) this.second);
                        }
                    } catch (Exception ignored) {
                    }
                    activity.setConfirmEnabled(true);
                    return;
                }
                return;
            }
            case 22: {
                // Fills up to six code boxes with one character each; with six boxes, the code
                // 12345678 fills 1 to 6 and ignores the rest, while 123 fills only the first
                // three. A shorter box array limits it further.
                ConnectRequest connectRequest = (ConnectRequest) this.owner;
                int index = 0;
                while (true) {
                    String code = (String) this.first;
                    if (index >= Math.min(code.length(), 6)) {
                        break;
                    }
                    EditText[] editTexts = (EditText[]) this.second;
                    if (index < editTexts.length) {
                        try {
                            editTexts[index].setText(String.valueOf(code.charAt(index)));
                            EditText editText = editTexts[index];
                            // Puts the cursor after the character just written; a failing box is
                            // skipped and the loop goes on with the next one.
                            editText.setSelection(editText.getText().length());
                        } catch (Exception ignored) {
                        }
                    }
                    index++;
                }
                ((DeviceConfigActivity) connectRequest.second).runOnUiThread(new DispatchRunnable(19, connectRequest));
                return;
            }
            case 23: {
                String reason = (String) this.second;
                // A lock was removed remotely: drop the matching device from the list, resync, and
                // show a throttled toast whose text depends on reason.
                MainActivity mainActivity = (MainActivity) ((BleBroadcastReceiver) this.owner).getTarget();
                String address = (String) this.first;
                if (address != null && !address.isEmpty() && mainActivity.devices != null) {
                    // Addresses are compared upper-cased, so aa:bb matches AA:BB; only the first
                    // match is removed, and the layout and UI refresh only when one was found.
                    String upperCase = address.toUpperCase();
                    ArrayList devices = mainActivity.devices;
                    Iterator it = devices.iterator();
                    while (it.hasNext()) {
                        BluetoothDevice device = (BluetoothDevice) it.next();
                        if (device != null && device.getAddress() != null && device.getAddress().toUpperCase().equals(upperCase)) {
                            it.remove();
                            mainActivity.updateLayoutManager();
                            mainActivity.refreshUi();
                            devices.size();
                            break;
                        }
                    }
                }
                DeviceListManager deviceListManager = mainActivity.deviceListManager;
                if (deviceListManager != null) {
                    // Syncing runs even when address is empty or no device matched.
                    deviceListManager.syncDevices(true);
                } else {
                    Log.e("MainActivity", "DeviceListManager未初始化，无法加载设备");
                }
                // Show at most one toast every two seconds
                long now = System.currentTimeMillis();
                // If the last toast was 1500 ms ago none is shown and the stored time stays
                // unchanged; at 2500 ms the toast is shown and the current time is stored.
                if (now - mainActivity.lastSyncTime > 2000L) {
                    mainActivity.lastSyncTime = now;
                    try {
                        // Only the exact reason permission_expired gives the expiry text; any
                        // other value, null included, gives the deleted text.
                        String message = "permission_expired".equals(reason) ? "门锁权限已到期" : "门锁已删除";
                        Toast.makeText(mainActivity, message, 0).show();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
            case 24: {
                // Writes the config bytes in first. On success a toast is shown and a
                // ScanActionTask is posted on the handler in second 1000 ms later; on failure a
                // toast is shown, the link disconnected, and configuring cleared so another
                // attempt can start.
                ScanActivity scanActivity = (ScanActivity) this.owner;
                if (scanActivity.bluetoothScanner.writeData((byte[]) this.first)) {
                    Toast.makeText(scanActivity, scanActivity.getString(2131755084), 0).show();
                    ((Handler) this.second).postDelayed(new ScanActionTask(scanActivity, 2), 1000L);
                    return;
                }
                Toast.makeText(scanActivity, scanActivity.getString(2131755376), 0).show();
                try {
                    scanActivity.scanController.disconnect();
                } catch (Exception ignored) {
                }
                scanActivity.configuring = false;
                return;
            }
            case 25: {
                AlertDialog alertDialog = (AlertDialog) this.second;
                BleConnectCallback bleConnectCallback = (BleConnectCallback) this.owner;
                // Connection timeout: the message depends on the last RSSI stored for this
                // address. With no reading, or a value of -80 or above, the default string is
                // used; -85 gives the weak-signal text and -95 the very-weak text.
                String address = ((BluetoothDevice) this.first).getAddress();
                ScanActivity scanActivity = bleConnectCallback.activity;
                Integer rssi = (Integer) scanActivity.rssiMap.get(address);
                String string = scanActivity.getString(2131755166);
                if (rssi != null && rssi.intValue() < -80) {
                    string = rssi.intValue() < -90 ? "连接超时，设备信号很弱，请靠近设备后重试" : "连接超时，设备信号较弱，请重试或靠近设备";
                }
                Toast.makeText(scanActivity, string, 1).show();
                try {
                    scanActivity.scanController.disconnect();
                } catch (Exception ignored) {
                }
                try {
                    // Index -1 is the dialog's positive button; enabling it again lets the user
                    // retry, and any exception here is ignored.
                    alertDialog.getButton(-1).setEnabled(true);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            default: {
                // Any type without its own case, such as 17 or a value above 25, lands here and is
                // handled as a failed server-side device add, with first holding the error text.
                ServerAddDeviceCallback serverAddDeviceCallback = (ServerAddDeviceCallback) this.owner;
                ScanActivity scanActivity = serverAddDeviceCallback.owner.activity;
                Toast.makeText(scanActivity, "添加设备失败: " + ((String) this.first), 0).show();
                try {
                    scanActivity.scanController.disconnect();
                } catch (Exception ignored) {
                }
                // Clears addingDevice so a new add can start, then enables the dialog's positive
                // button again only if the dialog is non-null and still showing.
                scanActivity.addingDevice = false;
                AlertDialog alertDialog = (AlertDialog) this.second;
                if (alertDialog != null && alertDialog.isShowing()) {
                    try {
                        alertDialog.getButton(-1).setEnabled(true);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
        }
    }
}
