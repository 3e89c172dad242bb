/*
 * Picks which gateways to query for lock status and sends those queries through a
 * GatewayStatusQuery callback injected into probeCallback. runProbe groups permitted lock MACs by
 * gateway, using maps passed in or read from the DeviceRepositoryViewModel held in host. When that
 * data yields no gateway, it calls probeFromLocal, which builds the same gateway-to-MACs shape
 * from the RemoteControllerManager in manager via buildProbeTargets. Both paths end in
 * probeGateways, which sends at once or, for a periodic-fence call without MQTT, connects and
 * posts one retry after 1.5 seconds. A successful periodic-fence send sets registered, which makes
 * later periodic-fence runProbe calls return early until unregisterReceiver2 clears it.
 */
package app.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ble.tasks.BleBroadcastReceiver
import app.device2.DeviceRepositoryViewModel
import app.device2.LockStatusViewModel
import app.dispatch.MqttManager
import app.lock.callback.GatewayStatusQuery
import app.permission.share.RemoteController
import app.permission.share.RemoteControllerManager
import com.telrirel.bledemo.MainActivity
import java.util.Locale

class DirectDetector {

    // 探测已发出 / 广播接收器已注册 / 已记录故障
    @JvmField
    var registered = false

    // mainViewModel、MainActivity 或 HTTP 调用
    @JvmField
    var host: Any? = null

    // 待检测数据、广播接收器或连接查找器
    @JvmField
    var receiver: Any? = null

    // RemoteControllerManager 或 HttpCodec
    @JvmField
    var manager: Any? = null

    // 探测回调接口（由外部注入MQTT发送逻辑）
    @JvmField
    var probeCallback: Any? = null

    // 远程数据变更时、MQTT连接后运行的界面任务（广播接收器管理角色）
    @JvmField
    var primaryTask: Any? = null

    @JvmField
    var secondaryTask: Any? = null

    // 已处理首个网关门锁结果（之后只在状态变化时刷新界面）
    @JvmField
    var firstResultHandled = false

    /**
     * registered is cleared only after unregisterReceiver returns normally, so a failure
     * (including host not being a MainActivity) is logged and leaves the flag set for a later
     * attempt; the receiver cast sits outside the try.
     */
    fun unregisterReceiver2() {
        if (registered) {
            val broadcastReceiver = receiver as BleBroadcastReceiver?
            if (broadcastReceiver != null) {
                try {
                    (host as MainActivity).unregisterReceiver(broadcastReceiver)
                    registered = false
                } catch (e: Exception) {
                    Log.e("BroadcastReceiverManager", "注销广播接收器失败", e)
                }
            }
        }
    }

