/*
 * Runs one small follow-up action on screens and helpers, chosen by the integer kind, against a
 * target and an argument that each branch casts to the types it needs. A caller builds an instance
 * with the object to act on and the data for it, then hands it to whatever runs Runnables; branch
 * 1 posts its own follow-up through runOnUiThread in the same way. The class keeps no state beyond
 * its three constructor values. The branches change lists, adapters, buttons and views owned by
 * the objects they receive. If kind and the runtime types do not match, the casts throw
 * ClassCastException.
 */
package app.lock

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.activity.ActivityHolder
import app.activity.ButtonClickListener
import app.activity.DeviceCompatibilityManager
import app.api.ApiClient
import app.battery.BatteryUtil
import app.bluetooth.BleDeviceListener
import app.device2.LockStatusViewModel
import app.device2.SyncResultMaps
import app.diagnostics.SortComparator
import app.lock.callback.PasswordChangeCallback
import app.lock.callback.PasswordWriteCallback
import app.lock.callback.RemotePasswordCallback
import app.lock.callback.UiRefresher
import app.lock.sync.ResponseHandler
import app.memory.AppPrefs
import settings.LockCallback
import app.permission.share.PermissionShareManager
import app.slot.SlotConfigState
import app.sync.ConnectRequest
import app.sync.SyncCallback
import app.unlock.HybridUnlockManager
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.RemoteProvisioningActivity
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity
import com.telrirel.bledemo.ui.SlotConfigActivity
import com.telrirel.bledemo.ui.SmsTestActivity
import com.telrirel.bledemo.ui.TransferPermissionActivity
import com.telrirel.bledemo.ui.UnlockLogActivity
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import session.SessionManager

/**
 * The kind picks the branch, and it also fixes which concrete types target and argument must have.
 * Several branches cast target to a holder and then read the real activity from that holder's
 * target or activity field.
 */
