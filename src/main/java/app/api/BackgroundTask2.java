/*
 * Carries out one follow-up step, chosen by taskType, on whichever thread runs it. The steps are
 * login, lock permission transfer and unlock requests over an ApiClient, gateway registration
 * after WiFi setup, share status updates, permission detail checks, cross-user rollback and a scan
 * validation error dialog. Each constructor fixes taskType and spreads its arguments over the
 * shared target, mac, text, extra and payload fields. run() casts those fields back to the types
 * its case expects, so the arguments must match the code. Network cases report to the callback
 * held in payload, and case 6 reaches the UI thread by posting a new type 5 instance.
 */
package app.api;

import app.lock.DeviceInfo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;
import app.activity.ActivityHolder;
import app.activity.ButtonClickListener;
import app.activity.CrossUserSyncManager;
import app.activity.DeviceTransferHandler;
import app.activity.SyncStatus;
import app.battery.BatteryInfoManager;
import app.crash.DialogConfig;
import app.crash.DiagnosticContext;
import app.lock.callback.ConnectDeviceTask;
import app.lock.callback.ScanStatusTask;
import app.login.LoginService;
import app.memory.AppPrefs;
import app.memory.PermissionResult;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.sync.GatewayWifiConfigHelper;
import session.SessionManager;

public final class BackgroundTask2 implements Runnable {
    /**
     * Chooses the branch in run(). The typed constructors set 3, 4, 5 and 8, so codes 0, 1, 2, 6
     * and 7 can only come through the six-argument constructor.
     */
    public final int taskType;
    public final Object target;
    /**
     * Despite its name, this holds whatever string each case reads first. That is the user ID for
     * login, the lock MAC for transfer, unlock and rollback, the gateway device ID in case 3 and
     * the new share status in case 4.
     */
    public final String mac;
    public final Object payload;
    public final Object text;
    public final Object extra;

    public BackgroundTask2(GatewayWifiConfigHelper target, String mac, Object payload, String text, String extra) {
        taskType = 3;
        this.target = target;
        this.mac = mac;
        this.payload = payload;
        this.text = text;
        this.extra = extra;
    }

    public BackgroundTask2(BatteryInfoManager target, DeviceInfo payload, String mac, String text, String extra) {
        taskType = 4;
        this.target = target;
        this.payload = payload;
        this.mac = mac;
        this.text = text;
        this.extra = extra;
    }

    public BackgroundTask2(ScanActivity target, String mac, BluetoothDevice extra, String text, Exception payload) {
        taskType = 8;
        this.target = target;
        this.mac = mac;
        this.extra = extra;
        this.text = text;
        this.payload = payload;
    }

    public BackgroundTask2(PermissionManagementActivity target, PermissionResult text, RemotePermission extra, String mac, StringBuilder payload) {
        taskType = 5;
        this.target = target;
        this.text = text;
        this.extra = extra;
        this.mac = mac;
        this.payload = payload;
    }

    /**
     * The fourth argument goes to extra and the fifth to payload. Callers for cases 0, 1 and 2
     * must therefore pass their response callback last, because run() reads it from payload.
     */
    public BackgroundTask2(Object obj, String str, String str2, Object obj2, Object obj3, int i) {
        this.taskType = i;
        this.target = obj;
        this.mac = str;
        this.text = str2;
        this.extra = obj2;
        this.payload = obj3;
    }

