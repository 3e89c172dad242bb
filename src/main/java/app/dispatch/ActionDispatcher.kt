/*
 * Runs one of many small follow-up actions, chosen by an integer opcode, on an untyped payload.
 * The actions cover MQTT reconnects, API warm-up and replay of queued requests, error-log writing,
 * session-expiry cleanup, and the completion steps of provisioning, permission and gateway
 * screens. run() casts the payload to the type each branch expects, so a caller must pair every
 * opcode with the matching object or the cast throws ClassCastException. Most branches pull a
 * screen or manager out of the payload's target, owner or holder field and act on it directly.
 * Branches that touch views therefore need to run on the main thread, as Android requires. Opcode
 * 25 hands off to bindGatewayToLocks, which picks or creates a gateway record and sends one lock
 * configuration per selected lock through MqttManager.
 */
package app.dispatch

import app.api.ApiClient
import app.api.ApiTask
import app.api.DeviceApi
import app.api.ApiRequestQueue
import app.api.QueuedRequest
import app.bluetooth.BleConnectionState
import app.bluetooth.ScanResultCallback
import app.activity.ButtonClickListener
import app.lock.MainUiManager
import app.activity.PermissionCallback
import app.crash.ErrorLogger
import app.lock.sync.DeviceSyncManager
import app.permission.share.RemoteController as GatewayEntity
import app.permission.share.RemoteControllerManager as GatewayStore
import app.lock.callback.DeviceManager
import app.memory.EnhancedPermissionChecker
import app.net.ApiResultCallback
import app.ble.tasks.BleBroadcastReceiver
import app.sync.GatewayWifiConfigHelper
import app.slot.SlotConfigState
import app.lock.ScanState
import app.lock.MultiCallback
import app.ui.GatewayInfoManager
import app.lock.ProvisionCallback as LockBindCallback
import app.lock.IndexedEntry
import app.lock.DeviceStore
import app.lock.RemoteProvisioningTask as ProvisioningUiRunnable
import app.lock.WifiConfigUiTask
import app.util.MacUtils
import app.util.DirectDetector
import app.lock.sync.ResponseHandler
import session.SessionManager
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.R
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.BleProvisioningActivity
import com.telrirel.bledemo.ui.FeedbackActivity
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity
import com.telrirel.bledemo.ui.LockPermissionCenterActivity
import com.telrirel.bledemo.ui.LockPermissionShareActivity
import com.telrirel.bledemo.ui.RemoteProvisioningActivity
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity
import com.telrirel.bledemo.ui.SlotConfigActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/** Runs one of several small actions, selected by [opcode], on [payload]. */
class ActionDispatcher(val opcode: Int, val payload: Any?) : Runnable {
    /**
     * Each call runs exactly one branch. The dispatcher keeps no state of its own between runs;
     * anything that persists lives in the payload objects it reaches.
     */
    override fun run() {
        // An opcode without its own branch, including 7 and anything above 28, falls to the else
        // branch and is cast to SlotConfigState there.
        when (opcode) {
            // Opcodes 0 to 3 all reach an MqttManager through different wrappers: 0 through the
            // callback's owner, 1 through the store's target, and 2 and 3 through the callback's
            // owner and then its target. connect is called only when the manager is neither
            // connected nor connecting, so repeated triggers during an attempt in progress start
            // no second one.
            0 -> {
                val task = payload as DispatchingMqttCallback
                val activity = task.owner as MqttManager
                if (!activity.connected && !activity.connecting) {
                    activity.connect()
                }
            }
            1 -> {
                val task = payload as DeviceStore
                val activity = task.target as MqttManager
                if (!activity.connected && !activity.connecting) {
                    activity.connect()
                }
            }
            2, 3 -> {
                val task = ((payload as DispatchingMqttCallback).owner as DeviceStore).target as MqttManager
                if (!task.connected && !task.connecting) {
                    task.connect()
                }
            }
            4 -> {
                // Warm up the connection with a lightweight request
                val client = payload as ApiClient
                try {
                    try {
                        // The 100 ms pause blocks whatever thread runs this branch. If that thread
                        // is interrupted, the interrupt flag is set again and the branch returns.
                        // This is the only path here that skips flushing ApiRequestQueue.
                        Thread.sleep(100L)
                    } catch (e2: InterruptedException) {
                        Thread.currentThread().interrupt()
                        Log.w("ApiClient", "【连接预热】被中断")
                        return
                    }
                    // Builds the probe path with limit=1 to keep the reply small. A userId of 42
                    // gives /api/locks?userId=42&limit=1, while a null or empty id uses the fixed
                    // warmup value instead.
                    val userId = if (client.userId != null && client.userId!!.isNotEmpty()) {
                        "/api/locks?userId=${client.userId}&limit=1"
                    } else {
                        "/api/locks?userId=warmup&limit=1"
                    }
                    val testStart = System.currentTimeMillis()
                    try {
                        // The response's success flag is read but never acted on. Only a thrown
                        // exception is reported, logged with the elapsed milliseconds measured
                        // from testStart.
                        val response = client.get(userId, true)
                        val success = response.success
                    } catch (e3: Exception) {
                        val testTime = System.currentTimeMillis() - testStart
                        Log.w("ApiClient", "【连接预热】异常，耗时=${testTime}ms: ${e3.javaClass.simpleName} - ${e3.message}")
                    }
                    // The queue is flushed after the probe whether it succeeded or threw. The
                    // outer catch flushes as well, so an unexpected error still releases the held
                    // requests.
                    ApiRequestQueue.getInstance().flush()
                } catch (e4: Exception) {
                    Log.w("ApiClient", "【连接预热】异常，但不影响后续请求", e4)
                    ApiRequestQueue.getInstance().flush()
                }
            }
            5 -> {
                // The unchecked cast needs the payload to really be a list of QueuedRequest. The
                // cached actions then run in list order on this thread.
                val queue = payload as ArrayList<QueuedRequest>
                for (request in queue) {
                    try {
                        // Each action has its own try block, so one failing request is logged by
                        // its description and the remaining ones still run.
                        request.action.run()
                    } catch (e: Exception) {
                        Log.e("ApiRequestQueue", "【性能优化】执行缓存的请求失败: ${request.description}", e)
                    }
                }
            }
            6 -> {
                (payload as BleConnectionState).stopScan()
            }
            8 -> {
                val logger = payload as ErrorLogger
                // Each run writes at most one entry: poll removes the head of the shared queue,
                // and an empty queue makes the branch a no-op. A caller therefore needs one run
                // per queued entry.
                val logEntry = (logger.queue as ConcurrentLinkedQueue<String>).poll()
                if (logEntry != null) {
                    try {
                        val logDir = File((logger.guard as Context).filesDir, "error_logs")
                        // The file name takes the current time formatted by the logger's
                        // SimpleDateFormat. Each entry lands in whichever file that format names
                        // at the moment it is written.
                        val logFile = File(logDir, "error_log_${(logger.holder as SimpleDateFormat).format(Date())}.log")
                        // Size is checked before appending, and 5 * 1024 * 1024 is 5,242,880
                        // bytes. A file of 5,242,881 bytes triggers rotateLogFiles before this
                        // entry is written, while a file of exactly that size still receives the
                        // entry.
                        if (logFile.exists() && logFile.length() > 5 * 1024 * 1024) {
                            ErrorLogger.rotateLogFiles(logDir)
                        }
                        // The file is opened in append mode, and use closes the writer even if
                        // write throws. An IOException is logged, and the entry is lost because it
                        // was already polled from the queue.
                        FileWriter(logFile, true).use {
                            it.write(logEntry)
                            it.flush()
                        }
                    } catch (e: IOException) {
                        Log.e("ErrorLogger", "写入日志文件失败", e)
                    }
                }
            }
            9 -> {
                val callback = payload as EnhancedPermissionChecker
                // Session-expiry branch. It shows a notice, clears the login state and the devices
                // of the logged-out user, tells the app that devices changed, and then runs the
                // optional follow-up Runnable.
                val activity = callback.holder as MainActivity
                Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_LONG).show()
                val sessionManager = SessionManager.getInstance()
                // The user id is read before clearSession, so the device filter below can still
                // match the devices of the user being logged out.
                val userId = sessionManager.userId as String?
                sessionManager.clearSession()
                val apiClientManager = ApiClient.getInstance()
                // The token and user id held by ApiClient are cleared as well, so later requests
                // carry neither.
                apiClientManager.token = null
                apiClientManager.userId = null
                try {
                    val deviceStore = DeviceManager.getInstance(activity.applicationContext)
                    val allDevices = deviceStore.getDevices()
                    // With no stored user id, no device is removed. Null entries and devices with
                    // an empty address are skipped.
                    if (userId != null && !userId.isEmpty()) {
                        val devicesToClear = ArrayList<BluetoothDevice>()
                        for (device in allDevices) {
                            if (device == null || TextUtils.isEmpty(device.address)) continue
                            val deviceOwnerId = device.ownerId
                            // Both halves of the test reduce to ownerId equal to userId, so the
                            // user's shared and non-shared devices are removed alike. With userId
                            // u1, a device owned by u1 is removed, while one owned by u2 or with a
                            // null owner stays.
                            if ((!device.isShared && deviceOwnerId != null && deviceOwnerId == userId) ||
                                (device.isShared && deviceOwnerId != null && deviceOwnerId == userId)) {
                                devicesToClear.add(device)
                            }
                        }
                        // Matches are collected first and removed in a second loop, so
                        // removeDevice is never called while allDevices is being walked. A failure
                        // anywhere in the block is logged and does not stop the broadcast.
                        for (device in devicesToClear) {
                            deviceStore.removeDevice(device.address, null, false, "user")
                            device.address
                        }
                        devicesToClear.size
                    }
                } catch (e: Exception) {
                    Log.e("ApiClientManager", "清除用户设备失败", e)
                }
                try {
                    // setPackage limits delivery to this app's own receivers. A send failure is
                    // logged and does not prevent the extra Runnable from running.
                    val broadcast = Intent("com.telrirel.bledemo.DEVICES_UPDATED")
                    broadcast.setPackage(activity.packageName)
                    activity.sendBroadcast(broadcast)
                } catch (e: Exception) {
                    Log.e("ApiClientManager", "发送广播失败", e)
                }
                (callback.extra as Runnable?)?.run()
            }
            10 -> {
                val manager = payload as MultiCallback
                try {
                    // The branch returns early when there is no session manager or when a
                    // non-empty user id is stored. An exception during the lookup is logged and
                    // also ends the run.
                    val sessionManager = SessionManager.getInstance()
                    if (sessionManager == null) return
                    val userId = sessionManager.userId as String?
                    if (userId != null && !userId.isEmpty()) return
                } catch (e: Exception) {
                    Log.e("AuthSyncManager", "重试待删除队列和待添加队列失败", e)
                    return
                }
                try {
                    // Reached only when no user id is stored. Any exception from reading the
                    // Android ID is ignored.
                    Settings.Secure.getString((manager.target as ScanState).activity.contentResolver, "android_id")
                } catch (e: Exception) {
                }
            }
            11 -> {
                val context = payload as ScanResultCallback
                val activity = context.target as BleProvisioningActivity
                val view = activity.deviceAdapter
                // Assumes the new device was already appended to the end of devices: with 4
                // devices, item 3 is announced as inserted. The list must be non-empty, or the
                // position is -1.
                val position = activity.devices.size - 1
                view.notifyItemInserted(position)
            }
            12 -> {
                val task = payload as DeviceStore
                val activity = task.target as BleProvisioningActivity
                // Gateway-not-found path. It hides the progress bar and restores the button label
                // before showing the notice and closing the screen.
                activity.progressBar.visibility = View.GONE
                activity.provisionButton.text = activity.getResources().getString(R.string.btn_link_gateway)
                Toast.makeText(activity, activity.getResources().getString(R.string.tip_gateway_not_found), Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            13 -> {
                val task = payload as ButtonClickListener
                val activity = task.target as FeedbackActivity
                // Feedback was accepted: the progress bar is hidden and the submit button is
                // enabled again before the thanks notice and finish.
                activity.progressBar.visibility = View.GONE
                activity.submitButton.isEnabled = true
                Toast.makeText(activity, "反馈提交成功，感谢您的建议！", Toast.LENGTH_LONG).show()
                activity.finish()
            }
            14 -> {
                val manager = payload as GatewayInfoManager
                try {
                    // prepare runs before any client or session lookup. If it throws, the outer
                    // catch clears updating.
                    manager.prepare()
                    var client = ApiClient.getInstance()
                    // When getInstance returns null, it is asked once more, and only a non-null
                    // result is initialised with mainActivity.
                    if (client == null) {
                        Log.w("GatewayInfoManager", "ApiClient未初始化，尝试初始化")
                        try {
                            client = ApiClient.getInstance()
                            if (client != null) {
                                val mainActivity = manager.mainActivity
                                if (mainActivity != null) {
                                    client.init(mainActivity)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("GatewayInfoManager", "初始化ApiClient失败", e)
                        }
                    }
                    val userId = SessionManager.getInstance().userId as String?
                    if (client == null || TextUtils.isEmpty(userId) || "guest" == userId) {
                        if (client == null) {
                            Log.w("GatewayInfoManager", "ApiClient未初始化，无法从服务器获取网关列表，使用本地状态")
                        }
                        manager.updating = false
                    } else {
                        val requestQueue = DeviceApi(client)
                        requestQueue.requestDeviceList(userId, false, ApiResultCallback(9, manager))
                    }
                } catch (e: Exception) {
                    Log.e("GatewayInfoManager", "更新网关信息异常", e)
                    manager.updating = false
                }
            }
            15 -> {
                val task = payload as ResponseHandler
                val activity = task.target as GatewayWifiConfigActivity
                activity.statusText.setText("配网成功，正在注册网关...")
                try {
                    // Registration continues only when the active network has both INTERNET and
                    // VALIDATED. A missing manager, network or capabilities object, a failed
                    // capability check, or an exception each post WifiConfigUiTask code 4 to the
                    // UI thread and end the branch.
                    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                    if (connectivityManager == null) {
                        activity.runOnUiThread(WifiConfigUiTask(activity, 4))
                        return
                    }
                    val activeNetwork = connectivityManager.activeNetwork ?: run {
                        activity.runOnUiThread(WifiConfigUiTask(activity, 4))
                        return
                    }
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: run {
                        activity.runOnUiThread(WifiConfigUiTask(activity, 4))
                        return
                    }
                    if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        activity.runOnUiThread(WifiConfigUiTask(activity, 4))
                        return
                    }
                } catch (e: Exception) {
                    Log.w("GatewayWifiConfig", "检查网络状态失败", e)
                    activity.runOnUiThread(WifiConfigUiTask(activity, 4))
                    return
                }
                try {
                    val deviceId: String
                    // The device id prefers the WiFi MAC from MacUtils, then the BLE address, then
                    // the device name. An address of aa:bb:cc:dd:ee:ff whose conversion fails
                    // gives the fixed prefix followed by AABBCCDDEEFF. No address and a null name
                    // give the prefix followed by UNKNOWN.
                    if (activity.deviceAddress != null && activity.deviceAddress!!.isNotEmpty()) {
                        val wifiMac = MacUtils.toWifiMac(activity.deviceAddress!!)
                        if (wifiMac != null && wifiMac.isNotEmpty()) {
                            deviceId = "YiLa_${wifiMac.replace(":", "").uppercase()}"
                        } else {
                            deviceId = "YiLa_${activity.deviceAddress!!.replace(":", "").uppercase()}"
                            Log.w("GatewayWifiConfig", "WiFi MAC计算失败，使用BLE MAC生成deviceId: $deviceId")
                        }
                    } else {
                        deviceId = "YiLa_${activity.deviceName ?: "UNKNOWN"}"
                        Log.w("GatewayWifiConfig", "MAC地址无效，使用设备名称生成deviceId: $deviceId")
                    }

                    // The user id falls back from the session to the Android ID, and then to guest
                    // when that lookup returns null or throws.
                    var currentUserId = SessionManager.getInstance().userId as String?
                    if (TextUtils.isEmpty(currentUserId)) {
                        currentUserId = try {
                            Settings.Secure.getString(activity.contentResolver, "android_id") ?: "guest"
                        } catch (e: Exception) {
                            "guest"
                        }
                    }
                    // The gateway id is the device name, or a fixed default when the name is null.
                    val gatewayId = if (activity.deviceName != null) activity.deviceName!! else "YILA_REMOTE"
                    val queue = activity.configSender
                    val mac = activity.deviceAddress
                    val data = GatewayWifiConfigHelper(activity, deviceId, currentUserId, gatewayId, 2)
                    val runnable = ApiTask(queue, deviceId, gatewayId, mac, currentUserId, data, ApiTask.TYPE_REGISTER_DEVICE)
                    // Registration runs on a new thread, so this branch returns before the server
                    // answers. ApiTask gets the configSender together with a
                    // GatewayWifiConfigHelper built from the same ids. Any exception while
                    // building these posts WifiConfigUiTask code 5.
                    Thread(runnable).start()
                } catch (e: Exception) {
                    Log.e("GatewayWifiConfig", "注册网关到服务器异常", e)
                    activity.runOnUiThread(WifiConfigUiTask(activity, 5))
                }
            }
            16 -> {
                val task = payload as ButtonClickListener
                val activity = task.target as LockGatewayAssociationActivity
                // After a successful bind, the adapter's owner, the permissions view and the
                // bound-gateway label are refreshed. All of it is skipped and logged when
                // isScreenActive reports the screen as gone.
                if (activity.isScreenActive()) {
                    Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show()
                    activity.gatewayAdapter?.setOwnerId(activity.boundGatewayId)
                    activity.updatePermissionsOnUi(null)
                    LockGatewayAssociationActivity.updateBoundGatewayLabel(activity)
                    activity.gatewayList?.size
                } else {
                    Log.w("LockGatewayAssoc", "Activity已销毁，跳过UI更新")
                }
            }
            17 -> {
                val task = payload as ApiResultCallback
                val activity = task.owner as LockGatewayAssociationActivity
                if (activity.isScreenActive()) {
                    // The unbind path does the same refresh as the bind branch above, under the
                    // same isScreenActive guard.
                    Toast.makeText(activity, "解绑成功", Toast.LENGTH_SHORT).show()
                    activity.gatewayAdapter?.setOwnerId(activity.boundGatewayId)
                    activity.updatePermissionsOnUi(null)
                    LockGatewayAssociationActivity.updateBoundGatewayLabel(activity)
                    activity.gatewayList?.size
                } else {
                    Log.w("LockGatewayAssoc", "Activity已销毁，跳过UI更新")
                }
            }
            18 -> {
                val task = payload as BleBroadcastReceiver
                val activity = task.target as LockPermissionCenterActivity
                // Opcodes 18 and 20 both hide the loading indicator and then reload the permission
                // list from scratch.
                activity.hideLoading()
                activity.loadPermissions()
            }
            19 -> {
                val task = payload as PermissionCallback
                val activity = task.target as LockPermissionCenterActivity
                // The callback set the item's expiry; a reload would drop it and ask again.
                activity.refreshAdapter()
            }
            20 -> {
                val task = payload as IndexedEntry
                val activity = task.owner as LockPermissionCenterActivity
                activity.hideLoading()
                activity.loadPermissions()
            }
            21 -> {
                val task = payload as MultiCallback
                val activity = task.target as LockPermissionShareActivity
                // Share success: the notice is shown, two package-limited broadcasts are sent (the
                // second carrying the upper-cased lock MAC and a reload flag), and permissions are
                // synced for the current user.
                Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show()
                try {
                    val macNorm = activity.lockMac?.uppercase()
                    var intent = Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED")
                    intent.setPackage(activity.packageName)
                    activity.sendBroadcast(intent)
                    intent = Intent("com.telrirel.bledemo.PERMISSION_CHANGED")
                    intent.setPackage(activity.packageName)
                    intent.putExtra("lockMac", macNorm)
                    intent.putExtra("action", "granted")
                    intent.putExtra("needReloadDevices", true)
                    activity.sendBroadcast(intent)
                    val mqttManager = DeviceSyncManager.getInstance()
                    // DeviceSyncManager may return null, in which case the sync is skipped.
                    // Exceptions from the broadcasts or the sync are swallowed, so setResult and
                    // finish always run.
                    mqttManager?.syncPermissions(SessionManager.getInstance().userId as String?)
                } catch (e: Exception) {
                }
                // A result of -1 is the value of Activity.RESULT_OK.
                activity.setResult(-1)
                activity.finish()
            }
            22 -> {
                val refreshLayout = (payload as MainUiManager).refreshLayout
                // The refresh indicator is stopped only when a layout exists and is currently
                // refreshing. Otherwise nothing changes.
                if (refreshLayout != null && refreshLayout.isRefreshing) {
                    refreshLayout.setRefreshing(false)
                }
            }
            23 -> {
                val callback = payload as EnhancedPermissionChecker
                // The payload's extra must be an AtomicBoolean. It is set to false here, which any
                // other holder of the same flag will see.
                val isScanning = callback.extra as AtomicBoolean
                isScanning.set(false)
            }
            24 -> {
                // The payload may be null, and then nothing happens. Otherwise the probe runs with
                // false and two null arguments.
                val activity = payload as DirectDetector?
                activity?.runProbe(false, null, null)
            }
            25 -> {
                bindGatewayToLocks()
            }
            26 -> {
                val activity = payload as ScanRemoteDeviceActivity
                activity.stopScan()
            }
            27 -> {
                val context = payload as ScanResultCallback
                val activity = context.target as ScanRemoteDeviceActivity
                val view = activity.adapter
                // Same last-position insert as opcode 11, with the same precondition that the new
                // device was appended to the end. It then updates the empty-list view so it
                // matches the new count.
                val position = activity.devices.size - 1
                view.notifyItemInserted(position)
                activity.updateEmptyView()
            }
            28 -> {
                val task = payload as IndexedEntry
                val activity = task.owner as SharedPermissionsManageActivity
                // Reloads the shared-permission list of the screen found through the entry's
                // owner.
                activity.loadSharedPermissions()
            }
            else -> {
                // Fallback branch: closes the slot configuration screen with Activity.RESULT_OK.
                val task = payload as SlotConfigState
                val activity: Activity = task.host as SlotConfigActivity
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }

    /**
     * Chooses the gateway record for the selected locks, sets it on the screen as lockRecord, and
     * sends one asynchronous MqttManager lock configuration per selected in-range lock. Each send
     * gets its own LockBindCallback, and all of them share a result list and a success counter. An
     * empty selection completes at once, without any send.
     */
    private fun bindGatewayToLocks() {
        val activity = payload as MultiCallback
        val remoteActivity = activity.target as RemoteProvisioningActivity

        remoteActivity.ssidText.setText("配网成功，正在关联门锁...")

        val lockStore = GatewayStore.getInstance()
        // The device id follows the same fallback as the registration branch: WiFi MAC, then BLE
        // MAC, then gateway name, each with the fixed prefix.
        val deviceId: String = if (remoteActivity.gatewayMac != null && remoteActivity.gatewayMac!!.isNotEmpty()) {
            val wifiMac = MacUtils.toWifiMac(remoteActivity.gatewayMac!!)
            if (wifiMac != null && wifiMac.isNotEmpty()) {
                "YiLa_${wifiMac.replace(":", "").uppercase()}"
            } else {
                "YiLa_${remoteActivity.gatewayMac!!.replace(":", "").uppercase()}".also {
                    Log.w("RemoteProvisioning", "WiFi MAC计算失败，使用BLE MAC生成deviceId: $it")
                }
            }
        } else {
            "YiLa_${remoteActivity.gatewayName ?: "UNKNOWN"}".also {
                Log.w("RemoteProvisioning", "MAC地址无效，使用设备名称生成deviceId: $it")
            }
        }
        // Prefer a gateway already linked to one of the selected locks
        var gatewayEntity: GatewayEntity? = null

        // Selected locks are checked in selection order, and the first one whose MAC already maps
        // to a controller decides the gateway. Positions outside scannedLocks are ignored.
        if (remoteActivity.selectedPositions.isNotEmpty() && remoteActivity.scannedLocks != null) {
            for (position in remoteActivity.selectedPositions) {
                if (position in remoteActivity.scannedLocks!!.indices) {
                    val device = remoteActivity.scannedLocks!![position] as BluetoothDevice
                    gatewayEntity = lockStore.findControllerByLockMac(device.address)
                    if (gatewayEntity != null) {
                        break
                    }
                }
            }
        }

        // A reused gateway has its lock slots cleared before new configurations are sent, so slot
        // numbering starts again from 0.
        if (gatewayEntity != null) {
            remoteActivity.lockRecord = gatewayEntity
            lockStore.clearLockSlots(gatewayEntity.controllerId)
        } else {
            var manualEntity = lockStore.findControllerByDeviceId(deviceId)
            // When no record matches the device id either, a new one is added. addController
            // supplies the controllerId stored on it, and no slot clearing is needed for a fresh
            // record.
            if (manualEntity == null) {
                manualEntity = GatewayEntity().also {
                    it.deviceId = deviceId
                    it.deviceName = remoteActivity.gatewayName ?: "蓝牙网关"
                    it.controllerId = lockStore.addController(it)
                }
                remoteActivity.lockRecord = manualEntity
            } else {
                remoteActivity.lockRecord = manualEntity
                lockStore.clearLockSlots(manualEntity.controllerId)
            }
        }

        // The one-element array lets every LockBindCallback update the same success counter, and
        // results is likewise one list shared by them.
        val successCount = intArrayOf(0)
        val results = ArrayList<Any>()
        val total = remoteActivity.selectedPositions.size
        var index = 0

        // Only in-range positions use up a slot. With selection [0, 5, 2] and three scanned locks,
        // position 0 gets slot 0, position 5 is skipped, and position 2 gets slot 1. The default
        // name uses the already-incremented index, so slot 0 is named with 1.
        for (position in remoteActivity.selectedPositions) {
            if (position in remoteActivity.scannedLocks!!.indices) {
                val slot = index
                index++
                val device = remoteActivity.scannedLocks!![position] as BluetoothDevice
                val lockMac = device.address
                val provisionLockName = device.name ?: "门锁$index"
                val pwd = device.password

                // 16-byte admin key: MD5 of the lock password, zeros if none
                val adminKey = if (TextUtils.isEmpty(pwd)) ByteArray(16) else {
                    try {
                        // An MD5 digest is 16 bytes, so the normal path returns it unchanged. The
                        // copy branch pads or trims any other length to 16 bytes. If hashing
                        // throws, the error is logged and a fresh 16-byte array is used.
                        val digest = MessageDigest.getInstance("MD5").digest(pwd.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
                        if (digest.size != 16) {
                            val fixed = ByteArray(16)
                            System.arraycopy(digest, 0, fixed, 0, Math.min(digest.size, 16))
                            fixed
                        } else digest
                    } catch (e: Exception) {
                        Log.e("RemoteProvisioning", "MD5计算失败", e)
                        ByteArray(16)
                    }
                }

                // The device's attribute, openTime, waitTime and closeTime become the lockGroup,
                // openTime, maxMonitor and timeout of the configuration message.
                val lockGroup = device.attribute
                val openTime = device.openTime
                val maxMonitor = device.waitTime
                val timeout = device.closeTime
                // lockRecord was set in every branch above, so the non-null assertion holds here.
                // Every lock is sent to the same gateway id.
                val gatewayId = remoteActivity.lockRecord!!.deviceId

                // The send is asynchronous. The callback receives the same values as the message,
                // plus the shared results, counter, admin key and total, so it can track progress
                // across all the locks.
                MqttManager.getInstance().sendLockConfig(gatewayId, slot, lockMac, adminKey, lockGroup, openTime, maxMonitor, timeout, LockBindCallback(remoteActivity, lockStore, slot, lockMac, provisionLockName, lockGroup, openTime, maxMonitor, timeout, results, successCount, adminKey, total))
            }
        }

        // With no selection, no callback is ever created. Owner permission and UI step 4 are
        // therefore triggered here directly.
        if (remoteActivity.selectedPositions.isEmpty()) {
            RemoteProvisioningActivity.ensureOwnerPermission(remoteActivity.lockRecord!!.controllerId)
            remoteActivity.runOnUiThread(ProvisioningUiRunnable(remoteActivity, 4))
        }
    }
}