class UiTaskRunnable(
    val target: Any?,
    val kind: Int,
    val argument: Any?
) : Runnable {
    /**
     * Every kind not listed below falls into the else branch, which expects a MainViewUpdater and
     * a map of battery levels.
     */
    override fun run() {
        when (kind) {
            // Shows the toast only when a SwipeRefreshLayout was passed and it has already stopped
            // refreshing. A null layout, or one still spinning, shows nothing.
            0 -> {
                val controller = target as DeviceCompatibilityManager
                val payload = argument as SwipeRefreshLayout?
                if (payload != null && !payload.isRefreshing) {
                    // The activity used for the toast comes from the controller's cachedReport,
                    // cast to UiRefresher, not from the layout.
                    val ui = controller.cachedReport as UiRefresher
                    Toast.makeText(ui.activity, "同步完成", Toast.LENGTH_SHORT).show()
                }
            }
            // Tries an unlock on every listed MAC, then queues RemoteProvisioningTask with kind 4
            // back on the activity's UI thread.
            1 -> {
                val controller = (target as ProvisionCallback).activity
                RemoteProvisioningActivity.ensureOwnerPermission(controller.lockRecord.controllerId)
                // Copies the incoming list, so the loop walks a fixed set of addresses even if the
                // caller later changes its own list.
                val deviceMacs = ArrayList(argument as ArrayList<String>)
                val deviceCount = deviceMacs.size
                val unlockManager = HybridUnlockManager.getInstance()
                // Both singletons get the application context before any unlockDevice call,
                // because the loop below uses the unlock manager straight away.
                unlockManager.context = controller.applicationContext
                AppPrefs.getInstance().context = controller.applicationContext
                for (mac in deviceMacs) {
                    val device = controller.deviceRepository.getDevice(mac)
                    // A MAC that the repository does not know is skipped silently, so the
                    // follow-up task still runs after a partial or empty set of unlock attempts.
                    if (device != null) {
                        unlockManager.unlockDevice(device, AutoUnlockCallback(mac))
                    }
                }
                controller.runOnUiThread(RemoteProvisioningTask(controller, 4))
            }
            // Rebuilds the share list from a JSON array of permission rows, then sets the
            // visibility of the add button, the list and the empty view.
            2 -> {
                val controller = target as SharedPermissionsManageActivity
                val items = controller.shareList
                try {
                    items.clear()
                    // Uses seconds so it can be compared directly with the expires_at and
                    // starts_at values in each row.
                    val currentTime = System.currentTimeMillis() / 1000
                    val currentUserId = SessionManager.getInstance().userId as String?
                    val rows = argument as JSONArray?
                    if (rows != null) {
                        for (index in 0 until rows.length()) {
                            val row = rows.getJSONObject(index)
                            // A row with no status counts as ACTIVE. Any other status drops the
                            // row.
                            val status = row.optString("status", "ACTIVE")
                            if ("ACTIVE" != status) continue
                            val expiresAt = row.optLong("expires_at", 0L)
                            // An expires_at of 0 means no expiry. Otherwise the row is dropped
                            // once the time has passed. For example, expires_at 1000 with
                            // currentTime 2000 is skipped, while expires_at 3000 is kept.
                            if (expiresAt > 0L && expiresAt < currentTime) continue
                            val userId = row.optString("user_id")
                            val role = row.optString("role", "guest")
                            // The owner does not list their own owner entry
                            if (controller.isOwner && currentUserId != null && currentUserId == userId && "owner" == role) {
                                continue
                            }
                            val item = PermissionData()
                            item.id = row.optLong("id", 0L)
                            item.userId = userId
                            // When user_name is missing, the user id is shown in its place.
                            item.userName = row.optString("user_name", userId)
                            item.role = role
                            item.startsAt = row.optLong("starts_at", 0L)
                            item.expiresAt = expiresAt
                            item.bleAllowed = row.optInt("ble_allowed", 0) == 1
                            item.remoteAllowed = row.optInt("remote_allowed", 0) == 1
                            item.createdAt = row.optLong("created_at", 0L)
                            val startsAt = item.startsAt
                            // Marks a row pending when it has a start time that is still in the
                            // future. For example, starts_at 5000 at currentTime 4000 is pending,
                            // and starts_at 0 never is.
                            item.pending = startsAt > 0L && currentTime < startsAt
                            items.add(item)
                        }
                    }
                    // The adapter is notified only after the whole array has been parsed, so it
                    // sees the finished list once.
                    controller.permissionAdapter.notifyDataSetChanged()
                    if (controller.isOwner) {
                        // Passing 0 to setVisibility is View.VISIBLE and 8 is View.GONE. Only
                        // owners ever get the add-share button made visible.
                        controller.addShareButton.setVisibility(0)
                        val count = items.size
                    }
                    // The empty view and the list are toggled together, so exactly one of them is
                    // visible after a successful parse.
                    if (items.isEmpty()) {
                        controller.emptyView.setVisibility(0)
                        controller.recyclerView.setVisibility(8)
                    } else {
                        controller.emptyView.setVisibility(8)
                        controller.recyclerView.setVisibility(0)
                    }
                } catch (error: Exception) {
                    // A parse failure logs the error and shows a retry toast. An owner still gets
                    // the add button.
                    Log.e("SharedPermissionsManage", "解析权限列表失败", error)
                    Toast.makeText(controller, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    if (controller.isOwner) {
                        controller.addShareButton.setVisibility(0)
                    }
                }
                // This runs after both the success path and the failure path. It makes the owner's
                // button visible again, or logs when the button reference is missing.
                val isOwner = controller.isOwner
                val shareButton = controller.addShareButton
                if (isOwner && shareButton != null) {
                    shareButton.setVisibility(0)
                    val visibility = shareButton.getVisibility()
                } else if (isOwner && shareButton == null) {
                    Log.e("SharedPermissionsManage", "[权限列表] isOwner=true但btnAddShare为null！")
                }
                // Refreshing is stopped whatever the outcome, so the pull-to-refresh spinner never
                // stays on.
                val swipeRefresh = controller.swipeRefresh
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false)
                }
            }
            // Handles a failed share-list request. It tells throttled or already-running requests
            // apart from real failures, using the text of the error.
            3 -> {
                val bleController = (target as ConnectRequest).second as SharedPermissionsManageActivity
                val code = argument as String?
                if (code != null && (code.contains("请求过于频繁") || code.contains("请求正在进行中"))) {
                    val items = bleController.shareList
                    if (items.isEmpty()) {
                        bleController.emptyView.setVisibility(0)
                        bleController.recyclerView.setVisibility(8)
                    }
                } else {
                    // Any other error, including a null one, shows a toast and hides the list even
                    // if it holds entries.
                    Toast.makeText(bleController, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    bleController.emptyView.setVisibility(0)
                    bleController.recyclerView.setVisibility(8)
                }
                val swipeRefresh = bleController.swipeRefresh
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false)
                }
            }
            // Reports a slot configuration failure both inline and as a long toast, then releases
            // the form. A null error is printed as the text null by the string concatenation.
            4 -> {
                val state = target as SlotConfigState
                val error = argument as String?
                val message = "门锁配置失败: " + error
                val activity = state.host as SlotConfigActivity
                activity.showError(message)
                Toast.makeText(activity, "门锁配置失败: " + error, Toast.LENGTH_LONG).show()
                // Releasing the busy state lets the user edit the form and submit again after the
                // failure.
                activity.setFormBusy(false)
            }
            // Shows an SMS code error in the activity that the response handler points at. The
            // message names a wrong or expired code and adds the server's detail.
            5 -> {
                val handler = target as ResponseHandler
                val message = "验证码错误或已过期: " + (argument as String?)
                Toast.makeText(handler.target as SmsTestActivity, message, Toast.LENGTH_SHORT).show()
            }
            // When sending the verification code fails, it shows the reason and then re-enables
            // the primary button with its original label so the user can send again.
            6 -> {
                val guard = (target as ButtonClickListener).target as TransferPermissionActivity
                Toast.makeText(
                    guard,
                    "发送验证码失败: " + (argument as String?),
                    Toast.LENGTH_SHORT
                ).show()
                guard.primaryButton.setEnabled(true)
                guard.primaryButton.setText("发送验证码")
            }
            // When code verification fails during a transfer, it shows the reason and restores the
            // confirm-transfer button to an enabled state with its label.
            7 -> {
                val base = (target as ActivityHolder).target as TransferPermissionActivity
                Toast.makeText(
                    base,
                    "验证码验证失败: " + (argument as String?),
                    Toast.LENGTH_SHORT
                ).show()
                base.secondaryButton.setEnabled(true)
                base.secondaryButton.setText("确认转让")
            }
            // Handles a failed permission transfer. The activity is reached through two holders,
            // AppPrefs target and then ActivityHolder target, and the confirm-transfer button is
            // restored the same way as in branch 7.
            8 -> {
                val bleHelper = (target as AppPrefs).target as ActivityHolder
                Toast.makeText(
                    bleHelper.target as TransferPermissionActivity,
                    "权限转让失败: " + (argument as String?),
                    Toast.LENGTH_SHORT
                ).show()
                val bleController = bleHelper.target as TransferPermissionActivity
                bleController.secondaryButton.setEnabled(true)
                bleController.secondaryButton.setText("确认转让")
            }
            // Fills the unlock log from a JSON array. The progress bar and the refresh spinner are
            // cleared first, so they stop even if parsing fails.
            9 -> {
                val jsonPayload = argument
                val opener = (target as ResponseHandler).target as UnlockLogActivity
                opener.progressBar.setVisibility(8)
                val swipeRefresh = opener.refreshLayout
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false)
                }
                val logEntries = opener.records
                // The old records are cleared before parsing. If the argument is not a JSONArray,
                // the list stays empty and the empty view is shown.
                logEntries.clear()
                try {
                    if (jsonPayload is JSONArray) {
                        for (rowIndex in 0 until jsonPayload.length()) {
                            val row = jsonPayload.getJSONObject(rowIndex)
                            val entry = ProvisionRecord()
                            entry.timestamp = row.optLong("timestamp", 0L)
                            // The fields are stored under their own names: unlock_type in name,
                            // unlock_result in address, user_id in key, user_phone in value and
                            // user_name in code. Missing type and result values fall back to
                            // UNKNOWN.
                            entry.name = row.optString("unlock_type", "UNKNOWN")
                            entry.address = row.optString("unlock_result", "UNKNOWN")
                            val errorMessage = row.optString("error_message", null)
                            entry.key = row.optString("user_id", null)
                            entry.value = row.optString("user_phone", null)
                            entry.code = row.optString("user_name", null)
                            logEntries.add(entry)
                        }
                    }
                    opener.adapter.notifyDataSetChanged()
                    if (logEntries.isEmpty()) {
                        opener.emptyView.setVisibility(0)
                    } else {
                        opener.emptyView.setVisibility(8)
                    }
                } catch (error2: Exception) {
                    Log.e("UnlockLog", "解析开锁记录失败", error2)
                    Toast.makeText(opener, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
            // Drops the MAC from the pending set while holding that set's own monitor, so the
            // removal is serialized with any other code that synchronizes on the same object.
            10 -> {
                val sessionManager = target as LockStatusViewModel
                val deviceMac = argument as String?
                synchronized(sessionManager.pendingMacs) {
                    sessionManager.pendingMacs.remove(deviceMac)
                }
            }
            // Runs the task and then releases the semaphore. The finally block means a thread
            // waiting in acquire is released even when the task throws.
            11 -> {
                val task = target as Runnable
                val lock = argument as Semaphore
                try {
                    task.run()
                } finally {
                    lock.release()
                }
            }
            // Same behaviour as kind 11, with the roles swapped: here the semaphore is the target
            // and the task is the argument.
            13 -> {
                val task = argument as Runnable
                val lock = target as Semaphore
                try {
                    task.run()
                } finally {
                    lock.release()
                }
            }
            // Handles a local BLE connection timeout. The argument is an array whose first slot
            // holds the listener that was registered for the attempt.
            16 -> {
                val defaultLaunch = argument as Array<BleDeviceListener?>?
                val activity = target as DeviceConfigActivity
                // A finishing or destroyed activity is left alone: no toast, no teardown and no
                // button change.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, "本地蓝牙连接超时，请重试", Toast.LENGTH_LONG).show()
                    // Disconnecting and removing the listener are wrapped together, so any
                    // exception there is ignored and the confirm button below is still re-enabled.
                    try {
                        val controller = activity.bleController
                        if (controller != null) {
                            controller.disconnect()
                        }
                        val session = activity.bleSession
                        if (session != null) {
                            val launch = defaultLaunch!![0]
                            if (launch != null) {
                                session.removeListener(launch)
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                    activity.setConfirmEnabled(true)
                }
            }
            // Handles a local BLE connection failure. It shows a toast, removes the
            // PasswordWriteCallback listener from the session and re-enables confirm, but only
            // while the activity is still alive.
            17 -> {
                val activity = target as DeviceConfigActivity
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, "本地蓝牙连接失败，请重试", Toast.LENGTH_LONG).show()
                    val session = activity.bleSession
                    if (session != null) {
                        val callback = argument as PasswordWriteCallback
                        try {
                            session.removeListener(callback)
                        } catch (ignored: Exception) {
                        }
                    }
                    activity.setConfirmEnabled(true)
                }
            }
            // Shows the argument as a short toast on the device config activity.
            18 -> {
                val activity = target as DeviceConfigActivity
                Toast.makeText(activity, argument as String?, Toast.LENGTH_SHORT).show()
            }
            // Moves the cursor of the target field to the end of its text, then focuses the
            // argument field and puts its cursor at the end when that field has text.
            19 -> {
                val errorView = target as EditText
                val message = argument as EditText?
                try {
                    val errorText = errorView.getText()
                    errorView.setSelection(errorText.length)
                    // A null second field throws here. The catch below swallows the error, so the
                    // first field's cursor move still stands.
                    val errorField = message!!
                    errorField.requestFocus()
                    val errorEditable = errorField.getText()
                    if (errorEditable.length > 0) {
                        errorField.setSelection(errorEditable.length)
                    }
                } catch (ignored: Exception) {
                }
            }
            // Handles a failed remote password change. For a live activity it shows the reason
            // with a retry hint and re-enables the confirm button.
            20 -> {
                val activity = (target as RemotePasswordCallback).activity
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(
                        activity,
                        "远程修改密码失败: " + (argument as String?) + "，请重试",
                        Toast.LENGTH_LONG
                    ).show()
                    activity.setConfirmEnabled(true)
                }
            }
            // Same failure handling as kind 20, but the activity is reached through the callback's
            // state. It checks finishing and destroyed in two separate steps.
            21 -> {
                val state = (target as PasswordChangeCallback).state
                if (!state.activity.isFinishing()) {
                    val activity = state.activity
                    if (!activity.isDestroyed()) {
                        Toast.makeText(
                            activity,
                            "远程修改密码失败: " + (argument as String?) + "，请重试",
                            Toast.LENGTH_LONG
                        ).show()
                        activity.setConfirmEnabled(true)
                    }
                }
            }
            // Shows why the device information could not be loaded from the server and then
            // finishes the config activity.
            22 -> {
                val callback = target as SyncCallback
                val errorMessage = argument as String?
                val message = "从服务器获取设备信息失败: " + errorMessage
                val activity = callback.target as DeviceConfigActivity
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            // Clears, disables and hides every EditText in the argument array, then hides the
            // parent of the view with the given id if that view exists in the layout.
            23 -> {
                val holder = target as ActivityHolder
                for (etBox in argument as Array<EditText>) {
                    etBox.setText("")
                    etBox.setEnabled(false)
                    etBox.setVisibility(8)
                }
                val activity = holder.activity as DeviceConfigActivity
                val decorView = activity.findViewById<View>(2131231187)
                if (decorView != null) {
                    // It is the parent of the found view that gets hidden, not the view itself. A
                    // missing view or a missing parent is skipped.
                    val confirmButton = decorView.getParent() as View?
                    if (confirmButton != null) {
                        confirmButton.setVisibility(8)
                    }
                }
            }
            // Shows a modification failure toast, then re-enables the confirm button so the user
            // can try again.
            24 -> {
                val msg = argument as String?
                val activity = (target as LockCallback).activity as DeviceConfigActivity
                Toast.makeText(activity, "修改失败: " + msg, Toast.LENGTH_SHORT).show()
                activity.setConfirmEnabled(true)
            }
            // Starts device probing after creation. A scan state that is already registered is
            // skipped; otherwise it probes with the passed gateway and permission maps when they
            // exist.
            25 -> {
                val holder = target as MainActivity
                val scanState = holder.scanState
                if (scanState != null && !scanState.registered) {
                    val mappingRef = argument as AtomicReference<SyncResultMaps?>
                    val mapping = mappingRef.get()
                    if (mapping != null) {
                        val gatewayCount = mapping.gateways.size
                        val gatewayMac = mapping.gateways
                        scanState.runProbe(true, gatewayMac, mapping.remotePermissions)
                    } else {
                        Log.w("MainActivity", "【onCreate】直接传递的权限映射为空，回退到ViewModel读取")
                        // When no mapping was passed, it probes with both maps null. The log says
                        // the maps are then read from the ViewModel instead.
                        scanState.runProbe(true, null as HashMap<String?, String?>?, null as HashMap<String?, Boolean?>?)
                    }
                }
                val detector = holder.directDetectionManager
                val devices = holder.devices
                // Direct detection runs only when both the manager and a non-empty device list
                // exist. Otherwise it just logs that probing was skipped.
                if (detector == null || devices == null || devices.isEmpty()) {
                    Log.w("MainActivity", "【任务7-onCreate】DirectDetectionManager或设备列表为空，跳过探测")
                } else {
                    val size = devices.size
                    detector.probeDevices(devices)
                }
            }
            // Stores the new intent on the activity before handling it, so later reads of the
            // activity's intent return this one as well.
            26 -> {
                val resultCode = target as MainActivity
                val result = argument as Intent
                resultCode.setIntent(result)
                resultCode.handleLaunchIntent(result)
            }
            // Initializes the API client with the activity. A user id and the permission share
            // manager are set up only when the session has a non-empty user id.
            27 -> {
                val statusViewModel = argument as SessionManager
                val activity = target as MainActivity
                try {
                    val apiClient = ApiClient.getInstance()
                    apiClient.init(activity)
                    val userId = statusViewModel.userId as String?
                    if (userId != null && !userId.isEmpty()) {
                        apiClient.userId = userId
                        val permissionManager = PermissionShareManager.getInstance()
                        permissionManager.init(activity, userId)
                    }
                } catch (error: Exception) {
                    // A failure during initialization is logged and not rethrown, so the task ends
                    // normally.
                    Log.e("MainActivity", "ApiClient初始化失败", error)
                }
            }
            28 -> {
                val holder = target as MainViewUpdater
                val previousCount = holder.activity.devices.size
                val resultDevices = argument as ArrayList<BluetoothDevice?>
                val nextCount = resultDevices.size
                val oldDevices = holder.activity.devices
                // The comparison is only made when the counts are equal. It uppercases every
                // address, so for example aa:01 and AA:01 count as the same device, and devices
                // without an address are ignored.
                if (previousCount == nextCount) {
                    // Same addresses as before: nothing to update
                    val oldMacs = HashSet<String>()
                    for (deviceItem in oldDevices) {
                        val currentMac = deviceItem?.address
                        if (deviceItem != null && currentMac != null) {
                            oldMacs.add(currentMac.uppercase(Locale.getDefault()))
                        }
                    }
                    val newMacs = HashSet<String>()
                    for (deviceItem in resultDevices) {
                        val currentMac = deviceItem?.address
                        if (deviceItem != null && currentMac != null) {
                            newMacs.add(currentMac.uppercase(Locale.getDefault()))
                        }
                    }
                    // Equal address sets return before any list, sort or view change, even when
                    // the order of the new list differs.
                    if (oldMacs == newMacs) {
                        return
                    }
                }
                oldDevices.clear()
                oldDevices.addAll(resultDevices)
                run {
                    // The default sort is only considered when a device manager exists and the
                    // list is not empty. It works on a copy, so the live list changes only once
                    // sorting and saving are done.
                    if (holder.activity.deviceManager != null && !oldDevices.isEmpty()) {
                        val sorted = ArrayList<BluetoothDevice?>(oldDevices)
                        val manager = holder.activity.deviceManager
                        val masterDevices = sorted
                        if (masterDevices.isEmpty()) return@run
                        try {
                            // The default sort is applied only while every device still has sort order 0
                            var referenceOrder = -1
                            // Devices with a null or empty address are skipped. The first valid
                            // device sets the reference order, and any device that differs aborts
                            // the sort. For example, orders 0,0,0 get sorted, 0,2,1 do not, and if
                            // no device is valid the reference stays -1 and nothing happens.
                            for (deviceItem in masterDevices) {
                                val currentMac = deviceItem?.address
                                if (deviceItem == null || currentMac == null || currentMac.isEmpty()) continue
                                val currentOrder = deviceItem.sortOrder
                                if (referenceOrder == -1) {
                                    referenceOrder = currentOrder
                                    continue
                                }
                                if (currentOrder != referenceOrder) {
                                    return@run
                                }
                            }
                            if (referenceOrder != 0) {
                                return@run
                            }
                            Collections.sort<BluetoothDevice?>(masterDevices, SortComparator(7))
                            // The sorted order replaces the list in memory below even when saving
                            // it fails. Only the failure is logged.
                            if (manager.saveOrder(masterDevices)) {
                                val size = masterDevices.size
                            } else {
                                Log.w("DeviceManager", "默认排序已应用但保存失败")
                            }
                        } catch (error: Exception) {
                            Log.e("DeviceManager", "检查并应用默认排序出错", error)
                            return@run
                        }
                        oldDevices.clear()
                        oldDevices.addAll(masterDevices)
                        val count = oldDevices.size
                    }
                }
                // The view model gets its own copy of the list, so later changes to the activity's
                // device list do not change the value it already holds.
                holder.activity.mainViewModel?.let {
                    val syncMapping = ArrayList<BluetoothDevice?>(oldDevices)
                    val localList = ArrayList<BluetoothDevice?>(syncMapping)
                    it.deviceList.setValue(localList)
                    val syncMappingSize = syncMapping.size
                }
                // The layout manager is updated and the adapter refreshed after each list change
                // that did not return early.
                holder.activity.updateLayoutManager()
                holder.activity.deviceAdapter?.refreshList()
            }
            else -> {
                // Applies incoming battery levels, given as a map from device key to level, using
                // the level already stored in the view model's battery map.
                val localCompletion = target as MainViewUpdater
                val onbInstance = argument as HashMap<String, Int?>
                val count = onbInstance.size
                val onboardingResponse = onbInstance.entries.iterator()
                while (onboardingResponse.hasNext()) {
                    val entry = onboardingResponse.next()
                    val baseRequest = entry.key
                    val levelValue = entry.value
                    // A null level in the map throws here and stops the rest of the loop.
                    val baseController = levelValue!!
                    val baseActivity = localCompletion.activity
                    val promptState = BatteryUtil.getBatteryMap(baseActivity.mainViewModel)[baseRequest] as Int?
                    (promptState ?: "null").toString()
                    // Only incoming levels from 1 to 5 are considered. Levels such as 0 or 6 are
                    // ignored entirely.
                    if (baseController > 0 && baseController <= 5) {
                        // If the stored level is valid and differs, it calls reportBattery with
                        // the stored value. If the stored level is missing or invalid, it stores
                        // the incoming level. For example, incoming 3 with stored 4 reports 4, and
                        // incoming 3 with nothing stored sets 3.
                        if (promptState != null && BatteryUtil.isValidLevel(promptState)) {
                            if (promptState != levelValue) {
                                MainActivity.reportBattery(baseActivity, baseRequest, promptState)
                            }
                        } else {
                            MainActivity.setDeviceBattery(baseActivity, baseRequest, baseController)
                        }
                    }
                }
            }
        }
    }
}