    /**
     * periodicFence marks a timed fence probe; such a call stops early while registered is true,
     * but non-periodic calls always proceed.
     */
    fun runProbe(
        periodicFence: Boolean,
        lockGatewayMap: HashMap<String?, String?>?,
        remotePermMap: HashMap<String?, Boolean?>?
    ) {
        // 清理可能存在的遗留待检测数据
        (receiver as LockStatusViewModel?)?.clearPendingSets()
        // Pending sets are cleared before this check, so even a skipped periodic call discards
        // them.
        if (periodicFence && registered) {
            return
        }

        val callStartTime = System.currentTimeMillis()

        if (periodicFence && registered) {
            return
        }

        val mainViewModel = host as DeviceRepositoryViewModel?
        if (mainViewModel == null) {
            Log.w(TAG, "【直连探测】mainViewModel为空，跳过直连探测")
            return
        }

        // 使用外部传入的映射，如果未传入则从mainViewModel获取
        val finalLockGatewayMap: Map<String?, String?> =
            lockGatewayMap ?: (mainViewModel.typeMap.value as Map<String?, String?>?) ?: HashMap()
        var finalRemotePermMap: Map<String?, Boolean?>? = remotePermMap

        // 如果未传入remotePermMap，尝试从mainViewModel获取
        if (finalRemotePermMap == null) {
            // Permission source order is the passed map, then statusMap, then remoteStates, and
            // finally an empty map, which rejects every lock in the loop.
            finalRemotePermMap = (mainViewModel.statusMap.value as Map<String?, Boolean?>?)

            // Fallback：如果探测映射为空，使用显示映射
            if (finalRemotePermMap == null) {
                finalRemotePermMap = mainViewModel.remoteStates.value as Map<String?, Boolean?>?
                Log.w(TAG, "【直连探测】探测权限映射为空，使用显示权限映射作为fallback")
            }
        }
        if (finalRemotePermMap == null) {
            finalRemotePermMap = HashMap()
        }

        // Both outcomes return here; the fallback result only changes the log message.
        if (finalLockGatewayMap.isEmpty()) {
            Log.w(TAG, "【直连探测】lockGatewayMap为空，准备进入fallback")

            val fallbackSuccess = probeFromLocal(periodicFence, callStartTime)
            Log.w(
                TAG,
                "【直连探测】fallback结果: " + fallbackSuccess + ", remotePermMap大小=" + finalRemotePermMap.size
            )
            if (fallbackSuccess) {
                return
            }
            Log.w(TAG, "【直连探测】fallback失败，跳过探测")
            return
        }

        // 按照GatewayId分组：gatewayId -> 门锁列表
        val finalGatewayBatchMap = HashMap<String, MutableList<String?>>()

        // Example: locks {"aa:bb"→"G1", "cc:dd"→"G1", "ee:ff"→null} with permissions
        // {"AA:BB"→true, "CC:DD"→false} produce {"G1"→["AA:BB"]}. MACs are uppercased with the
        // default locale before lookup, so permission keys must be uppercase to match.
        for ((lockMac, gatewayId) in finalLockGatewayMap) {
            val normalizedMac = lockMac?.uppercase(Locale.getDefault())
            val hasRemotePermission = finalRemotePermMap[normalizedMac]

            // 详细排查每个门锁的过滤原因
            if (normalizedMac != null && hasRemotePermission != true) {
                Log.w(
                    TAG,
                    "【直连探测排查】门锁 " + normalizedMac + " 权限检查失败: hasRemotePermission=" + hasRemotePermission + ", gatewayId=" + gatewayId + ", 在lockGatewayMap中存在"
                )
            }

            // A lock joins a batch only when its permission is exactly true and its gateway id is
            // non-null and non-empty; null permission counts as no permission.
            if (hasRemotePermission == true && gatewayId != null && !gatewayId.isEmpty()) {
                finalGatewayBatchMap.getOrPut(gatewayId) {
                    ArrayList<String?>()
                }.add(normalizedMac)
            }
        }

        // A copy of the keys is passed so the set handed to probeGateways and its retry does not
        // track later changes to the batch map.
        val gatewaySet = HashSet<String>(finalGatewayBatchMap.keys)

        // 没有网关需要探测，使用fallback方案
        if (gatewaySet.isEmpty()) {
            Log.w(TAG, "【直连探测】没有需要探测的网关，跳过")
            // The fallback is called inside the log argument, so it runs even though its result is
            // only logged.
            Log.w(TAG, "【直连探测】无网关fallback结果: " + probeFromLocal(periodicFence, callStartTime))
            return
        }

        // 批量探测网关
        probeGateways(gatewaySet, finalGatewayBatchMap, periodicFence)
    }

