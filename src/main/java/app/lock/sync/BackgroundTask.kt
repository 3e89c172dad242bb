/*
 * Runs one of three jobs depending on an integer kind fixed by the constructor used: 0 retries
 * direct-connection probes over MQTT, 1 starts a server lock-list sync for a DeviceSyncViewModel,
 * and any other value applies a gateway MQTT report to MainActivity's gateway and lock state. The
 * generic fields are reused for each job: target holds the collaborator, payload and extra hold
 * the job's inputs, and flag means something different per job. The casts in run only hold because
 * each constructor pairs its kind with matching field types. Failed probe retries are posted back
 * to the main looper as GatewayProbeTask after 2000 ms.
 */
package app.lock.sync

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.api.ApiClient
import app.api.LockApi
import app.ble.tasks.BleBroadcastReceiver
import app.device2.DeviceSyncCallback
import app.device2.DeviceSyncViewModel
import app.dispatch.MqttManager
import app.lock.callback.UiRefresher
import app.battery.BatteryUtil
import app.util.LogUtil
import app.util.DirectDetector
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.model.BluetoothDevice
import java.io.Serializable
import org.json.JSONArray

/**
 * 按kind分派执行的Runnable：0 直连探测重试，1 设备与服务器同步，其他 处理网关MQTT消息。
 */
