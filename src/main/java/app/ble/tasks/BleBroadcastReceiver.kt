/*
 * Routes broadcasts to one of many handlers chosen by the integer kind fixed at construction, and
 * casts target to the type that branch expects. A kind paired with a target of another type throws
 * ClassCastException at the first cast. Most branches filter on the intent action, read extras,
 * and hand the work to the main thread through runOnUiThread, a Handler post, or a delayed post of
 * a small task object built with an integer selector plus the receiver or target. The MainActivity
 * branch also keeps per-lock state on the activity (update times, pending refresh) between
 * broadcasts, so repeated lock status updates are throttled and their UI refreshes debounced.
 */
package app.ble.tasks

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.ui.LockPermissionCenterActivity
import com.telrirel.bledemo.ui.RemoteControlCenterActivity
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity
import com.telrirel.bledemo.ui.RemoteControllerListActivity
import com.telrirel.bledemo.ui.RemoteUnlockActivity
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity

import java.util.Locale

import app.dispatch.ActionDispatcher
import app.dispatch.AuthCallback
import app.dispatch.PermissionTaskRunnable
import app.util.DirectDetector
import app.permission.share.DetectionManager
import app.permission.share.RemoteControllerManager
import app.lock.PermissionsUiUpdater
import app.lock.ActivityTask
import app.lock.SyncResultTask
import app.lock.CallbackRunner
import app.lock.SharedPermissionsTask
import app.lock.sync.BackgroundTask as SyncBackgroundTask
import app.api.BackgroundTask
import app.activity.NetworkMonitor
import app.lock.callback.MainActivityAction
import app.lock.callback.ActivityHolder2
import session.SessionManager
import androidx.work.Logger
import androidx.work.impl.constraints.trackers.BatteryChargingTracker
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.constraints.trackers.StorageNotLowTracker
import ble.sort.DeviceStatusTask
import app.battery.BatteryUtil