    /**
     * Returns true once probeGateways has been reached, which does not mean any query succeeded;
     * any exception along the way is logged and gives false.
     */
    fun probeFromLocal(periodicFence: Boolean, callStartTime: Long): Boolean {
        val mainViewModel = host as DeviceRepositoryViewModel? ?: return false

        // Unlike runProbe, a missing map stays null here, and buildProbeTargets then accepts every
        // lock.
        var remotePermMap = mainViewModel.statusMap.value as Map<String?, Boolean?>?
        if (remotePermMap == null) {
            // 探测权限映射为空，使用显示权限映射作为fallback
            remotePermMap = mainViewModel.remoteStates.value as Map<String?, Boolean?>?
            Log.w(TAG, "【直连探测】Fallback：探测权限映射为空，使用显示权限映射")
        }

        try {
            // Fallback方案：从RemoteControllerManager获取所有网关信息，按权限过滤后查询网关状态
            // 注意：探测查询的是"网关状态"，不是"门锁状态"
            // 流程：遍历网关列表 → 检查权限 → 过滤有权限的网关 → 按网关分组门锁 → 查询这些网关的状态

            val remoteControllerManager = manager as RemoteControllerManager?
            if (remoteControllerManager == null) {
                Log.w(TAG, "【直连探测】RemoteControllerManager未初始化")
                return false
            }

            val allControllers = remoteControllerManager.getAllControllers()

            if (allControllers.isEmpty()) {
                Log.w(TAG, "【直连探测】本地RemoteControllerManager中没有网关")
                return false
            }

            val lockGatewayMap = buildProbeTargets(allControllers, remotePermMap)
            // Every key has at least one MAC, since buildProbeTargets omits gateways with empty
            // lists.
            val gatewaySet = HashSet<String>(lockGatewayMap.keys)            // 过滤有门锁的网关
            if (gatewaySet.isEmpty()) {
                Log.w(TAG, "【直连探测】虽然有权限映射，但没有找到需要探测的网关，跳过")
                return false
            }

            // 批量探测所有网关
            probeGateways(gatewaySet, lockGatewayMap, periodicFence)

            return true
        } catch (e: Exception) {
            Log.w(TAG, "【直连探测】从本地获取网关列表失败", e)
            return false
        }
    }

    /**
     * Without a callback nothing is sent and no retry is scheduled.
     */
    fun probeGateways(
        gatewayIds: HashSet<String>,
        finalGatewayBatchMap: HashMap<String, MutableList<String?>>,
        periodicFence: Boolean
    ) {
        // 探测前检查回调是否已设置
        if (probeCallback == null) {
            Log.e(TAG, "【直连探测】ProbeCallback未设置，无法执行探测")
            return
        }

        // 延迟重试：重新向所有网关发送探测查询
        val retry = Runnable {
            if (probeCallback == null) {
                Log.w(TAG, "【直连探测】重试时ProbeCallback已被清空，跳过重试")
                return@Runnable
            }
            try {
                var retrySuccessCount = 0
                for (gatewayId in gatewayIds) {
                    try {
                        val lockMacs = finalGatewayBatchMap[gatewayId]
                        val success = (probeCallback as GatewayStatusQuery)
                            .queryGatewayStatus(gatewayId, lockMacs, periodicFence)
                        if (success) {
                            retrySuccessCount++
                        } else {
                            Log.w(TAG, "【直连探测】重试MQTT消息发送失败: $gatewayId")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "【直连探测】重试探测网关失败: $gatewayId", e)
                    }
                }
                if (retrySuccessCount > 0) {
                    registered = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "【直连探测】延迟重试过程中发生异常", e)
            }
        }

        // 检查MQTT连接状态
        val mainViewModel = MqttManager.getInstance()
        // A null MqttManager instance counts as disconnected.
        val isMqttConnected = (mainViewModel != null && mainViewModel.isClientConnected)

        // 定时围栏探测时MQTT未连接：主动连接并延迟重试
        if (periodicFence && !isMqttConnected) {
            Log.w(TAG, "【直连探测】MQTT未连接，尝试主动连接并延迟重试（onCreate场景）")
            mainViewModel?.connect()
            Handler(Looper.getMainLooper()).postDelayed(retry, 1500L)
            return
        }

        val successCount = sendProbes(gatewayIds, finalGatewayBatchMap, periodicFence)

        // 如果启用了定时围栏探测，且所有网关都探测失败（可能MQTT刚连接但未就绪），延迟重试（解决onCreate场景）
        if (periodicFence && successCount == 0 && !gatewayIds.isEmpty()) {
            Log.w(TAG, "【直连探测】所有网关探测均失败（可能MQTT刚连接但未就绪），延迟重试（onCreate场景）")
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(retry, 1500L) // 延迟1.5秒
        }
    }

