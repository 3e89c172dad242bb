/*
 * Runs one queued unit of work on whichever thread executes it: a backend HTTP call, a BLE
 * characteristic write, cleanup after a gateway delete, reconciliation of the device list, or a UI
 * update. run switches on taskType and casts the four untyped slots (receiver, first, second,
 * third) to the types that branch expects. A caller must therefore fill the slots in exactly the
 * order its branch reads them, or a ClassCastException follows. The network branches report
 * through the supplied callback and turn thrown exceptions into a generic network failure message
 * instead of letting them escape. Branches that touch Views, dialogs or Toasts belong on the main
 * thread, while the network branches block (the gateway delete can sleep about three seconds) and
 * belong on a worker.
 */
package app.api;

import app.lock.DeviceStore;
import app.lock.DialogDismissListener;
import app.lock.GatewayPrefixPredicate;
import app.lock.BleScanner;
import app.lock.SyncScanManager;
import app.lock.SyncStartManager;
import app.lock.sync.PermissionCallback;
import app.lock.sync.ResponseHandler;
import app.lock.callback.BleConnectCallback;
import app.lock.callback.DeviceManager;
import app.lock.callback.MainActivityAction;
import app.lock.callback.UiRefresher;
import app.lock.callback.UiTaskRunner;
import app.lock.callback.ScanStatusTask;
import app.lock.callback.ConnectDeviceTask;
import app.activity.ActivityHolder;
import app.ble.tasks.BleBroadcastReceiver;
import app.model.UnlockPermission;
import app.dispatch.AuthCallback;
import app.unlock.HybridUnlockManager;
import app.unlock.UnlockCallback;
import app.device2.SyncResultMaps;
import app.flags.InfrastructureManager;
import app.crash.DialogConfig;
import app.sync.ConnectRequest;
import app.sync.ConnectStateMachine;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.device3.EditTextHelper;
import ble.provisioning.BleProvisioner;
import app.util.LogUtil;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that performs one of several API, database or UI tasks, selected
 * by {@link #taskType}. The meaning of {@link #receiver}, {@link #first},
 * {@link #second} and {@link #third} depends on the task type.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run: values 0 to 16 each have their own case, and any other value
     * falls to the default password-box focus branch.
     */
    public final int taskType;
    /**
     * Object the branch acts on or through, such as the API wrapper that holds the HTTP client, an
     * Activity, or a dialog; each branch casts it differently.
     */
    public final Object receiver;
    /**
     * The same slot holds unrelated types across task types, so the slot a constructor fills must
     * match the slot its case reads.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /** Permission revoke task (type 5); label and detail are not used. */
    public BackgroundTask(ApiHolder api, Long permissionId, String label, String detail,
            PermissionCallback callback, String userId) {
        // Slots follow what case 5 reads: the id goes to first, the callback to second and the
        // user id to third.
        this.taskType = 5;
        this.receiver = api;
        this.first = permissionId;
        this.second = callback;
        this.third = userId;
    }

    /** Ownership transfer result task (type 11). */
    public BackgroundTask(SharedPermissionsManageActivity activity, Boolean ownerMode, String newUserId,
            String currentUserId) {
        // newUserId goes to third and currentUserId to second, the reverse of the parameter order,
        // because case 11 reads them from those slots.
        this.taskType = 11;
        this.receiver = activity;
        this.first = ownerMode;
        this.third = newUserId;
        this.second = currentUserId;
    }

    public BackgroundTask(Object receiver, Object first, Object second, Object third, int type) {
        // Stores each argument unchanged in the slot of the same name; the caller must supply the
        // types the chosen case casts to.
        this.taskType = type;
        this.receiver = receiver;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public BackgroundTask(Object receiver, String third, Object first, Object second, int type) {
        // Fills the same slots as the other general constructor. When the second argument is
        // statically a String, Java overload resolution picks this more specific constructor, so
        // that String lands in third.
        this.taskType = type;
        this.receiver = receiver;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    // ---- dispatch ----

    @Override
    public final void run() {
        // Each case unpacks its slots into locals, does its work and returns; nothing after the
        // switch runs.
        switch (taskType) {
            case 0:  {
                // Fetches the current user's profile; success goes to the callback in the store's
                // target field, while every failure goes to store.onError.
                DeviceStore store = (DeviceStore) this.first;
                PermissionManager manager = (PermissionManager) this.second;
                String requestKey = (String) this.third;
                ApiRequester requester = (ApiRequester) this.receiver;
                try {
                    // Only HTTP 200 with a successful response, whose JSON body has success true,
                    // counts as success; the data object is not passed on, and the callback is
                    // only told that the call succeeded.
                    ApiResponse response = requester.client.get("/api/auth/me", true);
                    boolean isSuccess = response.success;
                    int code = response.code;
                    if (isSuccess && code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            json.optJSONObject("data");
                            AuthCallback callback = (AuthCallback) store.target;
                            callback.onSuccess();
                        } else {
                            // A 200 with a missing or non-JSON body, or with success false,
                            // reports the server's message when present, else the default failure
                            // text.
                            String errorMsg = json != null ? json.optString("message", "获取用户信息失败") : "获取用户信息失败";
                            store.onError(errorMsg);
                        }
                    } else {
                        // Other responses put the status in the message; for example a 401 yields
                        // the default text followed by HTTP 401.
                        String errorMsg = "获取用户信息失败: HTTP " + code;
                        Log.e("AuthApi", errorMsg);
                        store.onError(errorMsg);
                    }
                } catch (Exception e) {
                    Log.e("AuthApi", "获取用户信息异常", e);
                    store.onError("网络连接失败，请稍后重试");
                } finally {
                    // Runs whether the call succeeds, fails or throws, so the request key is
                    // always released from the manager.
                    manager.removeRequest(requestKey);
                }
                return;
            }

            case 1:  {
                // Deletes a gateway on the server with retries; success passes the response data
                // object to onSuccess2, and failure passes a message to onCommand.
                String gatewayId = (String) this.third;
                String userId = (String) this.first;
                DeviceApi self = (DeviceApi) this.receiver;
                HybridUnlockManager callback = (HybridUnlockManager) this.second;
                // attempt counts from 0, so the body runs for attempts 0 to 3; errorMessage keeps
                // the last failure text for the final callback after the loop.
                int attempt = 0;
                String errorMessage = "删除网关失败";
                // up to four attempts; client errors below 500 end the retries at once
                while (attempt <= 3) {
                    try {
                        String endpoint = "/api/devices/" + gatewayId + "?userId=" + userId;
                        ApiResponse response = self.client.delete(endpoint, true);
                        boolean isSuccess = response.success;
                        int code = response.code;
                        // A 200 whose JSON has success false is not a success: it falls through
                        // and, because 200 is below 500, ends the loop as a business failure
                        // carrying the server's message.
                        if (isSuccess && code == 200) {
                            JSONObject json = response.toJsonObject();
                            if (json != null && json.optBoolean("success", false)) {
                                callback.onSuccess2(json.optJSONObject("data"));
                                return;
                            }
                        }
                        // Code 0 is treated as a network error. It and any status of 500 or more
                        // are retried, while 1 to 499 end the loop at once.
                        boolean networkError = code == 0;
                        JSONObject json = response.toJsonObject();
                        // Message precedence is the server's JSON message, then the network text
                        // for code 0, then the default delete text.
                        if (json != null) {
                            errorMessage = json.optString("message", "删除网关失败");
                        } else if (networkError) {
                            errorMessage = "网络连接失败，请检查网络后重试";
                        } else {
                            errorMessage = "删除网关失败";
                        }
                        if (!networkError && code < 500) {
                            Log.e("DeviceApi", "删除网关业务失败: " + errorMessage + " (code=" + code + ")");
                            callback.onCommand(errorMessage);
                            return;
                        }
                        Log.w("DeviceApi", "删除网关失败 (attempt " + attempt + "), code=" + code + ": " + errorMessage);
                        // Sleeps one second between tries but not after the fourth, so a run of
                        // retryable failures waits about three seconds in total before it is
                        // reported.
                        if (attempt < 3) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and leaves the loop, so the final
                                // failure callback still fires with the last message instead of
                                // retrying.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions from the request or from JSON parsing are retried on the same
                        // schedule as server errors, and the message becomes the network text.
                        Log.e("DeviceApi", "删除网关异常 (attempt " + attempt + ")", e);
                        errorMessage = "网络连接失败，请稍后重试";
                        if (attempt < 3) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e2) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                    attempt++;
                }
                // Reached after four retryable failures or an interrupted wait; reports the last
                // collected message once.
                Log.e("DeviceApi", "删除网关最终失败: " + errorMessage);
                callback.onCommand(errorMessage);
                return;
            }

            case 2:  {
                String lockMac = (String) this.third;
                String userId = (String) this.first;
                HybridUnlockManager callback = (HybridUnlockManager) this.second;
                LockApi self = (LockApi) this.receiver;
                // Deletes a lock in a single attempt with no retry. The request has its own try,
                // so a thrown call reports the network text and returns before response is read;
                // past that point response and code are definitely assigned.
                ApiResponse response;
                int code;
                try {
                    String endpoint = "/api/locks/" + lockMac + "?userId=" + userId;
                    response = self.client.delete(endpoint, true);
                    code = response.code;
                } catch (Exception e) {
                    Log.e("LockApi", LogUtil.concat("删除门锁请求异常: lockMac=", lockMac, ", userId=", userId), e);
                    callback.onCommand("网络连接失败，请稍后重试");
                    return;
                }
                boolean isSuccess = response.success;
                try {
                    // Success needs both HTTP 200 and a JSON success flag of true; onSuccess2 then
                    // receives null rather than the response data.
                    if (isSuccess && code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            callback.onSuccess2(null);
                            return;
                        }
                        Log.w("LockApi", "删除门锁响应格式错误: lockMac=" + lockMac + ", json=" + (json != null ? json.toString() : "null"));
                    } else {
                        Log.w("LockApi", "删除门锁请求失败: lockMac=" + lockMac + ", code=" + code + ", isSuccess=" + isSuccess);
                    }
                    // Any other outcome reports the server's message if the body parses as JSON,
                    // else the default lock-delete failure text.
                    String errorMessage = "删除门锁失败";
                    JSONObject errJson = response.toJsonObject();
                    if (errJson != null) {
                        errorMessage = errJson.optString("message", "删除门锁失败");
                        Log.e("LockApi", "删除门锁失败详情: lockMac=" + lockMac + ", error=" + errorMessage + ", code=" + code);
                    } else {
                        Log.e("LockApi", "删除门锁失败: lockMac=" + lockMac + ", 响应不是JSON格式, code=" + code);
                    }
                    callback.onCommand(errorMessage);
                } catch (Exception e) {
                    // A throw while parsing or calling back is reported with the network failure
                    // text.
                    Log.e("LockApi", LogUtil.concat("删除门锁请求异常: lockMac=", lockMac, ", userId=", userId), e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                return;
            }

            case 3:  {
                String lockMac = (String) this.third;
                String userId = (String) this.first;
                RequestCallback callback = (RequestCallback) this.second;
                ApiRequester requester = (ApiRequester) this.receiver;
                try {
                    // Builds a fresh LockApi on the requester's client and passes a
                    // ResponseHandler of type 3 that wraps the caller's callback. The result
                    // reaches the caller through that wrapper; this branch only reports exceptions
                    // thrown while starting the request.
                    LockApi api = new LockApi(requester.client);
                    ResponseHandler callbackWrapper = new ResponseHandler(3, callback);
                    api.getLockDetail(lockMac, userId, callbackWrapper);
                } catch (Exception e) {
                    Log.e("LockPermissionApi", "获取门锁权限列表异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                return;
            }

            case 4:  {
                String lockMac = (String) this.third;
                String userId = (String) this.first;
                app.activity.PermissionCallback callback = (app.activity.PermissionCallback) this.second;
                ApiRequester requester = (ApiRequester) this.receiver;
                try {
                    // Sends the same lock-detail request as type 3, but routes the result through
                    // an ActivityHolder built from the requester, callback, user id and the value
                    // 2; only a synchronous throw is reported from here.
                    LockApi api = new LockApi(requester.client);
                    ActivityHolder callbackWrapper = new ActivityHolder(requester, callback, userId, 2);
                    api.getLockDetail(lockMac, userId, callbackWrapper);
                } catch (Exception e) {
                    Log.e("LockPermissionApi", "删除权限异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                return;
            }

            case 5:  {
                PermissionCallback callback = (PermissionCallback) this.second;
                ApiHolder self = (ApiHolder) this.receiver;
                Long permissionId = (Long) this.first;
                String userId = (String) this.third;
                try {
                    // The body carries only the permission id. The user id goes in the query
                    // string, URL-encoded as UTF-8, and a null id is sent as an empty value.
                    JSONObject body = new JSONObject();
                    body.put("permissionId", permissionId);
                    String endpoint = "/api/permissions/revoke?userId=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8");
                    ApiResponse response = self.client.post(endpoint, body, true);
                    // Success needs HTTP 200 plus a JSON success flag; otherwise onFailure
                    // receives the server's message or the default revoke failure text.
                    if (response.success && response.code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            callback.onSuccess(null);
                            return;
                        }
                    }
                    JSONObject json2 = response.toJsonObject();
                    String errorMsg = json2 != null ? json2.optString("message", "撤销权限失败") : "撤销权限失败";
                    callback.onFailure(errorMsg);
                } catch (JSONException e) {
                    // A JSONException is reported with the request-failed text rather than the
                    // network text.
                    Log.e("PermissionApi", "撤销权限请求构建失败", e);
                    callback.onFailure("请求失败，请稍后重试");
                } catch (Exception e) {
                    // Any other failure, including the UTF-8 encoding step, is reported as a
                    // network failure.
                    Log.e("PermissionApi", "撤销权限异常", e);
                    callback.onFailure("网络连接失败，请稍后重试");
                }
                return;
            }

            case 6:  {
                // Verifies an SMS code; success calls onComplete and failure passes a message to
                // onCommand.
                String phoneNumber = (String) this.third;
                String code = (String) this.first;
                MessageCallback callback = (MessageCallback) this.second;
                DeviceApi self = (DeviceApi) this.receiver;
                try {
                    JSONObject body = new JSONObject();
                    body.put("phoneNumber", phoneNumber);
                    body.put("code", code);
                    // Phone number and code are sent as a JSON string, and the raw reply string is
                    // parsed here, so a non-JSON reply throws and takes the exception path.
                    String rawResponse = self.client.postForString("/api/sms/verify", body.toString(), true);
                    JSONObject json = new JSONObject(rawResponse);
                    // A missing success field counts as failure, and a missing message reaches
                    // onCommand as an empty string.
                    boolean success = json.optBoolean("success", false);
                    String message = json.optString("message", "");
                    if (success) {
                        callback.onComplete();
                    } else {
                        Log.e("SmsApi", "验证码验证失败: " + message);
                        callback.onCommand(message);
                    }
                } catch (Exception e) {
                    // The helper logs the exception and returns a builder that already holds the
                    // failure prefix; the exception message is appended after it for the user.
                    StringBuilder msg = EditTextHelper.logErrorAndCreateBuilder(e, "SmsApi", "验证验证码异常", "验证失败: ");
                    msg.append(e.getMessage());
                    callback.onCommand(msg.toString());
                }
                return;
            }

            case 7:  {
                // callback and self are both ResponseHandler instances: self supplies the
                // ApiClient through its target field, and callback receives the result.
                ResponseHandler callback = (ResponseHandler) this.second;
                ResponseHandler self = (ResponseHandler) this.receiver;
                String lockMac = (String) this.third;
                // A null lock MAC or user id is sent as an empty query value rather than the text
                // null.
                String safeLockMac = lockMac == null ? "" : lockMac;
                String encodedLockMac;
                try {
                    // Encoding runs in its own try, so a failure here reports and returns before
                    // the endpoint is built.
                    encodedLockMac = URLEncoder.encode(safeLockMac, "UTF-8");
                } catch (Exception e) {
                    Log.e("UnlockLogApi", "请求异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                    return;
                }
                String userId = (String) this.first;
                String safeUserId = userId != null ? userId : "";
                try {
                    String endpoint = "/api/unlock-logs?lockMac=" + encodedLockMac + "&userId=" + URLEncoder.encode(safeUserId, "UTF-8");
                    ApiResponse response = ((ApiClient) self.target).get(endpoint, true);
                    // On success the data array goes straight to onSuccess2. optJSONArray yields
                    // null when the field is absent or is not an array, so the callback may
                    // receive null.
                    if (response.success && response.code == 200) {
                        JSONObject json = response.toJsonObject();
                        if (json != null && json.optBoolean("success", false)) {
                            JSONArray data = json.optJSONArray("data");
                            if (data != null) {
                                data.length();
                            }
                            callback.onSuccess2(data);
                            return;
                        }
                    }
                    String errorMessage = "获取开锁记录失败";
                    JSONObject json = response.toJsonObject();
                    if (json != null) {
                        errorMessage = json.optString("message", "获取开锁记录失败");
                    }
                    Log.e("UnlockLogApi", errorMessage);
                    callback.onCommand(errorMessage);
                } catch (Exception e) {
                    Log.e("UnlockLogApi", "请求异常", e);
                    callback.onCommand("网络连接失败，请稍后重试");
                }
                return;
            }

            case 8:  {
                BluetoothGatt gatt = (BluetoothGatt) this.first;
                BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic) this.second;
                byte[] data = (byte[]) this.third;
                BleProvisioner self = (BleProvisioner) this.receiver;
                // Performs the write on whatever thread runs this task; BleProvisioner does the
                // write and handles its result.
                self.writeCharacteristic(gatt, chr, data);
                return;
            }

            case 9:  {
                // Local and UI cleanup for a deleted gateway; see deleteGateway.
                deleteGateway();
                return;
            }

            case 10: {
                PermissionManagementActivity self = (PermissionManagementActivity) this.receiver;
                StringBuilder dialogView = (StringBuilder) this.second;
                // The title is read from the builder when the task runs, so text added after the
                // task was posted is included.
                String dialogTitle = dialogView.toString();
                RemotePermission permission = (RemotePermission) this.first;
                RemoteControllerManager manager = RemoteControllerManager.getInstance();
                long controllerId = self.controllerId;
                String userId = (String) this.third;
                // Looks up the current user's permission on this controller. Granting is offered
                // only when that permission exists and is an owner permission.
                RemotePermission directPerm = manager.getOrGrantOwner(controllerId, userId);
                boolean canGrantPermission = directPerm != null && directPerm.isOwner();
                // Marks whether the permission shown belongs to the current user;
                // permission.userId must be non-null here.
                boolean isOwnerPermission = permission.userId.equals(userId);
                self.showPermissionDetail(permission, dialogTitle, canGrantPermission, isOwnerPermission);
                return;
            }

            case 11: {
                SharedPermissionsManageActivity self = (SharedPermissionsManageActivity) this.receiver;
                // Applies the owner mode before the toast. newUserId must be non-null, because
                // equals is called on it.
                self.setOwnerMode((Boolean) this.first);
                String newUserId = (String) this.third;
                String currentUserId = (String) this.second;
                // A transfer that lands on the current user confirms they are now the
                // administrator; any other target confirms the hand-over.
                if (newUserId.equals(currentUserId)) {
                    Toast.makeText(self, "权限转让成功，您现在是此门锁的管理员", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(self, "您已将管理权限转让给其他用户", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            case 12: {
                // Ends a sync scan when its time runs out: it cancels pending runnables, stops
                // scanning, hands over the locks found and resets the state.
                SyncScanManager self = (SyncScanManager) this.receiver;
                Object syncLock = this.first;
                HashMap currentCallbacks = (HashMap) this.second;
                ArrayList newLocks = (ArrayList) this.third;
                try {
                    // Removes and clears the pending runnables under the shared lock, so other
                    // code that holds the same lock never sees a half-cleared map and none of them
                    // fires after the wrap-up.
                    synchronized (syncLock) {
                        for (Runnable callback : (Collection<Runnable>) currentCallbacks.values()) {
                            self.handler.removeCallbacks(callback);
                        }
                        currentCallbacks.clear();
                    }
                    BleScanner bleScanner = self.scanState;
                    // Stops the BLE scan only if one is running; a failure to stop is logged and
                    // the wrap-up goes on.
                    if (bleScanner != null && bleScanner.scanning) {
                        try {
                            bleScanner.stopScan();
                        } catch (Exception e1) {
                            Log.e("SyncScanManager", "停止扫描失败", e1);
                        }
                    }
                    InfrastructureManager infraManager = self.syncClient;
                    if (infraManager != null) {
                        // Passes the collected locks to the infrastructure manager, then tells the
                        // scan binding's activity that the sync finished.
                        infraManager.processLocks(newLocks);
                    }
                    UiRefresher callback2 = self.scanBinding;
                    if (callback2 != null) {
                        callback2.activity.onSyncFinished();
                    }
                    // The scanning flag is cleared before the state machine update, and the outer
                    // catch clears it too, so a failure partway still leaves the manager marked as
                    // not scanning.
                    self.scanning = false;
                    ConnectStateMachine stateMachine = self.stateMachine;
                    if (stateMachine != null) {
                        try {
                            // A state machine error is only logged as a warning; the sync result
                            // already delivered stands.
                            stateMachine.updateState();
                        } catch (Exception e2) {
                            Log.w("SyncScanManager", "更新状态机状态失败（不影响同步）", e2);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SyncScanManager", "同步超时处理失败", e);
                    self.scanning = false;
                }
                return;
            }

            case 13: {
                BluetoothDevice candidate = (BluetoothDevice) this.first;
                UnlockCallback callback = (UnlockCallback) this.second;
                UnlockPermission operation = (UnlockPermission) this.third;
                HybridUnlockManager self = (HybridUnlockManager) this.receiver;
                // Delegates the authenticated BLE unlock with the candidate, callback and
                // permission as given.
                self.unlockViaBleWithAuth(candidate, callback, operation);
                return;
            }

            case 14: {
                syncDevices();
                return;
            }

            case 15: {
                // Handles a device validation timeout on the scan screen.
                ScanActivity self = (ScanActivity) this.receiver;
                String owner = (String) this.third;
                // Marks this owner's add-lock flow as failed and ends it before the dialog is
                // shown.
                ActivityHolder.getInstance().markFailed(owner, "并行验证异常");
                ActivityHolder.getInstance().endFlow(owner, "添加门锁流程");
                String deviceAddress = (String) this.second;
                // The dialog config pairs the timeout text with a ConnectDeviceTask for the
                // platform BluetoothDevice in first and a ScanStatusTask for the address in
                // second.
                DialogConfig config = ActivityHolder.buildDialogConfig(
                        "验证超时",
                        "设备验证超时，可能的原因：\n\n• 网络连接不稳定或较慢\n• 服务器响应延迟\n• 设备距离过远或信号干扰\n\n请检查网络连接并重试。",
                        new ConnectDeviceTask(self, (android.bluetooth.BluetoothDevice) this.first, 2),
                        new ScanStatusTask(self, deviceAddress, 5)
                );
                // Records the timeout check and the device address with the dialog helper, then
                // shows the error with status 408 and the built config.
                self.dialogHelper.recordCheckTime("validation_timeout");
                self.dialogHelper.putResult(deviceAddress, "device_address");
                self.permissionHelper.showError("设备验证超时", 408, config);
                return;
            }

            case 16: {
                // Reports a failed connection attempt; see showAttemptError.
                showAttemptError();
                return;
            }

            // default: password dialog — switch to next input box
            default: {
                // first is a one-element flag array read when the task runs, so setting element 0
                // to true after the task is posted cancels the jump.
                boolean[] straightNum2Info = (boolean[]) this.first;
                EditText pwd1 = (EditText) this.second;
                EditText nextInput = (EditText) this.third;
                AlertDialog dialog = (AlertDialog) this.receiver;
                try {
                    // Jumps only while the dialog is still on screen; a dismissed or null dialog,
                    // or a set flag, leaves focus unchanged.
                    if (dialog != null
                            && dialog.isShowing()
                            && !straightNum2Info[0]) {
                        // Puts the caret at the end of the current box, then moves focus to the
                        // next box and places its caret after any text already there.
                        int pos1 = pwd1.getText().length();
                        pwd1.setSelection(pos1);
                        nextInput.requestFocus();
                        if (nextInput.getText().length() > 0) {
                            nextInput.setSelection(nextInput.getText().length());
                        }
                    }
                } catch (Exception e) {
                    // Focus errors are logged and ignored, so the dialog stays usable.
                    Log.e("ScanActivity", "跳转下一个格子异常", e);
                }
                return;
            }
        }
    }

    // ---- extracted private methods ----

    private void deleteGateway() {
        // Confirms the delete to the user, cascades unbinds for the locks tied to the gateway,
        // removes matching controllers, records the id as deleted and updates the activity's list
        // and caches. Each stage has its own try, so a failure in one still lets the later ones
        // run.
        String gatewayId = (String) this.third;
        String userId = (String) this.first;
        String unbindExtra = (String) this.second;
        // The activity is taken from the unlockingDevices field of the HybridUnlockManager
        // receiver.
        LockGatewayAssociationActivity self =
                (LockGatewayAssociationActivity) ((HybridUnlockManager) this.receiver).unlockingDevices;
        try {
            // If the activity is no longer active, or both toast attempts throw, the method
            // returns here and none of the cleanup stages below run.
            if (!self.isScreenActive()) {
                Log.w("LockGatewayAssoc", "Activity已销毁，跳过UI更新");
                return;
            }
            Toast.makeText(self, "删除网关成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("LockGatewayAssoc", "删除网关后更新UI异常", e);
            try {
                Toast.makeText(self, "删除网关成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
            }
            return;
        }

        // ---- delete gateway–lock binding relationships (cascade) ----
        try {
            // Derives a mapping id from the first two underscore-separated parts of ids that have
            // the recognized prefix and are not pending. For example, an id P_A_B, with P the
            // prefix, maps to P_A, while a pending id or one with another prefix yields null. The
            // same derivation is repeated before each later stage.
            String mappingGatewayId = null;
            if (gatewayId.startsWith("YiLa_")) {
                if (!gatewayId.startsWith("YiLa_PENDING_")) {
                    String[] gidParts = gatewayId.split("_");
                    if (gidParts.length >= 2) {
                        mappingGatewayId = gidParts[0] + "_" + gidParts[1];
                    }
                }
            }
            // Collects the lock MACs bound to the exact id and to the mapping id, skipping
            // duplicates, so each lock is unbound only once.
            ArrayList<String> allMappedDeviceIds = self.deviceStore.getLockMacsForGateway(gatewayId);
            if (mappingGatewayId != null) {
                ArrayList<String> mappingMacs = self.deviceStore.getLockMacsForGateway(mappingGatewayId);
                for (String mapDevId : mappingMacs) {
                    if (allMappedDeviceIds.contains(mapDevId)) continue;
                    allMappedDeviceIds.add(mapDevId);
                }
            }
            if (!allMappedDeviceIds.isEmpty()) {
                allMappedDeviceIds.size();
                if (self.gatewayBinder != null) {
                    for (String deviceId : allMappedDeviceIds) {
                        try {
                            // type 3: unbind
                            ConnectRequest unbindRequest = new ConnectRequest(deviceId, userId, 3, false);
                            GatewayBindingTask task = new GatewayBindingTask(self.gatewayBinder, deviceId, userId, unbindExtra, unbindRequest, 0);
                            new Thread(task).start();
                        } catch (Exception e) {
                            Log.w("LockGatewayAssoc", "解绑门锁异常(继续清除本地绑定): lockMac=" + deviceId, e);
                        }
                    }
                }
                // Bindings are cleared for the exact id and, when it differs, for the mapping id,
                // even when gatewayBinder is null and no unbind was sent; this happens only if at
                // least one lock was found.
                self.deviceStore.clearBindingsForGateway(gatewayId);
                if (mappingGatewayId != null && !mappingGatewayId.equals(gatewayId)) {
                    self.deviceStore.clearBindingsForGateway(mappingGatewayId);
                }
            }
        } catch (Exception e) {
            Log.e("LockGatewayAssoc", "清除网关绑定关系失败", e);
        }

        // ---- delete gateway from local database ----
        try {
            if (self.remoteControllerManager != null) {
                String mappingGatewayId = null;
                if (gatewayId.startsWith("YiLa_")) {
                    if (!gatewayId.startsWith("YiLa_PENDING_")) {
                        String[] gidParts = gatewayId.split("_");
                        if (gidParts.length >= 2) {
                            mappingGatewayId = gidParts[0] + "_" + gidParts[1];
                        }
                    }
                }
                // Deletes the controller stored under the exact id, then any other controller
                // whose derived mapping id matches, so sibling entries of the same gateway go too.
                // The loop skips the exact-id entry because it was handled above.
                RemoteController controller = self.remoteControllerManager.findControllerByDeviceId(gatewayId);
                if (controller != null) {
                    boolean deleted = self.remoteControllerManager.deleteController(controller.controllerId);
                    if (!deleted) {
                        Log.w("LockGatewayAssoc", "从本地数据库删除网关失败: " + gatewayId);
                    }
                }
                if (mappingGatewayId != null) {
                    ArrayList<RemoteController> allControllers = self.remoteControllerManager.getAllControllers();
                    for (RemoteController ctrl : allControllers) {
                        // Controllers with no device id, a different prefix or a pending id are
                        // left alone.
                        if (ctrl == null || TextUtils.isEmpty(ctrl.deviceId)) continue;
                        String ctrlId = ctrl.deviceId;
                        if (!ctrlId.startsWith("YiLa_") || ctrlId.startsWith("YiLa_PENDING_")) continue;
                        String[] ctrlParts = ctrlId.split("_");
                        if (ctrlParts.length >= 2) {
                            String ctrlMappingId = ctrlParts[0] + "_" + ctrlParts[1];
                            if (mappingGatewayId.equals(ctrlMappingId)) {
                                if (!gatewayId.equals(ctrlId)) {
                                    self.remoteControllerManager.deleteController(ctrl.controllerId);
                                }
                            }
                        }
                    }
                }

                // ---- persist deleted gateway IDs ----
                try {
                    // Stores the deleted ids upper-cased in a string set. The returned set is
                    // copied before adding, because a set read from SharedPreferences must not be
                    // changed in place. This stage runs only when the controller manager exists.
                    android.content.SharedPreferences sharedPref =
                            self.getSharedPreferences("device_deleted_list", LockGatewayAssociationActivity.MODE_PRIVATE);
                    java.util.Set<String> deletedIds =
                            sharedPref.getStringSet("deleted_gateway_ids", new java.util.HashSet<String>());
                    java.util.HashSet<String> newSet = new java.util.HashSet<String>(deletedIds);
                    newSet.add(gatewayId.toUpperCase());
                    if (mappingGatewayId != null) {
                        newSet.add(mappingGatewayId.toUpperCase());
                    }
                    sharedPref.edit().putStringSet("deleted_gateway_ids", newSet).apply();
                    gatewayId.toUpperCase();
                    if (mappingGatewayId != null) mappingGatewayId.toUpperCase();
                } catch (Exception e) {
                    Log.e("LockGatewayAssoc", "记录已删除网关失败", e);
                }
            } else {
                Log.w("LockGatewayAssoc", "RemoteControllerManager未初始化");
            }
        } catch (Exception e) {
            Log.e("LockGatewayAssoc", "从本地数据库删除网关异常: " + gatewayId, e);
        }

        // ---- remove from local list ----
        try {
            if (self.gatewayList != null) {
                self.gatewayList.size();
                String mappingGatewayId = null;
                if (gatewayId.startsWith("YiLa_")) {
                    if (!gatewayId.startsWith("YiLa_PENDING_")) {
                        String[] parts = gatewayId.split("_");
                        if (parts.length >= 2) {
                            mappingGatewayId = parts[0] + "_" + parts[1];
                        }
                    }
                }
                // Removes the list entries that the GatewayPrefixPredicate matches for the id and
                // its mapping id.
                self.gatewayList.removeIf(new GatewayPrefixPredicate(gatewayId, mappingGatewayId));
                self.gatewayList.size();
            }

            // If the deleted gateway is the one bound to this activity's lock, the binding is
            // dropped both in memory and in the store.
            if (gatewayId.equals(self.boundGatewayId)) {
                self.boundGatewayId = null;
                if (self.deviceStore != null) {
                    self.deviceStore.clearBinding(self.lockMac);
                }
            }

            // ---- remove cached entries for the gateway ----
            String mappingGatewayId = null;
            if (gatewayId.startsWith("YiLa_")) {
                if (!gatewayId.startsWith("YiLa_PENDING_")) {
                    String[] parts = gatewayId.split("_");
                    if (parts.length >= 2) {
                        mappingGatewayId = parts[0] + "_" + parts[1];
                    }
                }
            }

            // Cache removal uses the upper-cased id and the upper-cased mapping id as keys.
            String upperGatewayId = gatewayId.toUpperCase();
            if (self.ownerPermissions != null) {
                self.ownerPermissions.remove(upperGatewayId);
                if (mappingGatewayId != null) {
                    String upperMapping = mappingGatewayId.toUpperCase();
                    self.ownerPermissions.remove(upperMapping);
                }
            }

            if (self.ownerPermissions != null) {
                self.ownerPermissions.remove(upperGatewayId);
                if (mappingGatewayId != null) {
                    String upperMapping = mappingGatewayId.toUpperCase();
                    self.ownerPermissions.remove(upperMapping);
                }
            }

            // The adapter receives the current bound gateway id, which is null if it was cleared
            // just above, and then the permissions UI is refreshed.
            if (self.gatewayAdapter != null) {
                self.gatewayAdapter.setOwnerId(self.boundGatewayId);
                self.updatePermissionsOnUi(null);
                if (self.gatewayList != null) {
                    self.gatewayList.size();
                }
            } else {
                Log.w("LockGatewayAssoc", "gatewayAdapter为null，无法更新UI");
            }
        } catch (Exception e) {
            // A failure in the list or cache stage is logged, and the success toast is still
            // attempted.
            Log.e("LockGatewayAssoc", "删除网关后更新UI异常", e);
            try {
                Toast.makeText(self, "删除网关成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
            }
        }
    }

    private void syncDevices() {
        // Brings MainActivity's device list in line with the device database after an add or a
        // rename, then starts a sync and schedules follow-up UI tasks. third holds an added
        // address, first an updated address and second its new name; any of them may be empty.
        BleBroadcastReceiver receiver = (BleBroadcastReceiver) this.receiver;
        String addedAddress = (String) this.third;
        String updatedAddress = (String) this.first;
        String updatedDeviceName = (String) this.second;
        MainActivity mainActivity = (MainActivity) receiver.target;

        // An added address is compared case-insensitively with the list and, if absent, is loaded
        // from the database by its upper-cased form and appended.
        if (!TextUtils.isEmpty(addedAddress) && mainActivity.deviceManager != null) {
            String normalizedAddress = addedAddress.toUpperCase();
            boolean existsInList = false;
            for (BluetoothDevice d : mainActivity.devices) {
                if (d != null
                        && d.getAddress() != null
                        && d.getAddress().toUpperCase().equals(normalizedAddress)) {
                    existsInList = true;
                    break;
                }
            }
            if (!existsInList) {
                BluetoothDevice newDevice = mainActivity.deviceManager.getDevice(normalizedAddress);
                if (newDevice != null) {
                    mainActivity.devices.add(newDevice);
                    if (newDevice.getName() != null) {
                        newDevice.getName();
                    }
                    newDevice.isShared();
                    newDevice.getOwnerId();
                    newDevice.getGatewayId();
                    mainActivity.devices.size();
                    mainActivity.updateLayoutManager();
                    mainActivity.deviceAdapter.refreshList();
                    mainActivity.devices.size();
                } else {
                    // A device not yet in the database is not added here; it waits for a later
                    // full refresh.
                    Log.w("MainActivity",
                            "【添加设备】数据库中没有找到设备，等待完整刷新: "
                                    + normalizedAddress);
                    String diagnosis = "新设备未在数据库中找到";
                    String reason = "设备尚未保存到数据库或已被删除";
                    String action = "等待完整刷新";
                    Log.w("MainActivity",
                            "【设备更新诊断】"
                                    + diagnosis
                                    + ": lockMac="
                                    + normalizedAddress
                                    + ", 可能原因="
                                    + reason
                                    + ", 处理策略="
                                    + action);
                }
            } else {
                mainActivity.devices.size();
            }
        }

        // Renames the first entry whose upper-cased address equals updatedAddress. updatedAddress
        // itself is not upper-cased, so it matches only if it is passed in upper case.
        if (!TextUtils.isEmpty(updatedAddress)
                && !TextUtils.isEmpty(updatedDeviceName)) {
            for (BluetoothDevice b : mainActivity.devices) {
                if (b != null
                        && b.getAddress() != null
                        && b.getAddress().toUpperCase().equals(updatedAddress)) {
                    b.getName();
                    b.setName(updatedDeviceName);
                    mainActivity.deviceAdapter.refreshList();
                    break;
                }
            }
        }

        // Full reconciliation keyed by upper-cased address. For example, local A and B against
        // database B and C updates B from the database, appends C and removes A, which sets
        // hasChanges.
        DeviceManager manager = mainActivity.deviceManager;
        ArrayList<BluetoothDevice> devices = mainActivity.devices;
        if (manager != null) {
            List<BluetoothDevice> dbDevices = manager.getDevices();
            HashMap<String, BluetoothDevice> devicesMap = new HashMap<String, BluetoothDevice>();
            for (BluetoothDevice localDevice : devices) {
                if (localDevice != null && localDevice.getAddress() != null) {
                    devicesMap.put(
                            localDevice.getAddress().toUpperCase(), localDevice);
                }
            }

            boolean hasChanges = false;
            for (BluetoothDevice dbDevice : dbDevices) {
                if (dbDevice == null || dbDevice.getAddress() == null) continue;
                BluetoothDevice localDevice = devicesMap.get(dbDevice.getAddress().toUpperCase());
                if (localDevice != null) {
                    String oldName = localDevice.getName();
                    String newName = dbDevice.getName();
                    // Only a name difference, compared null-safely, counts as a change. Times,
                    // attribute and password are copied on every pass without forcing a refresh.
                    if (!(oldName == null ? newName == null : oldName.equals(newName))) {
                        localDevice.setName(newName);
                        hasChanges = true;
                    }
                    localDevice.setOpenTime(dbDevice.getOpenTime());
                    localDevice.setWaitTime(dbDevice.getWaitTime());
                    localDevice.setCloseTime(dbDevice.getCloseTime());
                    localDevice.setAttribute(dbDevice.getAttribute());
                    localDevice.setPassword(dbDevice.getPassword());
                } else {
                    devices.add(dbDevice);
                    hasChanges = true;
                }
            }

            HashSet<String> dbDeviceAddresses = new HashSet<String>();
            for (BluetoothDevice d : dbDevices) {
                if (d != null && d.getAddress() != null) {
                    dbDeviceAddresses.add(d.getAddress().toUpperCase());
                }
            }
            // Removal goes through the iterator so the list can shrink while it is walked; entries
            // with a null address are kept.
            Iterator<BluetoothDevice> it = devices.iterator();
            while (it.hasNext()) {
                BluetoothDevice localDevice = it.next();
                if (localDevice != null && localDevice.getAddress() != null
                        && !dbDeviceAddresses.contains(localDevice.getAddress().toUpperCase())) {
                    it.remove();
                    hasChanges = true;
                }
            }

            if (hasChanges) {
                mainActivity.updateLayoutManager();
                mainActivity.deviceAdapter.refreshList();
                devices.size();
                long currentTime = System.currentTimeMillis();
                // Toasts are limited to one per 2000 ms window, and lastSyncTime moves only when
                // that window has passed. An add message takes precedence over an update message.
                if (currentTime - mainActivity.lastSyncTime > 2000) {
                    mainActivity.lastSyncTime = currentTime;
                    if (addedAddress != null && !addedAddress.isEmpty()) {
                        try {
                            Toast.makeText(mainActivity, "新设备已添加", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    } else if (updatedAddress != null && !updatedAddress.isEmpty()) {
                        try {
                            Toast.makeText(mainActivity, "设备信息已更新", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        if (devices != null && !devices.isEmpty()) {
            // Builds a permission map only from a non-empty list and, when the map exists, starts
            // a sync with the arguments false and true.
            SyncResultMaps permissionMap = mainActivity.buildPermissionMap(devices);
            if (permissionMap != null) {
                permissionMap.gateways.size();
                permissionMap.remotePermissions.size();

                SyncStartManager detectionState = mainActivity.directDetectionState;
                if (detectionState != null) {
                    detectionState.startSync(false, true);
                } else {
                    Log.e("MainActivity", "SyncStartManager未初始化，无法启动同步");
                }
            }
        }

        // Both follow-ups are posted on the main handler with a 500 ms delay; the second runs only
        // for an added device and carries its upper-cased address.
        mainActivity.mainHandler.postDelayed(new MainActivityAction(receiver, 5), 500);

        if (addedAddress != null && !addedAddress.isEmpty()) {
            String normalizedAddress = addedAddress.toUpperCase();
            mainActivity.mainHandler.postDelayed(
                    new UiTaskRunner(
                            receiver, 1, normalizedAddress),
                    500);
        }
    }

    private void showAttemptError() {
        // Shows why a connection attempt failed, either as a password dialog with the remaining
        // tries or as a toast that may swap in a weak-signal hint. It then disconnects and
        // re-enables the progress dialog's positive button.
        AlertDialog progressDialog = (AlertDialog) this.second;
        BleConnectCallback callback = (BleConnectCallback) this.receiver;
        String statusMessage = (String) this.third;
        // A null status becomes an empty string, so the case-insensitive checks below need no null
        // test.
        String upper = (statusMessage != null
                ? statusMessage
                : "").toUpperCase();
        boolean isError = upper.contains("ERROR");
        BluetoothDevice targetDevice = (BluetoothDevice) this.first;

        ScanActivity deviceApi = callback.activity;

        // The password path needs ERROR or FAIL in the status in any letter case, or the
        // wrong-password text, plus a lock manager; without the manager the status falls to the
        // toast.
        if ((isError
                || upper.contains("FAIL")
                || (statusMessage != null
                    && statusMessage.contains("密码错误")))
                && deviceApi.lockManager != null) {
            String wrongPwdAddress = targetDevice.getAddress();
            deviceApi.lockManager.onWrongPassword(wrongPwdAddress);

            // The per-address failure count lives in the lock manager's preferences under count_
            // plus the address and grows by one per call.
            String wrongPwdKey = "count_"
                            + wrongPwdAddress;
            SharedPreferences prefs = (SharedPreferences) deviceApi.lockManager.prefs;
            int current = prefs.getInt(wrongPwdKey, 0);
            current += 1;
            prefs
                    .edit()
                    .putInt(
                            "count_"
                                            + wrongPwdAddress,
                            current)
                    .apply();

            // Remaining tries count down from six and stop at zero: a stored 2 becomes 3 and shows
            // 3 left, and a stored 6 becomes 7 and shows 0.
            int remaining = Math.max(0, 6 - current);
            String deviceName = targetDevice.getName()
                                    != null
                    ? targetDevice.getName()
                    : "该设备";
            String msg = deviceApi
                    .getString(
                            R
                                .string
                                .wrong_password_remaining_retry_count,
                            deviceName,
                            Integer.valueOf(remaining));

            // The dialog cannot be closed by back or outside taps; only its OK button, wired to a
            // DialogDismissListener, closes it.
            new AlertDialog.Builder(
                            deviceApi)
                    .setTitle(
                            deviceApi.getString(
                                    R.string
                                            .password_error))
                    .setMessage(msg)
                    .setPositiveButton(
                            deviceApi.getString(
                                    R.string
                                            .ok_button),
                            new DialogDismissListener(5))
                    .setCancelable(false)
                    .show();
        } else {
            String d = statusMessage;

            String addr = targetDevice.getAddress();
            Integer rssi = (Integer) deviceApi.rssiMap
                    .get(addr);

            // A connection-related message with an RSSI below -80 is replaced by a signal hint:
            // below -90 gives the very-weak text, and -81 to -90 the weaker one. For example, -85
            // gets the weaker text, while -80 or an unknown RSSI keeps the original message.
            if (statusMessage != null
                    && (statusMessage.contains(
                            "连接")
                            || statusMessage.contains(
                                    "连接失败")
                            || statusMessage.contains(
                                    "无法连接"))
                    && rssi != null
                    && rssi < -80) {
                if (rssi < -90) {
                    d = "设备信号很弱，请靠近设备后重试";
                } else {
                    d = "设备信号较弱，连接可能需要更多时间，请重试";
                }
            }

            Toast.makeText(
                            deviceApi,
                            deviceApi.getString(
                                            R
                                                .string
                                                .attempt_error)
                                    + ": "
                                    + d,
                            Toast.LENGTH_LONG)
                    .show();
        }

        // Disconnect runs after either path, and its failures are ignored so the button below is
        // still re-enabled.
        try {
            deviceApi.scanController
                    .disconnect();
        } catch (Exception ignored) {
        }

        try {
            // Re-enables the progress dialog's positive button; any error here, such as a dialog
            // with no positive button, is ignored.
            progressDialog
                    .getButton(
                            AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(true);
        } catch (Exception ignored) {
        }
    }
}
