/*
 * Runs one of many small jobs chosen by an integer kind, treating the untyped owner and argument
 * as whatever types that kind expects, so a wrong pairing fails with a ClassCastException inside
 * run(). Some kinds call the server, touch the database or sleep (2, 3, 9, 14, 16) and must run
 * off the main thread, while the rest only update views or show toasts and must be posted to the
 * UI thread. Kind 2 hands off to kind 25 by posting a new TaskRunnable with runOnUiThread, which
 * ends the account-deletion flow. Any kind number not listed, including 4 to 6, falls into the
 * last branch.
 */
package app.ble.tasks

import app.dispatch.MqttManager
import app.dispatch.PermissionTaskRunnable
import app.api.ApiRequester
import app.api.DeviceApi
import app.bluetooth.ScanResultCallback
import app.crash.CrashHandler
import app.crash.DiagnosticContext
import app.device.DeviceDatabase
import android.app.Dialog as DialogHolder
import app.lock.FirmwareUpgradeTask
import app.lock.MainUiManager
import app.lock.MultiCallback
import app.lock.FirmwareUpgradeRunnable
import app.lock.GatewayStatusReceiver
import app.lock.DeviceInfo
import app.lock.ScanResultItem
import app.activity.MainActivityTask
import app.activity.DeviceTransferHandler as PermissionRevokeCallback
import app.activity.ButtonClickListener
import app.memory.EnhancedPermissionChecker
import app.memory.ApiResult
import app.net.ApiResultCallback
import app.permission.share.RemotePermission
import app.permission.share.RemoteController
import app.permission.share.RemoteControllerManager
import session.SessionManager
import app.storage.DeviceListManager
import app.lock.callback.DeviceManager
import app.lock.sync.DeviceSyncManager
import app.sync.GatewayWifiConfigHelper
import app.sync.ConnectStateMachine as LogoutFlow
import app.sync.UnlockSecretCallback
import app.device3.EditTextHelper