    /**
     * Each gateway is tried independently: a false return or an exception, including a failed
     * callback cast, only counts as a failure. Example: three gateways with one success return 1.
     */
    fun sendProbes(
        gatewayIds: HashSet<String>,
        finalGatewayBatchMap: HashMap<String, MutableList<String?>>,
        periodicFence: Boolean
    ): Int {
        // 批量探测所有网关
        // 注意：如果MQTT未连接，发送探测查询可能会失败，我们需要检查返回值
        var successCount = 0
        for (gatewayId in gatewayIds) {
            try {
                val lockMacs = finalGatewayBatchMap[gatewayId]
                if (lockMacs != null) {
                    val lockCount = lockMacs.size
                }
                val success = (probeCallback as GatewayStatusQuery)
                    .queryGatewayStatus(gatewayId, lockMacs, periodicFence)

                if (success) {
                    successCount++
                } else {
                    Log.w(TAG, "【直连探测】MQTT消息发送失败（可能MQTT未连接）: $gatewayId")
                }
            } catch (e: Exception) {
                Log.w(TAG, "【直连探测】探测网关失败: $gatewayId", e)
            }
        }

        // 只要有至少一个MQTT消息发送成功，就标记为registered=true
        // 即使部分网关失败，只要有成功的就认为探测请求已发送
        if (periodicFence && successCount > 0) {
            registered = true
        }
        return successCount
    }

    companion object {

        private const val TAG = "GatewayProbeManager"

        /**
         * For each controller with a non-empty deviceId, collects uppercased ownerIds of its locks
         * that pass the permission check. A later controller with the same deviceId replaces the
         * earlier entry. Example: controller "G1" with locks "aa:bb" and "cc:dd" and map
         * {"AA:BB"→true} yields {"G1"→["AA:BB"]}.
         */
        @JvmStatic
        fun buildProbeTargets(
            controllers: ArrayList<RemoteController?>,
            remotePermMap: Map<String?, Boolean?>?
        ): HashMap<String, MutableList<String?>> {
            val gatewayBatchMap = HashMap<String, MutableList<String?>>()

            for (controller in controllers) {
                if (controller == null) {
                    continue
                }
                val gatewayId: String? = controller.deviceId

                if (gatewayId == null || gatewayId.isEmpty()) {
                    continue
                }

                // 获取该网关下所有权限门锁的MAC地址
                val locksOfGateway = controller.lockList
                val macList: MutableList<String?> = ArrayList<String?>()

                if (locksOfGateway != null && !locksOfGateway.isEmpty()) {
                    for (lockKey in locksOfGateway) {
                        if (lockKey == null) {
                            continue
                        }
                        val macAddress = lockKey.ownerId
                        if (macAddress == null) {
                            continue
                        }

                        val normalizedMac = macAddress.uppercase(Locale.getDefault())
                        val hasPermission = remotePermMap != null
                                && remotePermMap[normalizedMac] == true
                        // A null or empty permission map admits every lock of the gateway rather
                        // than none.
                        val allowFallback = remotePermMap == null || remotePermMap.isEmpty()

                        if (allowFallback || hasPermission) {
                            macList.add(normalizedMac)
                        }
                    }
                } else if (remotePermMap != null) {
                    // A controller without locks receives every key marked true in the permission
                    // map, taken as stored without uppercasing, so each such gateway gets the same
                    // list.
                    for (entry in remotePermMap.entries) {
                        if (entry.value == true) {
                            macList.add(entry.key)
                        }
                    }
                }

                // Gateways left with no MACs are dropped, so callers can treat an empty result as
                // nothing to probe.
                if (!macList.isEmpty()) {
                    gatewayBatchMap.put(gatewayId, macList)
                    macList.size
                }
            }

            return gatewayBatchMap
        }
    }
}