    @Override
    public final void run() {
        Object payloadObj = payload;
        Object obj = extra;
        String str = mac;
        // taskType selects which operation this runnable performs
        switch (taskType) {
            // Login: mac is the user ID, text the phone number and extra the verification code.
            // The target must be an ApiRequester, and payload is the DiagnosticContext that
            // receives the outcome.
            case 0:
                DiagnosticContext diagnosticContext = (DiagnosticContext) payloadObj;
                ApiClient apiClient = ((ApiRequester) target).client;
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("userId", str);
                    String phone = (String) text;
                    jSONObject.put("phone", phone);
                    String str2 = (String) obj;
                    // An empty code is left out of the body and only logged, so the request is
                    // still sent. A null extra would throw here and be reported through the
                    // generic network-failure handler below.
                    if (!str2.isEmpty()) {
                        jSONObject.put("verificationCode", str2);
                    } else {
                        Log.w("AuthApi", "登录请求验证码为空: phone=" + phone + ", verificationCode=" + str2);
                    }
                    jSONObject.toString();
                    ApiResponse response = apiClient.post("/api/auth/login", jSONObject, true);
                    JSONObject jsonObject = response.toJsonObject();
                    // Success needs all four checks: transport success, HTTP 200, a parsable body
                    // and a body success flag of true. When the body cannot be parsed, the fixed
                    // default message is reported instead of the server's.
                    if (!response.success || response.code != 200 || jsonObject == null || !jsonObject.optBoolean("success", false)) {
                        diagnosticContext.onFailure(jsonObject != null ? jsonObject.optString("message", "登录失败") : "登录失败");
                        return;
                    }
                    // A successful response with no data object is still treated as a failure,
                    // using the server's message if there is one.
                    JSONObject optJSONObject = jsonObject.optJSONObject("data");
                    if (optJSONObject == null) {
                        diagnosticContext.onFailure(jsonObject.optString("message", "登录失败"));
                        return;
                    }
                    String optString = optJSONObject.optString("token");
                    JSONObject optJSONObject2 = optJSONObject.optJSONObject("user");
                    // The token is set on the shared ApiClient first and then in the
                    // SessionManager singleton. A failure while saving it to the session is only
                    // logged and does not fail the login.
                    if (optString != null) {
                        apiClient.authToken = optString;
                        try {
                            SessionManager sessionManager = SessionManager.getInstance();
                            if (sessionManager != null) {
                                sessionManager.setAuthToken(optString);
                            }
                        } catch (Exception e) {
                            Log.w("ApiClient", "保存Token到UserManager失败", e);
                        }
                    }
                    // The client's userId is updated only when the response carries a user object;
                    // otherwise the earlier value stays.
                    if (optJSONObject2 != null) {
                        apiClient.userId = optJSONObject2.optString("userId");
                    }
                    // The token is copied into the data object as authToken, so the onSuccess2
                    // callback receives it together with the user fields.
                    if (optString != null) {
                        try {
                            optJSONObject.put("authToken", optString);
                        } catch (JSONException e2) {
                            Log.w("AuthApi", "添加authToken到返回数据失败", e2);
                        }
                    }
                    diagnosticContext.onSuccess2(optJSONObject);
                    return;
                } catch (JSONException e3) {
                    Log.e("AuthApi", "登录请求构建失败", e3);
                    diagnosticContext.onFailure("请求失败，请稍后重试");
                    return;
                } catch (Exception e4) {
                    Log.e("AuthApi", "登录异常", e4);
                    diagnosticContext.onFailure("网络连接失败，请稍后重试");
                    return;
                }
            // Lock permission transfer: mac is the lock MAC and text the target phone, and both go
            // in the body. Extra is the acting user ID appended to the query string, and payload
            // is the AppPrefs callback.
            case 1:
                AppPrefs appPrefs = (AppPrefs) payloadObj;
                String str3 = (String) text;
                String str4 = (String) obj;
                ApiRequester apiRequester2 = (ApiRequester) this.target;
                apiRequester2.getClass();
                try {
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("lockMac", str);
                    jSONObject2.put("targetPhone", str3);
                    jSONObject2.toString();
                    ApiResponse response2 = apiRequester2.client.post("/api/lock-permissions/transfer?userId=" + str4, jSONObject2, true);
                    int i2 = response2.code;
                    JSONObject jsonObject2 = response2.toJsonObject();
                    // On success, onSuccess receives the data object, which is null if the
                    // response has none.
                    if (response2.success && i2 == 200 && jsonObject2 != null && jsonObject2.optBoolean("success", false)) {
                        appPrefs.onSuccess(jsonObject2.optJSONObject("data"));
                        return;
                    }
                    // Failures log the message together with the status code before calling
                    // onError, so the HTTP code is visible even when the message is the default.
                    String optString2 = jsonObject2 != null ? jsonObject2.optString("message", "转让权限失败") : "转让权限失败";
                    Log.e("LockPermissionApi", "门锁权限转让失败: " + optString2 + " (状态码: " + response2.code + ")");
                    appPrefs.onError(optString2);
                    return;
                } catch (JSONException e5) {
                    Log.e("LockPermissionApi", "转让权限请求构建失败", e5);
                    appPrefs.onError("请求失败，请稍后重试");
                    return;
                } catch (Exception e6) {
                    Log.e("LockPermissionApi", "转让权限异常", e6);
                    appPrefs.onError("网络连接失败，请稍后重试");
                    return;
                }
            // Unlock: target is a LockApi whose client posts the lock MAC, the gateway ID from
            // text and the user ID from extra. The LoginService in payload gets onUnlockResponse
            // with the data object, or onUnlockFailed with a message.
            case 2:
                String str5 = (String) text;
                String str6 = (String) obj;
                LoginService loginService = (LoginService) payloadObj;
                LockApi lockApi = (LockApi) this.target;
                try {
                    JSONObject jSONObject3 = new JSONObject();
                    jSONObject3.put("lockMac", str);
                    jSONObject3.put("gatewayId", str5);
                    jSONObject3.put("userId", str6);
                    ApiResponse response3 = lockApi.client.post("/api/unlock", jSONObject3, true);
                    JSONObject jsonObject3 = response3.toJsonObject();
                    if (response3.success && response3.code == 200 && jsonObject3 != null && jsonObject3.optBoolean("success", false)) {
                        loginService.onUnlockResponse(jsonObject3.optJSONObject("data"));
                        return;
                    }
                    String optString3 = jsonObject3 != null ? jsonObject3.optString("message", "开锁失败") : "开锁失败";
                    Log.e("UnlockApi", optString3);
                    loginService.onUnlockFailed(optString3);
                    return;
                } catch (JSONException e7) {
                    Log.e("UnlockApi", "请求构建失败", e7);
                    loginService.onUnlockFailed("请求失败，请稍后重试");
                    return;
                } catch (Exception e8) {
                    Log.e("UnlockApi", "请求异常", e8);
                    loginService.onUnlockFailed("网络连接失败，请稍后重试");
                    return;
                }
            // Gateway registration after WiFi setup: payload is the server's reply, text the
            // current user ID, mac the gateway device ID and extra its display name.
            case 3:
                boolean z;
                String str7 = (String) obj;
                GatewayWifiConfigHelper gatewayWifiConfigHelper = (GatewayWifiConfigHelper) this.target;
                gatewayWifiConfigHelper.getClass();
                String str8 = null;
                int i3 = 0;
                try {
                    // Only a JSONObject payload whose owner_id equals the current user counts as
                    // ownership; a missing owner_id yields null. Any other payload type or a parse
                    // exception leaves i3 at 0, which takes the no-permission branch. For example,
                    // owner_id u1 with current user u1 sets i3 to 1, while owner_id u2 only logs
                    // the mismatch.
                    if (payloadObj instanceof JSONObject) {
                        str8 = ((JSONObject) payloadObj).optString("owner_id", null);
                        if (str8 == null || !str8.equals((String) text)) {
                            Log.w("GatewayWifiConfig", "用户未成为网关owner（owner_id=" + str8 + ", 当前用户=" + ((String) text) + "），不添加到本地列表: " + str);
                        } else {
                            i3 = 1;
                        }
                    }
                } catch (Exception e9) {
                    Log.e("GatewayWifiConfig", "解析网关owner信息失败", e9);
                }
                z = i3 != 0;
                GatewayWifiConfigActivity gatewayWifiConfigActivity = (GatewayWifiConfigActivity) gatewayWifiConfigHelper.activity;
                if (z) {
                    int i4 = GatewayWifiConfigActivity.INIT_FLAG;
                    gatewayWifiConfigActivity.getClass();
                    try {
                        RemoteControllerManager manager = RemoteControllerManager.getInstance();
                        manager.init(gatewayWifiConfigActivity);
                        // A gateway already registered under this device ID is not added again. A
                        // repeated setup therefore keeps the existing entry and also skips the
                        // deleted-list cleanup below.
                        if (manager.findControllerByDeviceId(str) == null) {
                            // The new entry starts offline, with an empty secret and the current
                            // time as its last update.
                            RemoteController remoteController = new RemoteController();
                            remoteController.deviceId = str;
                            remoteController.deviceName = str7;
                            remoteController.deviceSecret = "";
                            remoteController.isOnline = false;
                            remoteController.lastUpdateTime = System.currentTimeMillis();
                            manager.addController(remoteController);
                            try {
                                SharedPreferences sharedPreferences = gatewayWifiConfigActivity.getSharedPreferences("device_deleted_list", 0);
                                // The stored set is copied before editing, because a set returned
                                // by getStringSet must not be modified in place. The ID is then
                                // dropped from deleted_gateway_ids only if present, and any error
                                // in this step is swallowed.
                                HashSet hashSet = new HashSet(sharedPreferences.getStringSet("deleted_gateway_ids", new HashSet()));
                                if (hashSet.contains(str)) {
                                    hashSet.remove(str);
                                    sharedPreferences.edit().putStringSet("deleted_gateway_ids", hashSet).apply();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception e10) {
                        Log.e("GatewayWifiConfig", "添加网关到列表失败", e10);
                    }
                    // Both outcomes hide the progress bar (8 is View.GONE) and report that network
                    // setup itself succeeded; only the status text, toast message and toast length
                    // differ.
                    gatewayWifiConfigActivity.progressBar.setVisibility(8);
                    gatewayWifiConfigActivity.statusText.setText("配网成功！");
                    Toast.makeText(gatewayWifiConfigActivity, "配网成功，网关已添加", Toast.LENGTH_SHORT).show();
                } else {
                    gatewayWifiConfigActivity.progressBar.setVisibility(8);
                    gatewayWifiConfigActivity.statusText.setText("配网成功，但您没有该网关的管理员权限");
                    Toast.makeText(gatewayWifiConfigActivity, "配网成功，但您没有该网关的管理员权限，无法添加到网关管理页面", Toast.LENGTH_LONG).show();
                }
                // -1 is Activity.RESULT_OK and is returned in both branches before the screen
                // closes. These view calls need the UI thread.
                gatewayWifiConfigActivity.setResult(-1);
                gatewayWifiConfigActivity.finish();
                return;
            // Share status update: target is a BatteryInfoManager whose activity is a
            // LockPermissionCenterActivity. Here mac carries the new status, text the lock MAC and
            // payload the DeviceInfo to refresh.
            case 4:
                BatteryInfoManager batteryInfoManager = (BatteryInfoManager) this.target;
                batteryInfoManager.getClass();
                DeviceInfo lockItem = (DeviceInfo) payloadObj;
                // The new status is written into the item's token field before the list row is
                // updated with it.
                lockItem.token = str;
                int i6 = LockPermissionCenterActivity.INIT_FLAG;
                LockPermissionCenterActivity lockPermissionCenterActivity = (LockPermissionCenterActivity) batteryInfoManager.activity;
                ButtonClickListener activityHolder2 = lockPermissionCenterActivity.labelCache;
                String str9 = (String) text;
                // The status is cached through saveStatus(lock MAC, extra, status) only when
                // labelCache exists. The list update and the broadcast still happen without it.
                if (activityHolder2 != null) {
                    activityHolder2.saveStatus(str9, (String) obj, str);
                } else {
                    Log.w("LockPermissionCenter", "缓存管理器未初始化");
                }
                lockPermissionCenterActivity.updateLockItem(lockItem);
                try {
                    // The broadcast is limited to this app's own package and carries the lock MAC,
                    // the new status and a timestamp. A failure to send is logged and ignored.
                    Intent intent = new Intent("com.telrirel.bledemo.SHARE_STATUS_CHANGED");
                    intent.setPackage(lockPermissionCenterActivity.getPackageName());
                    intent.putExtra("lockMac", str9);
                    intent.putExtra("newStatus", str);
                    intent.putExtra("timestamp", System.currentTimeMillis());
                    lockPermissionCenterActivity.sendBroadcast(intent);
                    return;
                } catch (Exception e11) {
                    Log.e("LockPermissionCenter", "广播分享状态变更失败", e11);
                    return;
                }
            // Shows the permission detail with the result from case 6. It passes the message built
            // in the StringBuilder, the owner flag, and whether the permission belongs to the user
            // ID held in mac.
            case 5:
                int i7 = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) target;
                permissionManagementActivity.getClass();
                PermissionResult permissionResult = (PermissionResult) text;
                RemotePermission permission = (RemotePermission) obj;
                permissionManagementActivity.showPermissionDetail(permission, ((StringBuilder) payloadObj).toString(), permissionResult.isOwner, permission.userId.equals(str));
                // A non-null error in the check result does not stop the detail from being shown;
                // it is only logged.
                if (permissionResult.error != null) {
                    Log.w("PermissionManagement", "权限详情检查异常: " + permissionResult.message);
                    return;
                }
                return;
            // Ownership check: runs checkLockOwnership synchronously on the current thread,
            // passing mac, text and the activity's controllerId. It then posts the result to the
            // UI thread as a type 5 task, with text moved into mac.
            case 6:
                String str10 = (String) text;
                RemotePermission remotePermission = (RemotePermission) obj;
                StringBuilder sb = (StringBuilder) payloadObj;
                int i8 = PermissionManagementActivity.DEFAULT_MODE;
                PermissionManagementActivity permissionManagementActivity2 = (PermissionManagementActivity) this.target;
                permissionManagementActivity2.getClass();
                try {
                    PermissionResult checkResult = permissionManagementActivity2.permissionApi.checkLockOwnership(str, str10, permissionManagementActivity2.controllerId);
                    permissionManagementActivity2.runOnUiThread(new BackgroundTask2(permissionManagementActivity2, checkResult, remotePermission, str10, sb));
                    return;
                } catch (Exception e12) {
                    Log.e("PermissionManagement", "权限检查异常", e12);
                    permissionManagementActivity2.runOnUiThread(new BackgroundTask(permissionManagementActivity2, remotePermission, sb, str10, 10));
                    return;
                }
            // Cross-user rollback: mac is the lock MAC, text is passed to the transfer handler and
            // sent as fromUserId, and extra is sent as toUserId. Payload is the reason added to
            // the failure broadcast.
            case 7:
                String str12 = (String) text;
                String str13 = (String) obj;
                String str15 = (String) payloadObj;
                CrossUserSyncManager crossUserSyncManager = (CrossUserSyncManager) this.target;
                crossUserSyncManager.getClass();
                try {
                    // The key lockMac_sync marks the lock as ROLLBACK in stateCache while the
                    // rollback runs. The same key is removed from stateCache and syncTasks once a
                    // broadcast has been sent.
                    String str14 = str + "_sync";
                    ((ConcurrentHashMap) crossUserSyncManager.stateCache).put(str14, SyncStatus.ROLLBACK);
                    // An empty or null text skips the transfer handler entirely and counts as a
                    // failed rollback.
                    boolean rollbackPermissionTransfer = !TextUtils.isEmpty(str12) ? ((DeviceTransferHandler) crossUserSyncManager.transferHandler).rollbackPermissionTransfer(str, str12) : false;
                    Context context = crossUserSyncManager.context;
                    // On success, the lock's cached state is cleared through settings when it is
                    // present. A package-limited success broadcast then names both users.
                    if (rollbackPermissionTransfer) {
                        ButtonClickListener activityHolder22 = (ButtonClickListener) crossUserSyncManager.settings;
                        if (activityHolder22 != null) {
                            activityHolder22.clearLock(str);
                        }
                        Intent intent2 = new Intent("com.telrirel.bledemo.USER_STATE_ROLLBACK_SUCCESS");
                        intent2.setPackage(context.getPackageName());
                        intent2.putExtra("lockMac", str);
                        intent2.putExtra("fromUserId", str12);
                        intent2.putExtra("toUserId", str13);
                        intent2.putExtra("timestamp", System.currentTimeMillis());
                        context.sendBroadcast(intent2);
                    } else {
                        Log.w("CrossUserStateSync", "用户状态回滚失败: lockMac=" + str);
                        Intent intent3 = new Intent("com.telrirel.bledemo.USER_STATE_ROLLBACK_FAILED");
                        intent3.setPackage(context.getPackageName());
                        intent3.putExtra("lockMac", str);
                        intent3.putExtra("errorMessage", "回滚操作失败: " + str15);
                        intent3.putExtra("timestamp", System.currentTimeMillis());
                        context.sendBroadcast(intent3);
                    }
                    ((ConcurrentHashMap) crossUserSyncManager.stateCache).remove(str14);
                    ((ConcurrentHashMap) crossUserSyncManager.syncTasks).remove(str14);
                    return;
                } catch (Exception e13) {
                    LogUtil.logError(e13, "回滚用户状态异常: lockMac=", str, "CrossUserStateSync");
                    return;
                }
            // Scan validation error, reached by taskType 8 from the ScanActivity constructor or by
            // any code not listed above. Mac identifies the add-lock flow that is marked failed
            // and ended, text is the device address recorded for diagnostics, extra the
            // BluetoothDevice and payload the exception.
            default:
                int i9 = ScanActivity.INIT_FLAG;
                ScanActivity scanActivity = (ScanActivity) target;
                scanActivity.getClass();
                ActivityHolder.getInstance().markFailed(str, "验证结果处理异常");
                ActivityHolder.getInstance().endFlow(str, "添加门锁流程");
                // The dialog gets two actions: a ConnectDeviceTask built with the BluetoothDevice
                // from extra, and a ScanStatusTask built with the address in text.
                DialogConfig dialogConfig = ActivityHolder.buildDialogConfig("验证过程异常", "设备验证过程中遇到问题。\n\n可能的原因：\n• 网络连接不稳定\n• 服务器暂时繁忙\n• 设备响应异常\n\n建议稍后重试或联系技术支持。", new ConnectDeviceTask(scanActivity, (BluetoothDevice) obj, 1), new ScanStatusTask(scanActivity, (String) text, 4));
                scanActivity.dialogHelper.recordCheckTime("validation_exception");
                scanActivity.dialogHelper.putResult((String) text, "device_address");
                // getMessage can return null, in which case the shown error text reads null after
                // its prefix.
                scanActivity.dialogHelper.putResult(((Exception) payloadObj).getMessage(), "exception_message");
                scanActivity.permissionHelper.showError("验证过程异常: " + ((Exception) payloadObj).getMessage(), 0, dialogConfig);
                return;
        }
    }
}
