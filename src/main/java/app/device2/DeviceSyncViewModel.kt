/*
 * Reconciles the lock list returned by the server with the locks stored on the device, and derives
 * per-lock permission maps keyed by uppercase MAC. parseServerPermissions builds its maps from
 * server JSON, while buildPermissionMapsFromLocalDevices builds them from local devices; both fill
 * gaps in gateway links with the first controller from RemoteControllerManager. mergeDevices
 * splits MACs into server-only, local-only and common sets, then adds, removes or updates devices
 * through deviceManager. publishPermissionState reduces a remote-allowed map to one boolean in
 * hasRemotePermission, and parseBatteryLevels pulls battery levels from the same server array. The
 * dependency fields are assigned from outside, and the methods that touch storage check
 * deviceManager for null before using it.
 */
package app.device2

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.api.ApiClient
import app.lock.MainViewUpdater
import app.lock.callback.DeviceManager
import app.lock.sync.ResponseHandler
import app.permission.share.RemoteControllerManager
import app.sync.PackageVersionHelper
import session.SessionManager
import com.telrirel.bledemo.model.BluetoothDevice
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends AndroidViewModel so that getApplication() supplies the Context used to init
 * RemoteControllerManager and to open SharedPreferences in mergeDevices.
 */
class DeviceSyncViewModel(application: Application) :
    AndroidViewModel(application) {

    // ── 依赖注入（由外部赋值）──
    var deviceManager:  DeviceManager?   = null
    @JvmField var userSession:    SessionManager?    = null
    var apiClient:      ApiClient?          = null
    @JvmField var mainViewUpdater: MainViewUpdater?  = null

    // ── 输出 LiveData ──
    @JvmField val syncing = MutableLiveData<Boolean>(false)

    init {
        MutableLiveData<Any>()
        MutableLiveData(0)
    }

    @JvmField
    var lastSyncTime = 0L

    // ── 同步并发控制 ──
    @Volatile @JvmField var syncRunning = false

    // 是否存在任一可用的远程控制权限
    val hasRemotePermission = MutableLiveData<Boolean>()

    override fun onCleared() {
    }

    /**
     * 解析服务器门锁权限：管理员蓝牙权限固定为 true，最终远程权限需同时具备 remote_allowed 与网关关联。
     */
    fun parseServerPermissions(
        lockArray: JSONArray?
    ): SyncResultMaps {
        // The four maps live inside result, and the locals below are aliases of them, so every
        // write goes straight into the returned object. A null or empty array returns all maps
        // empty.
        val result = SyncResultMaps()
        if (lockArray == null || lockArray.length() == 0) {
            return result
        }

        val serverMacs = HashSet<String>()
        val remoteAllowedMap = result.remoteAllowed
        val gatewayIds    = result.gateways
        val blePerms      = result.permissions
        val remotePerms   = result.remotePermissions

        // Each element is parsed inside its own try, so a malformed entry is logged and skipped
        // without losing the others. A MAC that appears twice is overwritten by its later entry.
        for (i in 0 until lockArray.length()) {
            try {
                val lockData = lockArray.getJSONObject(i)
                val lockMac  = lockData.optString("lock_mac")
                if (!TextUtils.isEmpty(lockMac)) {
                    // Uppercasing makes keys case-insensitive, so "aa:bb" and "AA:BB" map to the
                    // same entry in every map.
                    val macUpper = lockMac.uppercase()
                    val role   = lockData.optString("role", "")
                    val rem    = lockData.optInt("remote_allowed", 0)
                    val ble    = lockData.optInt("ble_allowed", 0)

                    // 优先 gateways，为空时降级 gateway_relations
                    var gatewaysArr = lockData.optJSONArray("gateways")
                    // An empty "gateways" array counts the same as a missing one, so
                    // "gateway_relations" is read in both cases.
                    if (gatewaysArr == null || gatewaysArr.length() == 0) {
                        gatewaysArr = lockData.optJSONArray("gateway_relations")
                    }

                    // The role must be exactly "owner" (case-sensitive). A missing role defaults
                    // to "", which is treated as a shared lock.
                    val isOwner = "owner".equals(role)
                    if (!isOwner) {
                        serverMacs.add(macUpper)
                    }

                    // 远程权限仅取自 remote_allowed 字段
                    val remoteAllowed = rem == 1
                    // An owner always gets BLE. A shared user gets it only when ble_allowed is
                    // exactly 1, so a value of 2 gives false.
                    val bleAllowed    = isOwner || ble == 1

                    // BLE权限独立：管理员BLE固定true，被分享人取ble_allowed
                    remoteAllowedMap[macUpper] = remoteAllowed
                    blePerms[macUpper]      = bleAllowed

                    // Only the first gateway object is read, and any further entries are ignored.
                    if (gatewaysArr != null && gatewaysArr.length() > 0) {
                        try {
                            val firstGw = gatewaysArr.getJSONObject(0)
                            // 兼容 gateway_id 和 device_id 两个key
                            var gwId = firstGw.optString("gateway_id")
                            // The gateway_id key is tried first and device_id second. If both are
                            // empty, no gateway entry is written for this lock.
                            if (TextUtils.isEmpty(gwId)) {
                                gwId = firstGw.optString("device_id")
                            }
                            if (!TextUtils.isEmpty(gwId)) {
                                gatewayIds[macUpper] = gwId
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析网关信息失败: lockMac=$macUpper", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析服务器门锁失败", e)
            }
        }

        // 用本地第一个网关补全服务器未返回的网关关联
        try {
            // Fallback step: every lock whose remote_allowed is true but that got no server
            // gateway receives the first local controller's deviceId. For example, lock A (remote
            // 1, no gateways) gets the controller ID, while lock B (remote 0) gets nothing.
            val controllers = RemoteControllerManager.getInstance().apply {
                init(this@DeviceSyncViewModel.getApplication<Application>())
            }.allControllers
            if (!controllers.isEmpty()) {
                val firstGatewayId = controllers[0].deviceId
                if (!TextUtils.isEmpty(firstGatewayId)) {
                    for ((macUpper, hasRemote) in remoteAllowedMap) {
                        if (hasRemote && !gatewayIds.containsKey(macUpper)) {
                            gatewayIds[macUpper] = firstGatewayId
                        }
                    }
                }
            } else {
                Log.w(TAG, "【权限映射Fallback】本地没有网关信息，无法补全缺失的网关关联")
            }
        } catch (e: Exception) {
            // If this fallback throws, the gateway map keeps only the server-parsed entries, and
            // the remote permissions below are still computed from it.
            Log.e(TAG, "【权限映射Fallback】尝试补全网关信息失败", e)
        }

        // 填充 remotePerms：remote_allowed 为 true 且存在网关关联时才为 true
        for ((macUpper, remoteOk) in remoteAllowedMap) {
            // Final remote permission needs both the flag and a gateway link. For example,
            // remote_allowed 1 with no server gateway and no local controllers gives false.
            remotePerms[macUpper] = remoteOk && gatewayIds.containsKey(macUpper)
        }

        Log.d(TAG, "【权限映射】parseServerPermissions 完成, 门锁数=${remoteAllowedMap.size}, remotePerms=${remotePerms.size}")
        return result
    }

    /**
     * 根据本地设备建立权限映射。
     */
    fun buildPermissionMapsFromLocalDevices(
        localDevices: ArrayList<BluetoothDevice>?
    ): SyncResultMaps {
        // Returns the same SyncResultMaps shape as parseServerPermissions, but the values come
        // from fields stored on each local device.
        val result = SyncResultMaps()
        val remoteAllowedMap = result.remoteAllowed
        val blePerms      = result.permissions
        val remotePerms   = result.remotePermissions

        if (localDevices == null || localDevices.isEmpty()) {
            Log.w(TAG, "本地设备列表为空，无法建立权限映射")
            return result
        }

        // The whole loop runs inside one try. If the controller lookup or any device throws, the
        // devices still left are not mapped, while the maps keep what was already written.
        try {
            val manager = RemoteControllerManager.getInstance().apply {
                init(this@DeviceSyncViewModel.getApplication<Application>())
            }
            val controllers = manager.allControllers
            // Holds an empty string when there are no controllers or the first entry is null, and
            // the empty value means "no fallback gateway".
            val gatewayId   = if (controllers.isEmpty()) "" else {
                val gw = controllers[0]
                gw?.deviceId ?: ""
            }

            for (device in localDevices) {
                // Devices that are null or have no address are skipped, because the MAC is the key
                // in every map.
                if (device?.address == null) continue
                val macUpper     = device.address.uppercase()
                val localGwId    = device.gatewayId

                // Gateway priority is the device's own gatewayId first, then the first local
                // controller, and otherwise nothing is written.
                if (!TextUtils.isEmpty(localGwId)) {
                    result.gateways[macUpper] = localGwId
                } else if (!TextUtils.isEmpty(gatewayId)) {
                    result.gateways[macUpper] = gatewayId
                } else {
                    // 未找到网关ID时不写入空值，以免影响直连探测
                    if (device.isShared) {
                        Log.w(TAG, "buildPermissionMapsFromLocalDevices: 被分享设备无网关ID，可能导致直连探测跳过: lockMac=$macUpper")
                    }
                }

                // For an owner lock, BLE is always true and both remote maps take isRemoteEnabled
                // directly, with no gateway check (unlike the shared branch).
                if (!device.isShared) {
                    blePerms[macUpper]    = true
                    remoteAllowedMap[macUpper] = device.isRemoteEnabled
                    remotePerms[macUpper]   = device.isRemoteEnabled
                    Log.d(TAG, "【本地设备映射】管理员 salveMac=$macUpper, isRemoteEnabled=${device.isRemoteEnabled}, name=${device.name ?: ""}, hasGateway=${!TextUtils.isEmpty(gatewayId)}")
                } else {
                    var remote2 = false
                    var ble2    = false
                    val status = device.permissionStatus
                    // Only the exact status "ACTIVE" counts, and it is then cleared if the
                    // permission has expired at the current time in seconds.
                    var isActive = "ACTIVE".equals(status)
                    if (isActive) {
                        val currentSec = System.currentTimeMillis() / 1000L
                        val isExpired = device.isPermissionExpired(currentSec)
                        if (isExpired) {
                            isActive = false
                        }
                    }

                    // An inactive or expired share leaves both remote and BLE false.
                    if (isActive) {
                        remote2 = device.isRemoteEnabled
                        // BLE is granted if either the server-synced ble_allowed flag or the
                        // device's own BLE flag is set.
                        ble2    = device.isPermissionBleAllowed || device.isBleEnabled
                    }

                    // For shared locks, remote permission means having a gateway. A gateway on the
                    // device counts only when remote2 is true. The first local controller counts only when remote2 is
                    // true, and in that case it is also written into the gateway map.
                    val hasGateway = if (remote2 && !TextUtils.isEmpty(localGwId)) {
                        true
                    } else if (remote2 && !TextUtils.isEmpty(gatewayId)) {
                        result.gateways[macUpper] = gatewayId
                        true
                    } else {
                        false
                    }

                    remoteAllowedMap[macUpper] = remote2
                    blePerms[macUpper]     = ble2
                    remotePerms[macUpper]  = hasGateway
                    if (hasGateway && !TextUtils.isEmpty(localGwId)) {
                        result.gateways[macUpper] = localGwId
                    }

                    Log.d(TAG, "【本地设备映射】被分享人 salveMac=$macUpper, name=${device.name ?: ""}, remote=$remote2, ble=$ble2, hasGateway=$hasGateway")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取网关信息失败", e)
        }

        // 记录缺少远程权限映射的被分享门锁
        for (device in localDevices) {
            // Every shared device with an address gets a remoteAllowed entry in the loop above.
            // This check therefore only logs devices left unmapped because that loop ended on an
            // exception.
            if (device?.address == null || !device.isShared) continue
            val macUpper = device.address.uppercase()
            if (!remoteAllowedMap.containsKey(macUpper)) {
                Log.d(TAG, "【权限映射】被分享门锁缺少远程权限映射: lockMac=$macUpper, ble=${blePerms.containsKey(macUpper)}")
            }
        }

        return result
    }

    /**
     * 加载本地设备列表。
     */
    fun loadLocalDevices(): ArrayList<BluetoothDevice> {
        // Returns an empty list when deviceManager has not been assigned.
        val list = ArrayList<BluetoothDevice>()
        val manager = deviceManager
        if (manager == null) {
            Log.w(TAG, "DeviceManager未设置，无法加载本地设备")
            return list
        }
        val session = userSession
        val userId: String? = session?.userId
        // Counts as logged in only when a session exists and hasPhone() returns true.
        val loggedIn = session != null && session.hasPhone()
        val currentSec = System.currentTimeMillis() / 1000L
        // Every non-null device with a non-empty address is added. The checks inside the loop only
        // write log lines and never filter anything out.
        for (device in manager.getDevices()) {
            if (device != null && !TextUtils.isEmpty(device.address)) {
                if (device.isShared) {
                    val ownerId = device.ownerId
                    if (!TextUtils.isEmpty(ownerId) && ownerId != userId) {
                        val expiresAt = device.permissionExpiresAt
                        val status = device.permissionStatus
                        // && binds tighter than ||, so the condition is (expiry set and passed) OR
                        // (status not "ACTIVE"). An expiresAt of 0 means no expiry; for example,
                        // expiresAt 0 with status "ACTIVE" logs nothing.
                        if (expiresAt > 0L && currentSec >= expiresAt || "ACTIVE" != status) {
                            Log.d(TAG, "被分享门锁权限已过期或失效: ${device.address}")
                        }
                    }
                }
                if (loggedIn && userId != null && device.isShared) {
                    val ownerId = device.ownerId
                    if (!TextUtils.isEmpty(ownerId)) {
                        Log.d(TAG, "被分享门锁授权人是否为当前用户: ${ownerId == userId}")
                    }
                }
                list.add(device)
            }
        }
        Log.d(TAG, "本地设备: ${list.size} 个")
        return list
    }

    fun publishPermissionState(
        remoteAllowedMap: Map<String, Boolean>,
        sid: String?
    ) {
        var hasAny = false
        try {
            // A non-empty map decides on its own, and the cache is read only when the map is
            // empty. For example, {A: false} posts false without consulting the cache.
            if (remoteAllowedMap.isNotEmpty()) {
                for ((_, enabled) in remoteAllowedMap) {
                    if (enabled == true) {
                        hasAny = true
                        break
                    }
                }
            } else if (sid != null && sid.isNotEmpty() && "guest" != sid) {
                val cached = ResponseHandler.getInstance().loadRemoteAllowed(sid)
                for ((_, enabled) in cached) {
                    if (enabled == true) {
                        hasAny = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while reading the map or the cache posts false rather than leaving the
            // previous value in place.
            hasAny = false
        }
        // postValue lets this run from a background thread, and observers receive the latest value
        // on the main thread.
        hasRemotePermission.postValue(hasAny)
    }

    companion object {
        private const val TAG = "DeviceSyncViewModel"

        /**
         * 合并服务器门锁列表与本地设备列表。
         * 统一用大写规范化MAC做所有集合运算，防止因大小写不一致导致交集为空而误删本地门锁。
         */
        @JvmStatic
        @Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
        fun mergeDevices(
            viewModel: DeviceSyncViewModel,
            localDevices: ArrayList<BluetoothDevice>,
            lockArray: JSONArray,
            userId: String
        ): List<BluetoothDevice> {
            // 服务器返回空列表：删除本地所有被分享的门锁
            if (lockArray.length() == 0) {
                // Server returned no locks. With a user ID, owner locks and shared locks whose
                // ownerId is blank or equal to userId are kept, and other shared locks are
                // removed. With an empty userId, the same localDevices list is returned untouched.
                if (userId.isNotEmpty()) {
                    Log.w(TAG, "【设备合并】服务器返回空列表，删除本地所有被分享的门锁")
                    val result = ArrayList<BluetoothDevice>()
                    val toDelete = ArrayList<BluetoothDevice>()

                    for (device in localDevices) {
                        if (device == null) continue
                        if (device.isShared) {
                            val ownerId = device.ownerId
                            if (ownerId == null || ownerId.isEmpty() || ownerId == userId) {
                                result.add(device)
                            } else {
                                toDelete.add(device)
                            }
                        } else {
                            result.add(device)
                        }
                    }

                    // Devices in toDelete are left out of the result even when deviceManager is
                    // null, in which case they are not removed from storage.
                    for (device in toDelete) {
                        val manager = viewModel.deviceManager
                        if (manager != null) {
                            // Removes the device with the reason "permission_expired", passing the
                            // device address in its stored case.
                            manager.removeDevice(device.address, null, false, "permission_expired")
                            Log.d(TAG, "【门锁过期删除】服务器返回空，删除被分享门锁: ${device.address}")
                        }
                    }

                    Log.d(TAG, "【设备合并】保留本地门锁: ${result.size} 个，删除: ${toDelete.size} 个")
                    return result
                }
                Log.w(TAG, "服务器门锁列表为空，返回本地设备列表")
                return localDevices
            }

            // 提取服务器门锁MAC（统一大写）
            val serverMacs = HashSet<String>()
            val serverLocksMap = HashMap<String, JSONObject>()
            for (i in 0 until lockArray.length()) {
                try {
                    // A MAC listed twice on the server keeps the JSON object of its last
                    // occurrence in serverLocksMap.
                    val lockMac = lockArray.getJSONObject(i).optString("lock_mac")
                    if (!TextUtils.isEmpty(lockMac)) {
                        val macUpper = lockMac.uppercase()
                        serverMacs.add(macUpper)
                        serverLocksMap[macUpper] = lockArray.getJSONObject(i)
                    }
                } catch (e: Exception) { Log.e(TAG, "解析服务器门锁失败", e) }
            }

            // 建立本地设备MAC映射（统一大写）
            val localMacs = HashSet<String>()
            // If two local devices share a MAC regardless of case, the later one wins in
            // localMacSet.
            val localMacSet = HashMap<String, BluetoothDevice>()
            for (device in localDevices) {
                if (device?.address != null) {
                    val macUpper = device.address.uppercase()
                    localMacs.add(macUpper)
                    localMacSet[macUpper] = device
                }
            }

            // 计算各集合
            val serverOnly = HashSet(serverMacs).also { it.removeAll(localMacs) }
            val localOnly  = HashSet(localMacs).also { it.removeAll(serverMacs) }
            val common     = HashSet(localMacs).also { it.retainAll(serverMacs) }

            Log.d(TAG, "【设备合并】服务器独有门锁: ${serverOnly.size} 个，本地独有门锁: ${localOnly.size} 个，共同门锁: ${common.size} 个")

            val resultDevices = ArrayList<BluetoothDevice>()

            // 本地独有门锁：防误删检测后从本地删除
            val manager = viewModel.deviceManager
            // Without a deviceManager, local-only locks are neither removed nor added to the
            // returned list.
            if (manager != null) {
                for (macUpper in localOnly) {
                    try {
                        // 防止误删刚添加的门锁
                        if (macUpper.isNotEmpty()) {
                            // "lock_added_times" stores a millisecond timestamp per uppercase MAC,
                            // where 0 means no record. A lock added 60,000 ms ago is kept in the
                            // result, while one added 130,000 ms ago is removed.
                            var justAdded = false

                            // 检查是否刚添加（120秒内）
                            try {
                                (manager.appContext as Context)
                                    .getSharedPreferences("lock_added_times", Context.MODE_PRIVATE)
                                    .getLong(macUpper.uppercase(), 0L)
                                    .let { addTime ->
                                        if (addTime != 0L && System.currentTimeMillis() - addTime < 120_000L) {
                                            justAdded = true
                                        }
                                    }
                            } catch (e: Exception) {
                                // If reading the timestamp fails, justAdded stays false and the
                                // lock is removed.
                                Log.e("DeviceManager", "检查门锁添加时间失败: $macUpper", e)
                            }

                            if (justAdded) {
                                Log.w(TAG, "跳过删除刚添加的门锁（避免误删）: $macUpper")
                                localMacSet[macUpper]?.let { resultDevices.add(it) }
                                continue
                            }
                        }

                        // Removes the lock by its uppercase MAC with the reason "server_deleted".
                        // A failure is logged and the loop moves on to the next MAC.
                        manager.removeDevice(macUpper, null, false, "server_deleted")
                    } catch (e: Exception) {
                        Log.e(TAG, "删除本地门锁失败: $macUpper", e)
                    }
                }
            }

            // 共同门锁：直接同步，有删除标记跳过复活
            for (macUpper in common) {
                val device2 = localMacSet[macUpper]
                if (device2 == null) continue

                if (manager != null && macUpper.isNotEmpty()) {
                    // accessTimes is cast to a map of MAC to deletion time in milliseconds and
                    // locked while it is read and pruned. An entry younger than 30,000 ms keeps
                    // the device as it is with no server data applied. For example, a deletion 10
                    // s ago skips the sync, while one 40 s ago removes the entry and syncs.
                    val deletedMacs = manager.accessTimes as HashMap<String, Long>
                    var exclusions = false
                    synchronized(deletedMacs) {
                        val deletionTime = deletedMacs[macUpper]
                        if (deletionTime != null) {
                            if (System.currentTimeMillis() - deletionTime > 30_000L) {
                                deletedMacs.remove(macUpper)
                            } else {
                                exclusions = true
                            }
                        }
                    }
                    if (exclusions) {
                        resultDevices.add(device2)
                        continue
                    }
                }

                // Every common MAC also came from serverMacs, so serverLocksMap has an entry for
                // it.
                val lockData = serverLocksMap[macUpper]
                if (lockData != null) {
                    try {
                        val lockName = lockData.optString("lock_name", "")
                        val role     = lockData.optString("role", "")
                        val rem      = lockData.optInt("remote_allowed", 0)
                        val ble      = lockData.optInt("ble_allowed", 0)

                        // 更新设备名称
                        if (!TextUtils.isEmpty(lockName)) device2.name = lockName

                        // 更新门锁配置字段
                        val serverUnlockTime = lockData.optInt("unlock_time", -1)
                        val serverWaitTime = lockData.optInt("wait_time", -1)
                        val serverCloseTime = lockData.optInt("close_time", -1)
                        val serverAttribute = lockData.optInt("device_attr", -1)
                        
                        if (serverAttribute >= 0) device2.setAttribute(serverAttribute)
                        if (serverUnlockTime >= 0) device2.setOpenTime(serverUnlockTime)
                        if (serverWaitTime >= 0) device2.setWaitTime(serverWaitTime)
                        if (serverCloseTime >= 0) device2.setCloseTime(serverCloseTime)
                        
                        if (serverAttribute < 0 || serverUnlockTime < 0 || serverWaitTime < 0 || serverCloseTime < 0) {
                            Log.d(TAG, "【服务器配置同步】服务器配置不完整，保留本地值: lockMac=${device2.address}, attr=${device2.attribute}, unlock=${device2.openTime}, wait=${device2.waitTime}, close=${device2.closeTime}")
                        }

                        // 根据 role 更新 isShared
                        val newIsShared = !"owner".equals(role)
                        device2.isShared = newIsShared

                        // 被分享门锁记录授权人 owner_id
                        if (newIsShared) {
                            // granted_by becomes the ownerId only when it is non-empty. Otherwise
                            // the previous ownerId is kept.
                            val grantedBy = lockData.optString("granted_by", "")
                            if (!TextUtils.isEmpty(grantedBy)) {
                                device2.setOwnerId(grantedBy)
                            }
                        }

                        if ("owner".equals(role)) {
                            // 管理员：BLE固定true，远程权限取 remote_allowed
                            device2.isBleEnabled      = true
                            // For an existing owner lock, remote access follows remote_allowed
                            // alone, and a gateway list only updates gatewayId.
                            device2.setRemoteEnabled(rem == 1)
                            val gateways = lockData.optJSONArray("gateways")?.takeIf { it.length() > 0 } ?: lockData.optJSONArray("gateway_relations")
                            if (gateways != null && gateways.length() > 0) {
                                // Takes the first gateway and uses gateway_id or else device_id.
                                // gatewayId is changed only when an ID is found, and parse errors
                                // are ignored.
                                try { val gw = gateways.getJSONObject(0); var gwId = gw.optString("gateway_id"); if (TextUtils.isEmpty(gwId)) gwId = gw.optString("device_id"); if (!TextUtils.isEmpty(gwId)) device2.gatewayId = gwId } catch (_: Exception) {}
                            }
                        } else {
                            // 被分享人：更新远程/蓝牙权限
                            device2.setRemoteEnabled(rem == 1)
                            device2.isBleEnabled      = ble == 1
                            val gateways = lockData.optJSONArray("gateways")?.takeIf { it.length() > 0 } ?: lockData.optJSONArray("gateway_relations")
                            if (gateways != null && gateways.length() > 0) {
                                try { val gw = gateways.getJSONObject(0); var gwId = gw.optString("gateway_id"); if (TextUtils.isEmpty(gwId)) gwId = gw.optString("device_id"); if (!TextUtils.isEmpty(gwId)) { device2.gatewayId = gwId; Log.d(TAG, "【权限映射】从服务器更新网关关联: lockMac=${device2.address}") } } catch (_: Exception) {}
                            }
                            // 权限时段：从服务器更新
                            val pStartsAt = lockData.optLong("starts_at", 0L)
                            val pExpiresAt = lockData.optLong("expires_at", 0L)
                            val pStatus = lockData.optString("status", "ACTIVE")
                            device2.setPermissionStartsAt(pStartsAt)
                            device2.setPermissionExpiresAt(pExpiresAt)
                            device2.setPermissionStatus(pStatus)
                            // 记录服务器同步时的 ble_allowed
                            device2.setPermissionBleAllowed(ble == 1)

                            // 同步设备密码：
                            //   有蓝牙权限且 password_md5 为16/32位 → 用 password_md5
                            //   否则有6位 original_password → 存入原始密码（本地已有6位数字密码时优先保留本地）
                            //   否则保留本地密码
                            try {
                                val pwdMd5 = lockData.optString("password_md5", "")
                                val orgPwd = lockData.optString("original_password", "")
                                val localPwd = device2.password
                                // Branch order: (1) BLE with a 16- or 32-character password_md5,
                                // (2) a 6-character original_password, where a local 6-digit
                                // password wins, (3) BLE with no usable md5, which keeps the local
                                // password, (4) otherwise keep the local password or clear it to
                                // "". Only (1) and (2) mark the password as synced.
                                if (ble == 1 && !TextUtils.isEmpty(pwdMd5) && (pwdMd5.length == 16 || pwdMd5.length == 32)) {
                                    device2.setPassword(pwdMd5)
                                    device2.setSensitiveSynced(true)
                                    Log.d(TAG, "【主权限MD5密钥】同步蓝牙连接密码: lockMac=${device2.address}")
                                } else if (!TextUtils.isEmpty(orgPwd) && orgPwd.length == 6) {
                                    // For example, with ble 0, original_password "123456" and
                                    // local "654321", the local password is kept. The server value
                                    // is checked only for length here, not for digits.
                                    if (!TextUtils.isEmpty(localPwd) && localPwd.length == 6 &&
                                        localPwd.matches("^[0-9]{6}$".toRegex())) {
                                        // 本地密码是完整的6位数字 → 优先保留
                                        Log.d(TAG, "【保留本地完整密码】副权限密码同步: lockMac=${device2.address}")
                                        device2.setPassword(localPwd)
                                    } else {
                                        device2.setPassword(orgPwd)
                                        Log.d(TAG, "【副权限原始密码】存入原始密码: lockMac=${device2.address}")
                                    }
                                    device2.setSensitiveSynced(true)
                                } else if (ble == 1) {
                                    // 蓝牙权限但 password_md5 无效：不清空本地密码
                                    if (!TextUtils.isEmpty(localPwd)) {
                                        device2.setPassword(localPwd)
                                        Log.w(TAG, "password_md5为空或无效，但设备已有密码，保留原有密码: lockMac=${device2.address}")
                                    } else {
                                        Log.e(TAG, "【关键错误】被分享用户有蓝牙权限，但password_md5为空或无效，且设备无密码: lockMac=${device2.address}。这通常是因为设备的原始密码未配置。请检查设备是否已配置密码。")
                                    }
                                    device2.setSensitiveSynced(false)
                                } else {
                                    if (!TextUtils.isEmpty(localPwd)) {
                                        device2.setPassword(localPwd)
                                        Log.d(TAG, "【远程权限】保留本地备份密码: lockMac=${device2.address}")
                                    } else {
                                        device2.setPassword("")
                                    }
                                    device2.setSensitiveSynced(false)
                                    Log.d(TAG, "【远程权限】密码同步完成: lockMac=${device2.address}")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "同步设备密码失败: lockMac=${device2.address}", e)
                            }
                        }

                        Log.d(TAG, "【服务器权限类型】updated salveMac=${device2.address}, isRemoteEnabled=${device2.isRemoteEnabled}, isBleEnabled=${device2.isBleEnabled}")
                    } catch (e: Exception) {
                        Log.e(TAG, "从服务器数据更新设备失败", e)
                    }

                    // updateDevice runs even if applying the server fields threw part-way, so
                    // whatever was already changed is still persisted.
                    val updater = viewModel.deviceManager
                    if (updater != null) {
                        try {
                            updater.updateDevice(device2)
                        } catch (e: Exception) {
                            Log.e(TAG, "更新设备失败: $macUpper", e)
                        }
                    }
                }
                // Every common MAC with a local device ends up in the result, whether or not it
                // was synced.
                resultDevices.add(device2)
            }

            // 服务器独有门锁：检查最近删除记录后添加到本地
            for (macUpper in serverOnly) {
                var skip = false

                // 防僵尸复活：跳过5秒内被删除的设备
                try {
                    // Entries have the form "MAC|millis". An entry without a time always skips the
                    // lock, an entry with a time skips it only within 5,000 ms (3,000 ms ago
                    // skips, 8,000 ms adds), and an unparsable time does not skip. If reading the
                    // list fails, the lock is added.
                    val deletedSet = PackageVersionHelper.loadDeletedList(
                        viewModel.getApplication<Application>().getSharedPreferences("device_deleted_list", Context.MODE_PRIVATE)
                    )
                    val macUpper = macUpper.uppercase()
                    val currentTime = System.currentTimeMillis()

                    for (entry in deletedSet) {
                        val parts = entry.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        if (parts.isNotEmpty() && parts[0] == macUpper) {
                            // 旧格式（无时间）：直接跳过
                            if (parts.size <= 1) {
                                skip = true
                                break
                            }
                            // 新格式：仅在删除后5秒内跳过
                            try {
                                val deleteTime = parts[1].toLong()
                                if (currentTime - deleteTime < 5_000L) {
                                    skip = true
                                    break
                                }
                            } catch (_: NumberFormatException) {}
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Check recently deleted failed", e)
                }

                if (skip) {
                    Log.w(TAG, "跳过添加最近删除的门锁（避免僵尸复活）: $macUpper")
                    continue
                }

                val lockData = serverLocksMap[macUpper]
                var newDevice: BluetoothDevice? = null
                if (lockData != null) {
                    try {
                        val mac   = lockData.optString("lock_mac")
                        // A missing or blank lock_name falls back to a fixed default name.
                        val lockName = lockData.optString("lock_name", "").takeIf { it.trim().isNotEmpty() }
                            ?: "门锁"
                        val role  = lockData.optString("role", "")
                        val rem   = lockData.optInt("remote_allowed", 0)
                        val ble   = lockData.optInt("ble_allowed", 0)

                        val device = BluetoothDevice()
                        // The address keeps the server's original case, while the map keys and log
                        // lines use the uppercase form.
                        device.address = mac
                        device.name    = lockName
                        device.isShared = !"owner".equals(role)

                        // 被分享门锁记录授权人 owner_id
                        if (!"owner".equals(role)) {
                            val grantedBy = lockData.optString("granted_by", "")
                            if (!TextUtils.isEmpty(grantedBy)) {
                                device.setOwnerId(grantedBy)
                            }
                        }

                        // 读取服务器同步的门锁配置字段并写入设备
                        val serverUnlockTime = lockData.optInt("unlock_time", -1)
                        val serverWaitTime = lockData.optInt("wait_time", -1)
                        val serverCloseTime = lockData.optInt("close_time", -1)
                        val serverAttribute = lockData.optInt("device_attr", -1)
                        
                        if (serverAttribute >= 0) device.setAttribute(serverAttribute)
                        if (serverUnlockTime >= 0) device.setOpenTime(serverUnlockTime)
                        if (serverWaitTime >= 0) device.setWaitTime(serverWaitTime)
                        if (serverCloseTime >= 0) device.setCloseTime(serverCloseTime)
                        
                        if (serverAttribute >= 0 && serverUnlockTime >= 0 && serverWaitTime >= 0 && serverCloseTime >= 0) {
                            Log.d(TAG, "【服务器配置同步】从服务器同步门锁配置: lockMac=$mac, attr=$serverAttribute, unlock=$serverUnlockTime, wait=$serverWaitTime, close=$serverCloseTime")
                        }

                        if ("owner".equals(role)) {
                            // 管理员：BLE固定true，远程权限取 remote_allowed 或存在网关关联
                            device.isBleEnabled      = true
                            val gateways = lockData.optJSONArray("gateways")?.takeIf { it.length() > 0 } ?: lockData.optJSONArray("gateway_relations")
                            // A new owner lock gets remote access if remote_allowed is 1 or any
                            // gateway is listed, which is wider than the rule used when updating
                            // an existing owner lock.
                            device.setRemoteEnabled(rem == 1 || gateways != null && gateways.length() > 0)
                            if (gateways != null && gateways.length() > 0) {
                                try { val gw = gateways.getJSONObject(0); var gwId = gw.optString("gateway_id"); if (TextUtils.isEmpty(gwId)) gwId = gw.optString("device_id"); if (!TextUtils.isEmpty(gwId)) device.gatewayId = gwId } catch (_: Exception) {}
                            }
                        } else {
                            // 被分享人
                            device.setRemoteEnabled(rem == 1)
                            device.isBleEnabled      = ble == 1
                            val gateways = lockData.optJSONArray("gateways")?.takeIf { it.length() > 0 } ?: lockData.optJSONArray("gateway_relations")
                            if (gateways != null && gateways.length() > 0) {
                                try { val gw = gateways.getJSONObject(0); var gwId = gw.optString("gateway_id"); if (TextUtils.isEmpty(gwId)) gwId = gw.optString("device_id"); if (!TextUtils.isEmpty(gwId)) { device.gatewayId = gwId; Log.d(TAG, "【权限映射】从服务器获取网关关联: lockMac=${device.address}") } } catch (_: Exception) {}
                            }
                            // 权限时段
                            val pStartsAt = lockData.optLong("starts_at", 0L)
                            val pExpiresAt = lockData.optLong("expires_at", 0L)
                            val pStatus = lockData.optString("status", "ACTIVE")
                            device.setPermissionStartsAt(pStartsAt)
                            device.setPermissionExpiresAt(pExpiresAt)
                            device.setPermissionStatus(pStatus)
                            // 记录服务器同步时的 ble_allowed
                            device.setPermissionBleAllowed(ble == 1)
                        }
                        // 密码：优先6位数字原始密码，其次16/32位 password_md5
                        try { val orgPwd = lockData.optString("original_password", ""); val pwdMd5 = lockData.optString("password_md5", ""); if (!TextUtils.isEmpty(orgPwd) && orgPwd.length == 6 && orgPwd.matches("^\\d{6}$".toRegex())) device.setPassword(orgPwd) else if (!TextUtils.isEmpty(pwdMd5) && (pwdMd5.length == 16 || pwdMd5.length == 32)) device.setPassword(pwdMd5) } catch (_: Exception) {}
                        Log.d(TAG, "【服务器权限类型】salveMac=$mac, isRemoteEnabled=${device.isRemoteEnabled}, isBleEnabled=${device.isBleEnabled}, attr=${device.attribute}, unlock=${device.openTime}, wait=${device.waitTime}, close=${device.closeTime}")

                        newDevice = device
                    } catch (e: Exception) {
                        Log.e(TAG, "从服务器数据创建设备失败", e)
                    }

                    // The new device goes into the result even when deviceManager is null or
                    // addDevice fails.
                    if (newDevice != null) {
                        resultDevices.add(newDevice)
                        val saver = viewModel.deviceManager
                        if (saver != null) {
                            try {
                                saver.addDevice(newDevice)
                                Log.d(TAG, "已保存到本地: ${macUpper}")
                            } catch (e: Exception) {
                                Log.e(TAG, "保存新门锁失败: $macUpper", e)
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "【设备合并】合并结果: ${resultDevices.size} 个")
            return resultDevices
        }

        /**
         * 从服务器数据提取电量信息
         */
        @JvmStatic
        fun parseBatteryLevels(
            viewModel: DeviceSyncViewModel,
            lockArray: JSONArray
        ): HashMap<String, Int> {
            val battery = HashMap<String, Int>()
            for (i in 0 until lockArray.length()) {
                try {
                    val lockData = lockArray.getJSONObject(i)
                    val lockMac  = lockData.optString("lock_mac")
                    if (!TextUtils.isEmpty(lockMac)) {
                        val macUpper = lockMac.uppercase()
                        // A missing battery field reads as 0. Only levels 1 to 5 are stored, so 3
                        // is kept while 0 or 7 is omitted; for a MAC that appears twice, the last
                        // valid level wins.
                        val batteryLevel = lockData.optInt("battery", 0)
                        // 电量仅接受 1~5，范围外不写入
                        if (batteryLevel > 0 && batteryLevel <= 5) {
                            battery[macUpper] = batteryLevel
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析服务器门锁电量信息失败", e)
                }
            }
            return battery
        }
    }
}