// 按 kind 选择处理逻辑，target 为对应的接收方
class BleBroadcastReceiver(
    val kind: Int,
    @JvmField val target: Any
) : BroadcastReceiver() {

    /** The tasks read the target as a field or through getTarget. */
    fun getTarget(): Any = target

    /**
     * Branches differ in how they treat a null intent: kinds 2, 5, 6, 8 and the default branch
     * check for null and do nothing, while kinds 0, 1, 3, 4, 7 and 9 dereference it with !! and
     * throw NullPointerException instead. Kind 10 never reads the intent.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // The tracker's class chooses the broadcast family. 0 (charging) handles power and charging, 1
                // handles battery low and okay, and any other value handles device storage. Each
                // maps onto a boolean state.
                when (target) {
                    is BatteryChargingTracker -> {
                        // An intent with no action returns before logging, so the tracker state is
                        // untouched.
                        val action = intent!!.action ?: return
                        Logger.get().debug(Logger.tagWithPrefix("BatteryChrgTracker"), "Received $action")

                        // BatteryManager's ACTION_CHARGING and ACTION_DISCHARGING are treated the
                        // same as power connected and disconnected; any other action is logged but
                        // leaves state unchanged.
                        when (action) {
                            Intent.ACTION_POWER_CONNECTED, BatteryManager.ACTION_CHARGING -> {
                                target.state = true
                            }
                            Intent.ACTION_POWER_DISCONNECTED, BatteryManager.ACTION_DISCHARGING -> {
                                target.state = false
                            }
                        }
                    }
                    is BatteryNotLowTracker -> {
                        if (intent!!.action == null) return

                        Logger.get().debug(Logger.tagWithPrefix("BatteryNotLowTracker"), "Received ${intent.action}")
                        intent.action

                        when (intent.action) {
                            // The tracker's state means "battery not low", so the LOW action maps
                            // to false and OKAY to true.
                            Intent.ACTION_BATTERY_LOW -> {
                                target.state = false
                            }
                            Intent.ACTION_BATTERY_OKAY -> {
                                target.state = true
                            }
                        }
                    }
                    is StorageNotLowTracker -> {
                        if (intent!!.action == null) return

                        Logger.get().debug(Logger.tagWithPrefix("StorageNotLowTracker"), "Received ${intent.action}")
                        intent.action

                        when (intent.action) {
                            // The state means "storage not low": the LOW action maps to false and
                            // OK to true, and other actions change nothing.
                            Intent.ACTION_DEVICE_STORAGE_LOW -> {
                                target.state = false
                            }
                            Intent.ACTION_DEVICE_STORAGE_OK -> {
                                target.state = true
                            }
                        }
                    }
                }
            }
            1 -> {
                if ("com.telrirel.bledemo.LOCK_STATUS_UPDATED" == intent!!.action) {
                    val lockMac = intent.getStringExtra("lockMac")
                    val online = intent.getBooleanExtra("online", false)
                    // The -1 default marks a broadcast with no battery extra, which the battery >=
                    // 0 test below uses to pick the task type. Example: battery 3 posts
                    // SyncResultTask, and a missing extra (-1) posts DeviceStatusTask.
                    val battery = intent.getIntExtra("battery", -1) // 获取电量信息

                    val target = target as DetectionManager
                    
                    // 通知所有相关Activity更新状态
                    if (!lockMac.isNullOrEmpty()) {
                        // Locking the listeners list's monitor keeps code that also synchronizes
                        // on it from adding or removing listeners while this loop walks the list.
                        synchronized(target.listeners) {
                            (target.listeners as ArrayList<ActivityHolder2>).forEach { listener ->
                                try {
                                    // 创建适配的状态更新对象，包含电量信息
                                    if (battery >= 0) {
                                        // 带电量信息的状态更新
                                        listener.activity.runOnUiThread(SyncResultTask(listener, lockMac, online, battery))
                                    } else {
                                        // 仅状态信息的更新
                                        listener.activity.runOnUiThread(DeviceStatusTask(2, listener, lockMac, online))
                                    }
                                } catch (e: Exception) {
                                    // Each listener is wrapped in its own try, so a failure for
                                    // one listener is logged and the remaining listeners are still
                                    // notified.
                                    android.util.Log.e("DirectDetectionManager", "通知监听器失败", e)
                                }
                            }
                        }
                    } else {
                        // With a null or empty lockMac no listener is notified; only this warning
                        // is written.
                        android.util.Log.w("DirectDetectionManager", "设备MAC地址为空，无法处理状态更新")
                    }
                }
            }
            2 -> {
                if (intent != null) {
                    val action = intent.action
                    // Only two actions act here: remote data changes, and the MQTT connection
                    // event checked below; any other action is ignored.
                    val isRemoteDataChanged = "com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == action
                    val target = target as DirectDetector

                    if (isRemoteDataChanged) {
                        // The callback is posted only when primaryTask is set; CallbackRunner gets
                        // this receiver and selector 0, and the MQTT branch uses selector 1 with
                        // secondaryTask.
                        if (target.primaryTask != null) {
                            (target.host as MainActivity).runOnUiThread(CallbackRunner(this, 0))
                        }
                    } else if ("com.telrirel.bledemo.MQTT_CONNECTED" == action) {
                        if (target.secondaryTask != null) {
                            (target.host as MainActivity).runOnUiThread(CallbackRunner(this, 1))
                        }
                    }
                }
            }
            3 -> {
                val action = intent!!.action

                if ("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == action || "com.telrirel.bledemo.ACTION_DEVICES_UPDATED" == action) {

                    // Both actions schedule the same ActionDispatcher(18) on the main looper 500
                    // ms later. Nothing cancels an earlier post, so two broadcasts 100 ms apart
                    // run the dispatcher twice.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(ActionDispatcher(18, this), 500L)
                } else if ("com.telrirel.bledemo.SHARE_STATUS_CHANGED" == action) {
                    val activity = target as LockPermissionCenterActivity
                    // Each action below wraps reading extras and posting the task in its own try,
                    // so a failure is logged instead of escaping onReceive.
                    try {
                        val lockMac = intent.getStringExtra("lockMac")
                        val newStatus = intent.getStringExtra("newStatus")
                        val timestamp = intent.getLongExtra("timestamp", 0L)

                        // Both lockMac and newStatus must be non-empty before
                        // PermissionTaskRunnable (selector 10) is posted to the UI thread.
                        if (!TextUtils.isEmpty(lockMac) && !TextUtils.isEmpty(newStatus)) {
                            activity.runOnUiThread(PermissionTaskRunnable(activity, lockMac, newStatus, 10))
                        } else {
                            Log.w("LockPermissionCenter", "分享状态变更广播参数无效")
                        }
                    } catch (e: Exception) {
                        Log.e("LockPermissionCenter", "处理分享状态变更广播异常", e)
                    }
                } else if ("com.telrirel.bledemo.PERMISSION_TRANSFERRED" == action) {
                    val activity = target as LockPermissionCenterActivity
                    try {
                        val lockMac = intent.getStringExtra("lockMac")
                        val fromUserId = intent.getStringExtra("fromUserId")
                        val toUserId = intent.getStringExtra("toUserId")
                        val timestamp = intent.getLongExtra("timestamp", 0L)

                        // All three ids must be non-empty; otherwise only a warning is logged and
                        // no cache entry is cleared.
                        if (!TextUtils.isEmpty(lockMac) && !TextUtils.isEmpty(fromUserId) && !TextUtils.isEmpty(toUserId)) {
                            val currentUserId = SessionManager.getInstance().userId as String?

                            // 清除该锁在转出方、接收方和当前用户下的缓存数据
                            val cacheManager = activity.labelCache
                            // The clearing calls finish before ActivityTask(4) is handed to the UI
                            // thread, so that task starts after the three cache entries for this
                            // lock are gone; with no cache the refresh is still posted.
                            if (cacheManager != null) {
                                cacheManager.clearStatus(lockMac, fromUserId)
                                cacheManager.clearStatus(lockMac, toUserId)
                                cacheManager.clearStatus(lockMac, currentUserId)
                            }

                            activity.runOnUiThread(ActivityTask(activity, 4))
                        } else {
                            Log.w("LockPermissionCenter", "权限转让广播参数无效")
                        }
                    } catch (e: Exception) {
                        Log.e("LockPermissionCenter", "处理权限转让广播异常", e)
                    }
                } else if ("com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE" == action) {
                    val activity = target as LockPermissionCenterActivity
                    try {
                        val lockMac = intent.getStringExtra("lockMac")
                        val userIds = intent.getStringArrayExtra("userIds")
                        val success = intent.getBooleanExtra("success", false)

                        // Only lockMac is checked, so ActivityTask(3) is posted whether the
                        // success extra is true or false.
                        if (!TextUtils.isEmpty(lockMac)) {
                            activity.runOnUiThread(ActivityTask(activity, 3))
                        } else {
                            Log.w("LockPermissionCenter", "跨用户同步完成广播参数无效")
                        }
                    } catch (e: Exception) {
                        Log.e("LockPermissionCenter", "处理跨用户同步完成广播异常", e)
                    }
                } else if ("com.telrirel.bledemo.USER_STATE_SYNC_FAILED" == action) {
                    val activity = target as LockPermissionCenterActivity
                    try {
                        val lockMac = intent.getStringExtra("lockMac")
                        val error = intent.getStringExtra("errorMessage")

                        // A non-empty lockMac logs the error text and posts ActivityTask with
                        // selector 2, the failure counterpart of selector 3.
                        if (!TextUtils.isEmpty(lockMac)) {
                            Log.w("LockPermissionCenter", "处理跨用户同步失败广播: lockMac=$lockMac, error=$error")
                            activity.runOnUiThread(ActivityTask(activity, 2))
                        } else {
                            Log.w("LockPermissionCenter", "跨用户同步失败广播参数无效")
                        }
                    } catch (e: Exception) {
                        Log.e("LockPermissionCenter", "处理跨用户同步失败广播异常", e)
                    }
                } else if ("com.telrirel.bledemo.SYNC_RESULT" == action) {
                    val activity = target as LockPermissionCenterActivity
                    try {
                        // Missing extras fall back to false for success and 0 for retryCount, so a
                        // bare SYNC_RESULT broadcast is reported as a failed sync with no retries.
                        val success = intent.getBooleanExtra("success", false)
                        val message = intent.getStringExtra("message")
                        val timestamp = intent.getLongExtra("timestamp", 0L)
                        val retryCount = intent.getIntExtra("retryCount", 0)

                        // 把同步结果交给UI线程处理
                        activity.runOnUiThread(SyncResultTask(activity, success, message, retryCount))
                    } catch (e: Exception) {
                        Log.e("LockPermissionCenter", "处理同步结果广播异常", e)
                    }
                }
            }
            4 -> {
                // Only remote data changes act here; other actions are ignored.
                if ("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == intent!!.action) {

                    val target = target as RemoteControlCenterActivity
                    // The filter is reapplied after the reload, for the tab currently selected, so
                    // the new controller list is shown through the tab the user is on.
                    target.loadControllers()
                    target.applyTabFilter(target.tabLayout.selectedTabPosition)
                }
            }
            5 -> {
                if (intent != null) {
                    val target = target as RemoteControllerDetailActivity
                    // Broadcasts arriving before a controller is set are ignored.
                    if (target.controller != null && "com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == intent.action) {
                        // A missing remote_id gives -1, and the device_id can still match.
                        // Example: remote_id absent and device_id equal to the controller's
                        // deviceId still triggers the reload.
                        val remoteId = intent.getLongExtra("remote_id", -1L)
                        val deviceId = intent.getStringExtra("device_id")

                        val controller = target.controller
                        if (remoteId == controller.controllerId ||
                            (deviceId != null && deviceId == controller.deviceId)) {

                            // The controller is reloaded by its own id first, then its slots and
                            // status are refreshed.
                            target.loadController(target.controller.controllerId)
                            target.loadSlots()
                            target.updateStatus()
                        }
                    }
                }
            }
            6 -> {
                // Any other action, or a null intent, leaves the list as it is.
                if (intent != null && "com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == intent.action) {

                    (target as RemoteControllerListActivity).refreshList()
                }
            }
            7 -> {
                if ("com.telrirel.bledemo.LOCK_STATUS_UPDATED" == intent!!.action) {
                    val updatedLockId = intent.getStringExtra("lockMac")
                    val online = intent.getBooleanExtra("online", false)

                    // 只有当通知的锁是当前界面锁时才更新
                    if (updatedLockId != null) {
                        val target = target as RemoteUnlockActivity
                        val formViewModel = target.viewModel
                        if (formViewModel != null) {
                            // The view model's searchText holds the current lock id. A null value
                            // becomes an empty string, which only an empty lockMac extra would
                            // match; the comparison ignores case.
                            val currentLockId = formViewModel.searchText.getValue() as String?
                            if (updatedLockId.equals(currentLockId ?: "", ignoreCase = true)) {
                                // The online flag is written into the saving LiveData through
                                // setValue, LiveData's main-thread setter.
                                target.viewModel.saving.setValue(online)
                            }
                        }
                    }
                }
            }
            8 -> {
                if (intent != null) {
                    val action = intent.action
                    val lockMac = intent.getStringExtra("lockMac")

                    // Broadcasts without a lockMac, or for a lock other than the activity's
                    // (compared ignoring case), are ignored before the action is examined.
                    if (!TextUtils.isEmpty(lockMac)) {
                        val activity = target as SharedPermissionsManageActivity
                        if (lockMac.equals(activity.lockMac, ignoreCase = true)) {
                            if ("com.telrirel.bledemo.PERMISSION_CHANGED" == action) {
                                val permissionAction = intent.getStringExtra("action")

                                // PermissionsUiUpdater(11) is posted through the activity's own
                                // handler, not runOnUiThread.
                                activity.handler.post(PermissionsUiUpdater(activity, 11))
                            } else if ("com.telrirel.bledemo.PERMISSION_TRANSFERRED" == action) {
                                val fromUserId = intent.getStringExtra("fromUserId")
                                val toUserId = intent.getStringExtra("toUserId")

                                // Without a session user id the broadcast is ignored.
                                val currentUserId = SessionManager.getInstance().userId as String? ?: return
                                // Only the two users in the transfer get a refresh. Example:
                                // session user "u1", from "u1", to "u2" posts
                                // PermissionTaskRunnable(15); a session user "u3" posts nothing.
                                if (currentUserId == fromUserId || currentUserId == toUserId) {
                                    activity.handler.post(PermissionTaskRunnable(activity, currentUserId, toUserId, 15))
                                }
                            } else if ("com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE" == action) {
                                // The lockMac extra is read and checked again inside this try,
                                // against the same activity lockMac as the outer test.
                                try {
                                    val lockMac = intent.getStringExtra("lockMac")
                                    val userIds = intent.getStringArrayExtra("userIds")
                                    val success = intent.getBooleanExtra("success", false)

                                    if (!TextUtils.isEmpty(lockMac) && lockMac.equals(activity.lockMac, ignoreCase = true)) {
                                        // Selector 10 on PermissionsUiUpdater refreshes after a
                                        // completed sync, while selector 11 above handles a
                                        // permission change.
                                        activity.runOnUiThread(PermissionsUiUpdater(activity, 10))
                                    }
                                } catch (e: Exception) {
                                    Log.e("SharedPermissionsManage", "处理跨用户同步完成广播异常", e)
                                }
                            } else if ("com.telrirel.bledemo.USER_STATE_SYNC_FAILED" == action) {
                                try {
                                    val lockMac = intent.getStringExtra("lockMac")
                                    val error = intent.getStringExtra("errorMessage")

                                    if (!TextUtils.isEmpty(lockMac) && lockMac.equals(activity.lockMac, ignoreCase = true)) {
                                        Log.w("SharedPermissionsManage", "处理跨用户同步失败广播: error=$error")
                                        // The error text goes to SharedPermissionsTask with
                                        // selector 0; it may be null when the extra is missing.
                                        activity.runOnUiThread(SharedPermissionsTask(activity, error, 0))
                                    }
                                } catch (e: Exception) {
                                    Log.e("SharedPermissionsManage", "处理跨用户同步失败广播异常", e)
                                }
                            }
                        }
                    }
                }
            }
            9 -> {
                if ("android.net.conn.CONNECTIVITY_CHANGE" == intent!!.action) {
                    val target1 = target as NetworkMonitor
                    // The flag is read before and after checkConnectivity(), so i and i2 capture
                    // the connection state across that call.
                    val i = if (target1.connected.get()) {
                        1
                    } else {
                        0
                    }
                    target1.checkConnectivity()
                    val i2 = if (target1.connected.get()) {
                        1
                    } else {
                        0
                    }
                    // 网络由断开变为连接时才通知
                    if (i == 0 && i2 == 1) {
                        // Only a change from disconnected to connected notifies. Example: before
                        // false and after true gives i=0, i2=1 and calls onReconnected; true to
                        // true or true to false does nothing.
                        NetworkMonitor.onReconnected(target1)
                    }
                }
            }
            // Every broadcast reaching this kind reapplies day/night mode, whatever its action.
            10 -> {
                (target as AppCompatDelegate).applyDayNight()
            }
            else -> {
                // Every kind not listed above lands here, negative values included. The action
                // tests below are separate ifs, but since the action is a single string at most
                // one of them matches.
                if (intent != null) {
                    val action = intent.action
                    val target = target as MainActivity

                    if ("com.telrirel.bledemo.ACTION_DEVICES_UPDATED" == action) {
                        val newLockMac = intent.getStringExtra("new_lock_mac")
                        val updatedLockMac = intent.getStringExtra("updated_lock_mac")
                        val updatedLockName = intent.getStringExtra("updated_lock_name")


                        target.devices?.size ?: 0


                        Thread.currentThread().name

                        // BackgroundTask gets this receiver, the three lock extras (each possibly
                        // null) and selector 14.
                        target.runOnUiThread(BackgroundTask(this, newLockMac, updatedLockMac, updatedLockName, 14))
                    }

                    if ("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED" == action) {
                        val changeType = intent.getStringExtra("change_type")
                        val deviceId = intent.getStringExtra("device_id")


                        // A status update needs a non-empty device_id; force_sync_completed posts
                        // MainActivityAction(1) instead, and other change types are ignored.
                        if ("controller_status_updated" == changeType && deviceId != null && !deviceId.isEmpty()) {
                            // 处理单个网关在线状态更新
                            try {

                                // The manager is initialized with the activity before each lookup,
                                // so findControllerByDeviceId runs on an initialized instance.
                                val manager = RemoteControllerManager.getInstance()
                                manager.init(target)

                                // 获取该设备对应的控制器
                                val controller = manager.findControllerByDeviceId(deviceId)

                                if (controller != null) {
                                    // 检查UI中的状态是否与缓存一致，如果不一致才更新
                                    val currentUiStatus = MainActivity.getRemoteOnlineStatusMap(target).get(deviceId) as Boolean?
                                    val cachedStatus = controller.isOnline

                                    // 比较状态，只有在状态真正不同时才更新UI
                                    if (currentUiStatus == null || currentUiStatus != cachedStatus) {
                                        // Example: no UI entry (null) updates the gateway; UI true
                                        // with cache false updates it; UI and cache both true skip
                                        // the call.
                                        MainActivity.updateGatewayOnline(target, deviceId, cachedStatus)
                                    } 
                                } 
                            } catch (e: Exception) {
                                // A failure here is logged as a warning and the remaining action
                                // checks still run.
                                android.util.Log.w("MainActivity", "处理本地网关状态更新失败", e)
                            }
                        } else if ("force_sync_completed" == changeType) {
                            // 处理强制同步完成
                            target.runOnUiThread(MainActivityAction(this, 1))
                        }
                    }

                    if ("com.telrirel.bledemo.GATEWAY_STATUS_UPDATED" == action) {
                        val gatewayId = intent.getStringExtra("gatewayId")
                        val online = intent.getBooleanExtra("isOnline", false)
                        val locksJson = intent.getStringExtra("locksJson")


                        locksJson?.isEmpty() ?: true

                        // The gateway id must be non-empty; locksJson is passed through even when
                        // null or empty.
                        if (gatewayId != null && !gatewayId.isEmpty()) {
                            // 执行网关状态更新
                            target.runOnUiThread(SyncBackgroundTask(this, gatewayId, online, locksJson))
                        } else {
                            android.util.Log.w("MainActivity", "【广播接收】GATEWAY_STATUS_UPDATED广播中gatewayId为空，跳过处理")
                        }
                    }

                    if ("com.telrirel.bledemo.LOCK_SYNCED_TO_SERVER" == action) {
                        val syncedLockMac = intent.getStringExtra("lockMac")
                        if (syncedLockMac != null && !syncedLockMac.isEmpty()) {
                            // Battery levels are keyed by uppercase MAC. Example: "aa:bb" becomes
                            // "AA:BB", and a cached value of 3 is reported while 0 or 6 is not.
                            val upperMac = syncedLockMac.uppercase(Locale.getDefault())
                            val viewModel = target.mainViewModel
                            if (viewModel != null) {
                                val batteryLevels = viewModel.batteryLevels.getValue() as Map<String, Int>?
                                // 缓存中有有效电量(1-5)时交给MainActivity处理
                                if (batteryLevels != null) {
                                    val cachedValue = batteryLevels[upperMac]
                                    if (cachedValue != null && cachedValue in 1..5) {
                                        MainActivity.reportBattery(target, upperMac, cachedValue)
                                    }
                                }
                            }
                        }
                    }

                    if ("com.telrirel.bledemo.LOCK_DELETED" == action) {
                        val deletedLockMac = intent.getStringExtra("lockMac")
                        val deleteReason = intent.getStringExtra("deleteReason")

                        // PermissionTaskRunnable gets this receiver, the deleted lock's MAC and
                        // the reason (either may be null) with selector 23.
                        target.runOnUiThread(PermissionTaskRunnable(this, deletedLockMac, deleteReason, 23))
                    }

                    if ("com.telrirel.bledemo.GATEWAY_DELETED" == action) {
                        val deletedGatewayId = intent.getStringExtra("gatewayId")


                        target.runOnUiThread(MainActivityAction(this, 2))
                    }

                    if ("com.telrirel.bledemo.PERMISSION_CHANGED" == action) {
                        val lockMac = intent.getStringExtra("lockMac")
                        val permissionAction = intent.getStringExtra("action")
                        val needReloadDevices = intent.getBooleanExtra("needReloadDevices", false)


                        // The reload flag defaults to false when the extra is missing; it is
                        // passed with the lockMac to DeviceStatusTask.
                        target.runOnUiThread(DeviceStatusTask(this, needReloadDevices, lockMac))
                    }

                    if ("com.telrirel.bledemo.LOCK_STATUS_UPDATED" == action) {
                        val lockMac = intent.getStringExtra("lockMac")
                        val online = intent.getBooleanExtra("online", false)
                        // The default 0 lies outside the valid range 1..5, so a broadcast without
                        // a battery extra never overwrites a stored level.
                        val battery = intent.getIntExtra("battery", 0)

                        if (lockMac == null || lockMac.isEmpty()) {
                            return
                        }

                        // Online states, battery levels, names and update times are all looked up
                        // by the uppercased MAC.
                        val upperMac = lockMac.uppercase(Locale.getDefault())
                        val cachedOnlineMap = target.getRemoteOnlineStates()
                        BatteryUtil.getBatteryMap(target.mainViewModel)
                        val lockNameMap = MainActivity.getLockNameMap(target)

                        val lastOnlineStatus = cachedOnlineMap[upperMac] as Boolean?
                        val lastBatteryLevel = BatteryUtil.getBatteryMap(target.mainViewModel)[upperMac] as Int?

                        lockNameMap.size
                        if (lockNameMap.containsKey(upperMac)) {
                            lockNameMap[upperMac]
                        }

                        val currentTime = System.currentTimeMillis()
                        val lastUpdateTime = target.lastStatusUpdateTimes[upperMac] as Long?
                        
                        // 状态与电量都未变化，或5秒内在线状态未变化时，忽略本次广播
                        if ((lastOnlineStatus != null && lastOnlineStatus == online &&
                            (battery < 1 || battery > 5 || (lastBatteryLevel != null && lastBatteryLevel == battery))) ||
                            (lastUpdateTime != null && currentTime - lastUpdateTime < 5000 &&
                            lastOnlineStatus != null && lastOnlineStatus == online)) {
                            // Example: last online true, now true, battery 0 returns. Last online
                            // true, now true, battery 3 against a stored 2, last update 2 s ago,
                            // also returns, so a battery change within 5 s of an unchanged online
                            // state is dropped. The same case 6 s later goes on.
                            return
                        }

                        // 记录当前更新时间
                        target.lastStatusUpdateTimes[upperMac] = currentTime

                        val shouldRefreshUi = if (lastOnlineStatus != null && lastOnlineStatus == online && 
                            (battery < 1 || battery > 5 || (lastBatteryLevel != null && lastBatteryLevel == battery))) {
                            false
                        } else {
                            true
                        }

                        // The online state is stored for every broadcast that passes the filter;
                        // the battery is stored only when it is in 1..5.
                        MainActivity.updateRemoteOnlineStatus(target, upperMac, online)

                        if (battery >= 1 && battery <= 5) {
                            MainActivity.setDeviceBattery(target, upperMac, battery)
                        }

                        if (shouldRefreshUi) {
                            // 取消之前的延迟刷新任务
                            target.pendingRefresh?.let { target.refreshHandler.removeCallbacks(it) }

                            val refreshRunnable = app.dispatch.AuthCallback(22, this)
                            // Storing the runnable lets the next broadcast cancel it. Example:
                            // three updates 100 ms apart leave only the last AuthCallback(22),
                            // which runs 300 ms after the last update.
                            target.pendingRefresh = refreshRunnable

                            // 延迟300ms后刷新UI
                            target.refreshHandler.postDelayed(refreshRunnable, 300)
                        }
                    }

                    if ("android.bluetooth.adapter.action.STATE_CHANGED" == action) {
                        // A missing extra gives BluetoothAdapter.ERROR, which matches neither
                        // branch, and turning-on or turning-off states are ignored as well.
                        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                        if (state == BluetoothAdapter.STATE_ON) {
                            // MainActivityAction(3) runs 500 ms after the adapter reports
                            // STATE_ON, posted through the activity's main handler.
                            target.mainHandler.postDelayed(MainActivityAction(this, 3), 500)
                        } else if (state == BluetoothAdapter.STATE_OFF) {
                            val scanner = target.eventHandler
                            // On STATE_OFF the scan is stopped only when an event handler exists
                            // and reports it is scanning.
                            if (scanner != null && scanner.scanning) {
                                scanner.stopScan()
                            }
                        }
                    }
                }
            }
        }
    }
}