import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.push.PushManager
import com.telrirel.bledemo.ui.AppUpdateActivity
import com.telrirel.bledemo.ui.BleProvisioningActivity
import com.telrirel.bledemo.ui.FeedbackActivity
import com.telrirel.bledemo.ui.FirmwareUpgradeActivity
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity
import com.telrirel.bledemo.ui.LockPermissionCenterActivity
import com.telrirel.bledemo.ui.LockPermissionShareActivity
import com.telrirel.bledemo.ui.LoginActivity
import com.telrirel.bledemo.ui.PermissionManagementActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/** Runnable that runs one of several small background or UI tasks, selected by [kind]. */
class TaskRunnable(
    @JvmField val owner: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?,
) : Runnable {

    /** The second argument is not used. */
    constructor(owner: Any?, ignored: Any?, argument: Any?, kind: Int) : this(owner, kind, argument)

    /**
     * All work happens here, and no state is kept between runs, so one instance may be posted more
     * than once with the same result each time.
     */
    override fun run() {
        // Each branch reads owner and argument afresh; the constructor that takes an ignored
        // second value passes kind and argument through in the order this branch expects.
        when (kind) {
            1 -> {
                // Entries in the controller's lock list that are null are skipped; for the rest
                // only a warning with the entry's flags is logged, so this kind sends nothing to
                // the device.
                val self = argument as RemoteController
                val ids = self.lockList
                if (ids != null && !ids.isEmpty()) {
                    ids.size
                    for (config in ids) {
                        if (config == null) continue
                        try {
                            android.util.Log.w("MqttClient", "跳过重新发送配置（密码MD5已不存储）: ${config.flags}")
                        } catch (e: Exception) {
                            android.util.Log.e("MqttClient", "重新发送配置异常: ${config.flags}", e)
                        }
                    }
                }
            }
            2 -> {
                val thisChecker = argument as EnhancedPermissionChecker
                val apiRequester = owner as ApiRequester
                try {
                    // Blocking DELETE on the current-user endpoint; the second argument is passed
                    // through to the client unchanged.
                    val response = apiRequester.client.delete("/api/auth/me", true)
                    // Success needs three checks in turn: the transport reported success, the HTTP
                    // code is exactly 200, and the JSON body has success set to true; a 200
                    // without that flag goes to the failure message below.
                    if (response.success && response.code == 200) {
                        val data = response.toJsonObject()
                        if (data != null && data.optBoolean("success", false)) {
                            data.optJSONObject("data")
                            // The local session is cleared and push is told the user left before
                            // any UI work, so these steps still happen even if the activity cannot
                            // show the result.
                            val sessionManager = thisChecker.extra as SessionManager
                            sessionManager.clearSession()
                            PushManager.getInstance().onUserLogout()
                            // The logout flow's holder is the progress dialog; kind 25 dismisses
                            // it and moves to the login screen, and must run on the main thread,
                            // hence runOnUiThread on the owning MainActivity.
                            val logoutFlow = thisChecker.target as LogoutFlow
                            ((logoutFlow.owner as EnhancedPermissionChecker).holder as MainActivity).runOnUiThread(
                                TaskRunnable(logoutFlow, 25, logoutFlow.holder as DialogHolder)
                            )
                        } else {
                            // The server's message is shown when present; a null body or a body
                            // without a message falls back to the fixed logout-failed text.
                            thisChecker.onCommand(
                                data?.optString("message", "注销失败") ?: "注销失败"
                            )
                        }
                    } else {
                        // For a non-200 reply the default text carries the status code, so a 500
                        // with no message in the body is reported as the failure text followed by
                        // 500.
                        val defaultMsg = "注销失败: " + response.code
                        val msg = response.toJsonObject()?.optString("message", defaultMsg) ?: defaultMsg
                        thisChecker.onCommand(msg)
                    }
                } catch (e: Exception) {
                    // Any exception from the request or from parsing is reported to the caller as
                    // a generic network error, so the caller always receives some callback.
                    android.util.Log.e("AuthApi", "注销账号异常", e)
                    thisChecker.onCommand("网络错误")
                }
            }
            3 -> {
                val lock = argument as UnlockSecretCallback
                val from = owner as DeviceApi
                try {
                    // Blocking GET of the unlock secret; it follows the same three-step success
                    // check as kind 2.
                    val response = from.client.get("/api/admin/unlock-secret", true)
                    if (response.success && response.code == 200) {
                        val data = response.toJsonObject()
                        if (data != null && data.optBoolean("success", false)) {
                            // Passes the nested data object, which may be null if the body has no
                            // data field.
                            lock.onSuccess2(data.optJSONObject("data"))
                        } else {
                            // Both failure branches parse the body again for a message and fall
                            // back to the same fixed text when there is none.
                            lock.onCommand(
                                response.toJsonObject()?.optString("message", "获取密钥失败")
                                    ?: "获取密钥失败"
                            )
                        }
                    } else {
                        lock.onCommand(
                            response.toJsonObject()?.optString("message", "获取密钥失败")
                                ?: "获取密钥失败"
                        )
                    }
                } catch (e: Exception) {
                    // Exceptions are swallowed without logging and turned into a retry-later
                    // message for the callback.
                    lock.onCommand("网络连接失败，请稍后重试")
                }
            }
            7 -> {
                val errMsg = argument as String
                val handler = owner as CrashHandler
                try {
                    // Shows the message using the handler's application context; a failure to show
                    // it is only logged, so a crash handler calling this cannot throw a second
                    // time from here.
                    Toast.makeText(handler.appContext, errMsg, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    android.util.Log.e("CrashHandler", "显示用户友好错误失败", e)
                }
            }
            8 -> {
                val realDevice = argument as BluetoothDevice
                val manager = owner as DeviceSyncManager
                try {
                    // The controller manager is set up lazily from the sync manager's context
                    // before the lookup, since a lookup on an uninitialized manager would find
                    // nothing.
                    val remoteController = RemoteControllerManager.getInstance()
                    if (!remoteController.isInitialized()) {
                        remoteController.init(manager.context as Context)
                    }
                    // A match needs a non-empty device id, an id that does not start with the
                    // pending prefix, and a lock index of at least 0 for this address.
                    val controller = remoteController.findControllerByLockMac(realDevice.getAddress())
                    if (controller != null && !TextUtils.isEmpty(controller.deviceId) && !controller.deviceId.startsWith("YiLa_PENDING_")
                        && controller.getLockIndex(realDevice.getAddress()) >= 0
                    ) {
                        realDevice.getAddress()
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DeviceSyncService", "同步设备修改失败: " + realDevice.getAddress(), e)
                }
            }
            9 -> {
                val manager = owner as DeviceSyncManager
                try {
                    // Full sync of all locally stored devices for the user id passed as argument;
                    // it blocks, so it belongs on a worker thread.
                    val database = DeviceManager.getInstance(manager.context as Context)
                    val sharedDevices = database.getDevices()
                    // With no devices the sync ends at once, and gateways, permissions and records
                    // are not synced either.
                    if (sharedDevices.isEmpty()) {
                        manager.isSyncing = false
                    } else {
                        // The user id may be null; then any shared device with a non-empty owner
                        // id counts as someone else's and is skipped.
                        val currentUserId = argument as String?
                        val deviceId = sharedDevices.iterator()
                        while (deviceId.hasNext()) {
                            val virtual = deviceId.next() as BluetoothDevice?
                            if (virtual != null && !TextUtils.isEmpty(virtual.getAddress())) {
                                // Only shared devices are filtered: if the owner id is empty or
                                // equals the current user, the device is still synced.
                                if (virtual.isShared()) {
                                    val id = virtual.getOwnerId()
                                    if (!TextUtils.isEmpty(id) && id != currentUserId) {
                                        // Devices shared by another owner are skipped
                                        virtual.getAddress()
                                        continue
                                    }
                                }
                                // Each lock is synced in its own try, so one failing device is
                                // logged and the loop moves on to the next.
                                try {
                                    manager.syncLock(virtual, currentUserId)
                                } catch (e2: Exception) {
                                    android.util.Log.e("DeviceSyncService", "同步设备失败: " + virtual.getAddress(), e2)
                                }
                            }
                        }
                        // Gateways, permissions and records run in this order after all locks; an
                        // exception from any of them skips the rest and lands in the outer catch.
                        manager.syncGateways(currentUserId)
                        manager.syncPermissions(currentUserId)
                        manager.syncRecords(currentUserId)
                        // isSyncing is cleared on every exit path (empty list, normal end and
                        // exception), so a later sync is not blocked by a flag left set.
                        manager.isSyncing = false
                    }
                } catch (e: Exception) {
                    manager.isSyncing = false
                    // The error text is built from the caught exception and its message, then
                    // reported through ApiResult.
                    ApiResult.reportError(EditTextHelper.logErrorAndCreateBuilder(e, "DeviceSyncService", "设备同步异常", "同步异常: ").append(e.message).toString())
                }
            }
            10 -> {
                val apkFile5 = owner as AppUpdateActivity
                // UI-thread handler for a failed update check: the exception message is shown and
                // download stays disabled.
                apkFile5.statusText.setText("检查更新失败: " + (argument as Exception).message)
                apkFile5.downloadButton.setEnabled(false)
            }
            11 -> {
                val apkFile2 = owner as AppUpdateActivity
                // Download finished: the bar and label are forced to 100%, the button becomes
                // install, and installation starts right away with the downloaded file.
                apkFile2.progressBar.setProgress(100)
                apkFile2.progressPercentText.setText("100%")
                apkFile2.downloadButton.setText("安装")
                apkFile2.downloadButton.setEnabled(true)
                apkFile2.installApk(argument as File)
            }
            12 -> {
                val errMsg2 = argument as String
                val apkFile6 = owner as AppUpdateActivity
                // Clearing the downloading flag first lets the user start a new download with the
                // re-enabled button.
                apkFile6.downloading.set(false)
                Toast.makeText(apkFile6, errMsg2, Toast.LENGTH_LONG).show()
                apkFile6.downloadButton.setText("确认")
                apkFile6.downloadButton.setEnabled(true)
                // 8 is View.GONE, so the progress area is removed from layout rather than just
                // hidden.
                apkFile6.progressLayout.setVisibility(8)
            }
            13 -> {
                val ble = owner as ScanResultCallback
                (ble.target as BleProvisioningActivity).startProvisioning(argument as ScanResultItem)
            }
            14 -> {
                val activity = owner as MainActivity
                try {
                    // Gets the device manager for its side effects only, then removes duplicate
                    // lock rows and returns their count.
                    DeviceManager.getInstance(activity)
                    val duplicateCount = DeviceDatabase.getInstance(activity).removeDuplicateDevices()
                    // The callback is posted only when at least one duplicate was removed; a count
                    // of 0 or an error ends the task without posting it.
                    if (duplicateCount <= 0) {
                        return
                    }
                    android.util.Log.w("DatabaseHelper", "启动时发现并清理了 " + duplicateCount + " 个重复门锁记录")
                } catch (e2: Exception) {
                    android.util.Log.e("DatabaseHelper", "检查重复门锁记录失败", e2)
                    return
                }
                val cb = argument as MainActivityTask
                try {
                    // The callback is posted to the main looper because this kind runs off the
                    // main thread.
                    Handler(Looper.getMainLooper()).post(cb)
                } catch (e2: Exception) {
                    android.util.Log.e("DatabaseHelper", "检查重复门锁记录失败", e2)
                }
            }
            15 -> {
                val errMsg3 = argument as String
                val fb = (owner as ButtonClickListener).target as FeedbackActivity
                // UI-thread handler for a failed feedback submit: hides the spinner and re-enables
                // submit so the user can retry.
                fb.progressBar.setVisibility(8)
                fb.submitButton.setEnabled(true)
                Toast.makeText(fb, "提交失败: " + errMsg3, Toast.LENGTH_LONG).show()
            }
            16 -> {
                val checkPending = argument as AtomicBoolean
                // The AtomicBoolean is handed on unchanged to the delayed check scheduled at the
                // end of this kind.
                val upgradeActivity = owner as FirmwareUpgradeActivity
                try {
                    val mqttClient = MqttManager.getInstance()
                    // Without an MQTT client the query is abandoned and FirmwareUpgradeTask with
                    // mode 0 is posted to the UI thread.
                    if (mqttClient == null) {
                        android.util.Log.w("FirmwareUpgrade", "MQTT客户端未初始化")
                        upgradeActivity.runOnUiThread(FirmwareUpgradeTask(upgradeActivity, 0))
                        return
                    }
                    if (!mqttClient.isClientConnected()) {
                        android.util.Log.w("FirmwareUpgrade", "MQTT未连接，尝试重新连接...")
                        // The 50 checks at 100 ms each give the 5 second wait the comment below
                        // states; the thread sleeps, so this must not run on the main thread.
                        mqttClient.connect()
                        // Wait up to 5 seconds for the reconnect
                        var attempt = 0
                        while (!mqttClient.isClientConnected() && attempt < 50) {
                            Thread.sleep(100L)
                            attempt++
                        }
                        // A failed reconnect does not abort the query. The subscribe and publish
                        // below still run, and any exception they throw lands in the catch that
                        // posts FirmwareUpgradeRunnable.
                        if (!mqttClient.isClientConnected()) {
                            android.util.Log.w(
                                "FirmwareUpgrade",
                                "MQTT重连失败，但继续尝试发送查询命令（可能连接状态检查有延迟）"
                            )
                        }
                    }
                    // Subscribing before publishing, and the 300 ms pause, give the broker time to
                    // register the subscription so the gateway's version reply is not missed.
                    mqttClient.subscribeGatewayStatus(upgradeActivity.gatewayId)
                    try {
                        Thread.sleep(300L)
                    } catch (e3: InterruptedException) {
                        // Restoring the interrupt flag keeps the interruption visible to callers
                        // instead of silently dropping it.
                        Thread.currentThread().interrupt()
                    }
                    // msgId uses milliseconds while the timestamp field below is in seconds; for
                    // 1700000000123 ms the id ends in 1700000000123 and the timestamp is
                    // 1700000000.
                    val msgIdStart = "query_version_" + System.currentTimeMillis()
                    val queryCmd = JSONObject()
                    queryCmd.put("action", "query")
                    queryCmd.put("msgId", msgIdStart)
                    queryCmd.put("timestamp", System.currentTimeMillis() / 1000)
                    val q2 = JSONObject()
                    q2.put("queryType", "version")
                    queryCmd.put("params", q2)
                    // The command goes to the per-gateway command topic built from the activity's
                    // gateway id.
                    val commandTopic = "yila/device/" + upgradeActivity.gatewayId + "/command"
                    val jsonObj = queryCmd.toString()
                    mqttClient.isClientConnected()
                    try {
                        Thread.sleep(200L)
                    } catch (e4: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    mqttClient.publish(
                        commandTopic, jsonObj
                    )
                    val handler2 = Handler(Looper.getMainLooper())
                    // A check is scheduled on the main thread 10 seconds after the publish, with
                    // the same pending flag and client, to deal with a version reply that has not
                    // come.
                    handler2.postDelayed(PermissionTaskRunnable(upgradeActivity, checkPending, mqttClient), 10000L)
                } catch (e5: Exception) {
                    // Any exception in the steps above, including a publish on a dead connection,
                    // is logged and reported to the UI with mode 0.
                    android.util.Log.e("FirmwareUpgrade", "查询当前版本失败", e5)
                    upgradeActivity.runOnUiThread(
                        FirmwareUpgradeRunnable(
                            upgradeActivity, e5, 0
                        )
                    )
                }
            }
            17 -> {
                val doUnlock = owner as GatewayStatusReceiver
                // Shows the gateway's current version, passed as the argument string, on the
                // upgrade screen.
                doUnlock.activity.currentVersionText.setText("当前版本: " + (argument as String))
            }
            18 -> {
                val context = owner as GatewayWifiConfigHelper
                val mqttClientException = argument as String
                // Wi-Fi setup itself succeeded, so the screen reports partial success, returns
                // RESULT_OK (-1) and closes.
                android.util.Log.e("GatewayWifiConfig", "网关注册到服务器失败: " + mqttClientException)
                val activity = context.activity as GatewayWifiConfigActivity
                activity.progressBar.setVisibility(8)
                activity.statusText.setText("配网成功，但服务器注册失败")
                Toast.makeText(activity, "配网成功，但服务器注册失败（可能您没有该网关的管理员权限）", Toast.LENGTH_LONG).show()
                activity.setResult(-1)
                activity.finish()
            }
            19 -> {
                val activity = owner as LockGatewayAssociationActivity
                @Suppress("UNCHECKED_CAST")
                val permissions = argument as HashMap<String, Boolean?>?
                if (permissions != null) {
                    permissions.size
                }
                val gatewayMap: HashMap<String, Boolean?>
                if (permissions != null && !permissions.isEmpty()) {
                    // A copy is made so later changes to the caller's map do not reach the
                    // adapter.
                    gatewayMap = HashMap(permissions)
                    gatewayMap.size
                } else {
                    gatewayMap = activity.copyOwnerPermissions()
                    gatewayMap.size
                }
                gatewayMap.size
                val knownGateways = activity.gatewayList
                if (knownGateways != null) {
                    knownGateways.size
                }
                // All gateways are shown when the user manages at least one of them
                var hasManagedGateway = false
                // A single entry whose value is exactly true is enough; null and false values do
                // not count.
                for (entry in gatewayMap.entries) {
                    if (true == entry.value) {
                        val key = entry.key
                        hasManagedGateway = true
                        break
                    }
                }
                val displayGateways = ArrayList<RemoteController>()
                // Managers see every known gateway; other users see at most the one bound gateway,
                // matched ignoring case.
                if (hasManagedGateway) {
                    val allGateways = activity.gatewayList
                    if (allGateways != null) {
                        displayGateways.addAll(allGateways)
                    }
                    displayGateways.size
                } else {
                    if (!TextUtils.isEmpty(activity.boundGatewayId)) {
                        val allGateways = activity.gatewayList
                        if (allGateways != null) {
                            for (gateway in allGateways) {
                                if (gateway != null && activity.boundGatewayId.equals(gateway.deviceId, ignoreCase = true)) {
                                    displayGateways.add(gateway)
                                    break
                                }
                            }
                        }
                    }
                    displayGateways.size
                }
                // The adapter gets the permission map, the bound gateway id as owner id and the
                // filtered list, in this order, before it redraws.
                if (activity.gatewayAdapter != null) {
                    gatewayMap.size
                    // An empty map is only logged as a warning; it is still passed to the adapter.
                    if (gatewayMap.isEmpty()) {
                        android.util.Log.w(
                            "LockGatewayAssoc",
                            "【UI更新】⚠ 权限映射为空，按钮不会显示！"
                        )
                    } else {
                        for ((key1, value1) in gatewayMap.entries) {
                            val key = key1
                            value1.toString()
                        }
                    }
                    activity.gatewayAdapter.setOwnerPermissionMap(gatewayMap)
                    gatewayMap.size
                    activity.gatewayAdapter.setOwnerId(activity.boundGatewayId)
                    activity.gatewayAdapter.updateGateways(displayGateways)
                    displayGateways.size
                } else {
                    android.util.Log.w("LockGatewayAssoc", "【UI更新】⚠ gatewayAdapter为null，无法更新")
                }
                // The loading view is hidden whether or not the adapter existed.
                activity.loadingView.setVisibility(8)
                // The label uses the bound gateway's name when an exact, case-sensitive id match
                // is found, otherwise the raw id.
                if (!TextUtils.isEmpty(activity.boundGatewayId)) {
                    var deviceName: String? = null
                    val allGateways = activity.gatewayList
                    if (allGateways != null) {
                        for (gateway in allGateways) {
                            if (gateway != null && activity.boundGatewayId == gateway.deviceId) {
                                deviceName = gateway.deviceName
                                break
                            }
                        }
                    }
                    val shownName = deviceName ?: activity.boundGatewayId
                    activity.boundLabel.setText("当前已绑定: " + shownName)
                    activity.boundLabel.setVisibility(0)
                } else {
                    activity.boundLabel.setVisibility(8)
                }
                // An empty list gives one of two texts: bound but without management rights, or no
                // Bluetooth gateway found.
                if (displayGateways.isEmpty()) {
                    if (!TextUtils.isEmpty(activity.boundGatewayId)) {
                        activity.statusText.setText("当前已绑定网关，但您没有管理权限")
                    } else {
                        activity.statusText.setText("未发现蓝牙网关")
                    }
                    activity.statusText.setVisibility(0)
                } else {
                    activity.statusText.setVisibility(8)
                }
            }
            20 -> {
                val deleteGatewayListener = owner as ButtonClickListener
                val lockGatewayAssociationActivity2 = deleteGatewayListener.target as LockGatewayAssociationActivity
                // The toast is skipped once the screen is no longer active, since this may run
                // after the activity was destroyed.
                if (!lockGatewayAssociationActivity2.isScreenActive()) {
                    android.util.Log.w("LockGatewayAssoc", "Activity已销毁，跳过错误提示")
                    return
                }
                Toast.makeText(lockGatewayAssociationActivity2, "绑定失败: " + (argument as String), Toast.LENGTH_SHORT).show()
            }
            21 -> {
                val gw = owner as ApiResultCallback
                val lockGatewayAssociationActivity3 = gw.owner as LockGatewayAssociationActivity
                // Same activity guard as kind 20, for unbind failures reported through the API
                // callback.
                if (!lockGatewayAssociationActivity3.isScreenActive()) {
                    android.util.Log.w("LockGatewayAssoc", "Activity已销毁，跳过错误提示")
                    return
                }
                Toast.makeText(lockGatewayAssociationActivity3, "解绑失败: " + (argument as String), Toast.LENGTH_SHORT).show()
            }
            22 -> {
                (owner as LockPermissionCenterActivity).updateItem(argument as DeviceInfo)
            }
            23 -> {
                val gatewayBtns = argument as String
                val gwBtns = (owner as MultiCallback).target as LockPermissionShareActivity
                // Re-enables the share button and restores its label so the user can retry, then
                // shows the error both inline and as a toast.
                gwBtns.shareButton.setEnabled(true)
                gwBtns.shareButton.setText("分享门锁权限")
                gwBtns.tipText.setText("分享失败: " + gatewayBtns)
                Toast.makeText(gwBtns, "分享失败: " + gatewayBtns, Toast.LENGTH_LONG).show()
            }
            24 -> {
                // Shows the argument string as a short toast on the UI manager's host.
                Toast.makeText((owner as MainUiManager).host, argument as String, Toast.LENGTH_SHORT).show()
            }
            25 -> {
                val dialog = owner as LogoutFlow
                val thisDialog = argument as DialogHolder
                // The dialog is dismissed only when showing, so a dialog already closed is left
                // alone.
                if (thisDialog.isShowing()) {
                    thisDialog.dismiss()
                }
                val mainActivity = dialog.owner as EnhancedPermissionChecker
                Toast.makeText(mainActivity.holder as MainActivity, "账号已注销", Toast.LENGTH_SHORT).show()
                val activity: Activity = mainActivity.holder as MainActivity
                val intent = Intent(activity, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
                // cannot return to the logged-out screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
            26 -> {
                val management = owner as DiagnosticContext
                val deviceName = argument as String
                // The argument string is appended to the invalid-or-expired code message on the
                // permission management screen.
                Toast.makeText(management.owner as PermissionManagementActivity, "验证码错误或已过期: $deviceName", Toast.LENGTH_SHORT).show()
            }
            27 -> {
                val deviceId = owner as DeviceListManager
                // A null or empty error falls back to an unknown-error text before it is shown and
                // logged.
                var unlockSecret = argument as String?
                if (unlockSecret.isNullOrEmpty()) {
                    unlockSecret = "未知错误"
                }
                val gatewayMqttClient = deviceId.source as PermissionManagementActivity
                Toast.makeText(gatewayMqttClient, "权限添加失败: $unlockSecret", Toast.LENGTH_LONG).show()
                android.util.Log.e("PermissionManagement", "错误详情: $unlockSecret")
            }
            28 -> {
                val revokeCallback = owner as PermissionRevokeCallback
                val managementRevoke = revokeCallback.secondary as PermissionManagementActivity
                Toast.makeText(managementRevoke, "权限撤销成功", Toast.LENGTH_SHORT).show()
                // Reloads the permission list after a successful revoke, then shows a second toast
                // naming the revoked user.
                managementRevoke.loadPermissions()
                val entry = argument as RemotePermission
                val activityHolder = managementRevoke.uiHelper
                val gatewayDeviceId = entry.userName
                val activityHolder2 = StringBuilder("已撤销用户 ").append(gatewayDeviceId).append(" 的权限").toString()
                // The second toast is shown only when the UI helper still holds an activity.
                val message = activityHolder.activity as PermissionManagementActivity?
                if (message != null) {
                    Toast.makeText(message, "权限状态已更新: $activityHolder2", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // Any kind without its own branch is treated as a revoke failure, with the
                // argument string as the error.
                val revokeCallback2 = owner as PermissionRevokeCallback
                val rawMessage = argument as String
                Toast.makeText(revokeCallback2.secondary as PermissionManagementActivity, "权限撤销失败: $rawMessage", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