class BackgroundTask private constructor(
    val kind: Int,
    val target: Any,
    val payload: Serializable?,
    val flag: Boolean,
    val extra: Serializable?
) : Runnable {

    /**
     * Gateway report: payload is the gateway MAC, flag is its online state and extra is the
     * optional lock JSON string, all stored under kind 2.
     */
    constructor(receiver: BleBroadcastReceiver, gatewayMac: String, online: Boolean, locksJson: String?) :
        this(2, receiver, gatewayMac, online, locksJson)

    /**
     * Probe retry: the lock set goes to payload and the probe map to extra, so the argument order
     * differs from the field order.
     */
    constructor(detector: DirectDetector, locks: HashSet<*>, locksNeedingProbe: HashMap<*, *>, flag: Boolean) :
        this(0, detector, locks, flag, locksNeedingProbe)

    /**
     * Server sync: payload is the string passed to getLockList and extra is the device list handed
     * on to DeviceSyncCallback.
     */
    constructor(viewModel: DeviceSyncViewModel, str: String, list: ArrayList<*>, flag: Boolean) :
        this(1, viewModel, str, flag, list)

    /**
     * The primary constructor is private, so kind is only ever 0, 1 or 2, and the else branch
     * handles only kind 2.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val detector = target as DirectDetector
                // 检查MQTT连接状态
                val mqttManager = MqttManager.getInstance()
                // After connect is called, the state is read again before probing instead of
                // assuming the connect succeeded.
                if (mqttManager != null && !mqttManager.isClientConnected()) {
                    Log.w("GatewayProbeManager", "【直连探测】第一次重试前MQTT仍未连接，主动尝试连接")
                    mqttManager.connect()
                }
                @Suppress("UNCHECKED_CAST")
                val locks = payload as HashSet<String>
                @Suppress("UNCHECKED_CAST")
                val locksNeedingProbe = extra as HashMap<String, MutableList<String?>>
                if (mqttManager != null && mqttManager.isClientConnected()) {
                    // The returned count is only compared with zero; any nonzero count ends the
                    // retry chain here.
                    val retrySuccessCount =
                        detector.sendProbes(locks, locksNeedingProbe, flag)
                    // Zero successes means every probe in this retry failed. Another attempt is
                    // scheduled 2 s later through GatewayProbeTask, and the log marks it as the
                    // last retry.
                    if (retrySuccessCount == 0) {
                        Log.w("GatewayProbeManager", "【直连探测】重试仍然全部失败，再次延迟重试（最后一次）")
                        // Posting to the main looper runs GatewayProbeTask on the main thread,
                        // whatever thread this task ran on.
                        Handler(Looper.getMainLooper()).postDelayed(
                            GatewayProbeTask(detector, mqttManager, locks, locksNeedingProbe, flag, 0), 2000L)
                    }
                } else {
                    Log.w("GatewayProbeManager", "【直连探测】MQTT仍未连接，再次延迟重试（最后一次）")
                    // The last argument tells GatewayProbeTask which branch scheduled it: 1
                    // means MQTT was not connected, and 0 means the probes all failed.
                    Handler(Looper.getMainLooper()).postDelayed(
                        GatewayProbeTask(detector, mqttManager, locks, locksNeedingProbe, flag, 1), 2000L)
                }
            }
            1 -> {
                val deviceSyncViewModel = target as DeviceSyncViewModel
                val str = payload as String
                @Suppress("UNCHECKED_CAST")
                val list = extra as ArrayList<BluetoothDevice>

                // Any exception below is logged, and when flag is set the syncing indicator is
                // cleared, the same as in the early-exit paths.
                try {
                    // 确保repository已初始化
                    if (deviceSyncViewModel.apiClient == null) {
                        Log.w("DeviceSyncViewModel", "【设备同步】API客户端未设置，尝试从单例获取")
                        val instance = ApiClient.getInstance()
                        deviceSyncViewModel.apiClient = instance
                        if (instance != null) {
                            try {
                                instance.ensureInitialized()
                            } catch (e: IllegalStateException) {
                                Log.w("DeviceSyncViewModel", "【设备同步】ApiClient未初始化，尝试初始化: ${e.message}")
                                try {
                                    val application = deviceSyncViewModel.getApplication<Application>()
                                    // The !! refers to the instance assigned just above, which is
                                    // non-null inside this branch.
                                    deviceSyncViewModel.apiClient!!.init(application)
                                } catch (e2: Exception) {
                                    Log.e("DeviceSyncViewModel", "【设备同步】ApiClient初始化失败", e2)
                                }
                            }
                        }
                    }

                    // 如果仍然为null，说明API客户端未初始化
                    if (deviceSyncViewModel.apiClient == null) {
                        Log.w("DeviceSyncViewModel", "【设备同步】API客户端未初始化，跳过服务器同步")
                        // The flag gates whether syncing is reset to false and the main view
                        // refreshed, so runs started with flag set do not leave the status showing
                        // a sync in progress.
                        if (flag) {
                            deviceSyncViewModel.syncing.value = false
                            deviceSyncViewModel.mainViewUpdater?.refreshStatus()
                        }
                        return
                    }

                    // 使用运行标志位防止重复执行
                    if (deviceSyncViewModel.syncRunning) {
                        if (flag) {
                            deviceSyncViewModel.syncing.value = false
                            deviceSyncViewModel.mainViewUpdater?.refreshStatus()
                        }
                        return
                    }

                    deviceSyncViewModel.syncRunning = true
                    // A new LockApi wraps the current client on each run, and the callback gets
                    // the same str, list and flag so it can finish the sync.
                    LockApi(deviceSyncViewModel.apiClient)
                        .getLockList(str, DeviceSyncCallback(deviceSyncViewModel, str, list, flag))
                } catch (e: Exception) {
                    Log.e("DeviceSyncViewModel", "【设备同步】服务器同步异常", e)
                    if (flag) {
                        deviceSyncViewModel.syncing.value = false
                        deviceSyncViewModel.mainViewUpdater?.refreshStatus()
                    }
                }
            }
            else -> {
                // 处理网关MQTT消息回调
                val handler = target as BleBroadcastReceiver
                // The cast throws ClassCastException if the receiver's target is not a
                // MainActivity; no try block covers it.
                val activity = handler.target as com.telrirel.bledemo.MainActivity
                val callback = activity.permissionRevokeCallback
                if (callback != null) {
                    val gatewayMac = payload as String
                    // An empty gateway MAC ends the task before any state is touched.
                    if (gatewayMac.isEmpty()) {
                        return
                    }
                    val refresher = callback.uiRefresher as UiRefresher?
                    if (refresher == null) {
                        Log.e("GatewayMqttMessageHandler", "Callback未设置，无法处理网关MQTT消息")
                        return
                    }
                    
                    // 更新网关在线状态
                    val onlineStatusMap = MainActivity.getRemoteOnlineStatusMap(refresher.activity)
                    val currentOnline = onlineStatusMap[gatewayMac]
                    val isOnline = flag
                    // A write happens only when the stored value is unknown or different: stored
                    // true with an online report makes no call, while stored null with an offline
                    // report writes false.
                    if (isOnline) {
                        // An online report overwrites an unknown or false state with true. An
                        // offline report below overwrites an unknown or true state with false.
                        if (currentOnline == null || !currentOnline) {
                            MainActivity.updateGatewayOnline(refresher.activity, gatewayMac, true)
                        }
                    } else if (currentOnline == null || currentOnline) {
                        MainActivity.updateGatewayOnline(refresher.activity, gatewayMac, false)
                    }
                    
                    // 处理网关返回的门锁信息列表（用于更新门锁在线状态）
                    val locksJson = extra as String?
                    if (locksJson != null && !locksJson.isEmpty()) {
                        try {
                            val locksArray = JSONArray(locksJson)
                            val permissionMap = BatteryUtil.getRemotePermissions(refresher.activity.mainViewModel)
                            val remoteOnlineStates = refresher.activity.getRemoteOnlineStates()
                            val batteryLevelMap = BatteryUtil.getBatteryMap(refresher.activity.mainViewModel)
                            var hasChanges = false
                            
                            for (i in 0 until locksArray.length()) {
                                val lockObj = locksArray.getJSONObject(i)
                                // Defaults decide the missing-field cases: a missing lockMac is
                                // logged and skipped, a missing online marks the lock offline, and
                                // a missing battery of 0 falls outside 1..5.
                                val lockMac = lockObj.optString("lockMac", "")
                                val onlineFromServer = lockObj.optBoolean("online", false)
                                val battery = lockObj.optInt("battery", 0)
                                
                                if (!lockMac.isEmpty()) {
                                    // Uppercasing makes the key match the permission, online and
                                    // battery maps, which are all read with the normalized MAC.
                                    val normalizedMac = lockMac.uppercase()
                                    // The entry must be exactly true; a missing or false entry
                                    // skips the lock without changing its state.
                                    val hasPermission = permissionMap[normalizedMac] == true
                                    if (!hasPermission) {
                                        LogUtil.debug("GatewayMqttMessageHandler")
                                        continue
                                    }
                                    LogUtil.debug("GatewayMqttMessageHandler")
                                    LogUtil.debug("GatewayMqttMessageHandler")
                                    
                                    // 更新门锁在线状态
                                    val currentStatus = remoteOnlineStates[normalizedMac]
                                    // updateRemoteOnlineStatus is called for every permitted lock,
                                    // but only a real transition counts as a change; for example,
                                    // stored false with report true gives changed = true, and
                                    // stored true with report true gives false.
                                    val onlineChanged = if (onlineFromServer) {
                                        val changed = currentStatus == null || !currentStatus
                                        MainActivity.updateRemoteOnlineStatus(refresher.activity, normalizedMac, true)
                                        changed
                                    } else {
                                        val changed = currentStatus == null || currentStatus
                                        MainActivity.updateRemoteOnlineStatus(refresher.activity, normalizedMac, false)
                                        changed
                                    }
                                    
                                    if (onlineChanged) {
                                        hasChanges = true
                                    }
                                    
                                    // 更新电量
                                    if (battery in 1..5) {
                                        val currentBatteryLevel = batteryLevelMap[normalizedMac]
                                        if (currentBatteryLevel == null || !BatteryUtil.isValidLevel(currentBatteryLevel)) {
                                            MainActivity.setDeviceBattery(refresher.activity, normalizedMac, battery)
                                            hasChanges = true
                                        } else if (currentBatteryLevel != battery) {
                                            MainActivity.reportBattery(refresher.activity, normalizedMac, currentBatteryLevel)
                                        }
                                    } else {
                                        // An out-of-range report never overwrites a stored level;
                                        // a valid stored level is re-reported and hasChanges is
                                        // left unchanged.
                                        val currentBatteryLevel = batteryLevelMap[normalizedMac]
                                        if (currentBatteryLevel != null && BatteryUtil.isValidLevel(currentBatteryLevel)) {
                                            MainActivity.reportBattery(refresher.activity, normalizedMac, currentBatteryLevel)
                                        }
                                    }
                                } else {
                                    Log.w("GatewayMqttMessageHandler", "门锁信息中lockMac为空: ${lockObj.toString()}")
                                }
                            }
                            
                            // 首次收到网关门锁结果或状态有变化时刷新界面
                            val detector = callback.directDetector as DirectDetector?
                            val firstResult = detector != null && !detector.firstResultHandled
                            if (firstResult || hasChanges) {
                                refresher.refreshUi()
                                if (firstResult) {
                                    (callback.directDetector as DirectDetector?)?.firstResultHandled = true
                                }
                            }
                            return
                        } catch (e: Exception) {
                            Log.e("GatewayMqttMessageHandler", "解析网关返回的门锁信息失败: locksJson=$locksJson", e)
                        }
                    }
                    
                    // Reached only without a usable lock list. An offline gateway takes down its
                    // bound locks, and an online gateway triggers a full device reload.
                    if (!isOnline) {
                        val refresherActivity = refresher.activity
                        val currentDevices = refresherActivity.devices
                        val lockToGatewayMap = MainActivity.getLockStatusMap(refresherActivity)
                        val remoteOnlineStates = refresherActivity.getRemoteOnlineStates()
                        
                        var needRefresh = false
                        
                        // 遍历设备列表，找到绑定到该网关的非分享门锁，将它们离线
                        if (currentDevices != null) {
                            for (device in currentDevices) {
                                // Devices with no address and shared devices are skipped, so
                                // shared locks keep their online state when a gateway goes
                                // offline.
                                if (device.address == null) continue
                                val lockMac = device.address.uppercase()
                                if (device.isShared) continue
                                val deviceGatewayMac = lockToGatewayMap[lockMac]
                                
                                // 只处理绑定到该网关的门锁
                                if (gatewayMac == deviceGatewayMac) {
                                    val remoteOnline = remoteOnlineStates[lockMac]
                                    // An unknown state counts as online, so locks never reported
                                    // before are explicitly set to false.
                                    val wasDirectOnline = remoteOnline == null || remoteOnline
                                    if (wasDirectOnline) {
                                        MainActivity.updateRemoteOnlineStatus(refresherActivity, lockMac, false)
                                        needRefresh = true
                                    }
                                }
                            }
                        }
                        
                        // The UI is refreshed once after the loop, only if at least one lock was
                        // set offline.
                        if (needRefresh) {
                            refresher.refreshUi()
                        }
                    } else {
                        // Any exception from syncDevices is caught and dropped without logging.
                        try {
                            val deviceMgr = refresher.activity.deviceListManager
                            if (deviceMgr != null) {
                                deviceMgr.syncDevices(true)
                            } else {
                                Log.e("MainActivity", "DeviceListManager未初始化，无法加载设备")
                            }
                        } catch (e: Exception) {
                        }
                    }
                } else {
                    // Without permissionRevokeCallback, the report is logged and dropped, and no
                    // gateway or lock state changes.
                    Log.e("MainActivity", "GatewayMqttMessageHandler未初始化，无法处理网关MQTT消息")
                }
            }
        }
    }
}
