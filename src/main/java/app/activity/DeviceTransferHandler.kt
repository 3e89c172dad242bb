/*
 * Keeps device sort orders valid when sorting fails, rolls back device records, and syncs local
 * state after a lock permission transfer. The static helpers take a strategy code, rewrite each
 * BluetoothDevice.sortOrder in a list, and record what they did in a SortOrderOutcome. The
 * instance methods depend on which kind the handler was built with, because primary and secondary
 * are untyped and each method casts them to the type it needs. rollbackPermissionTransfer first
 * calls updateLocalDeviceOwner and sends its broadcast only after the owner update succeeds. As a
 * LockApiCallback, onCommand either posts a task to an activity's UI thread or only logs.
 */
package app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import app.api.LockApiCallback
import app.util.LogUtil
import app.ble.tasks.TaskRunnable
import app.device.DeviceDatabase
import app.diagnostics.SortComparator
import app.lock.callback.DeviceManager
import ble.sort.DeviceStatusTask
import ble.sort.RollbackResult
import ble.sort.SortOrderOutcome
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.PermissionManagementActivity
import app.permission.share.RemotePermission
import session.SessionManager

/**
 * 排序降级处理器，处理排序过程中的错误和异常情况
 */
class DeviceTransferHandler : LockApiCallback {

    /**
     * Selects what primary and secondary hold. Kind 0 has the application context and an
     * ButtonClickListener, kind 3 a listener and an activity, and kind 4 the context and the device
     * database.
     */
    @JvmField
    val kind: Int

    /**
     * Cast to Context by broadcastBatchUserUpdate, rollbackPermissionTransfer and
     * updateLocalDeviceOwner, and to String by onCommand's default branch. A handler built with a
     * kind whose slot holds another type fails at that cast.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Cast to ButtonClickListener by broadcastBatchUserUpdate, DeviceDatabase by rollbackDatabase,
     * PermissionManagementActivity by onCommand for kind 3, and Int by onCommand's other branch.
     */
    @JvmField
    var secondary: Any? = null

    constructor(primary: Any?, kind: Int, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Leaves both slots null, so rollbackDatabase returns a failed result at its null check
     * instead of writing anything.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(activity: Context) {
        kind = 0
        // Stores the application context rather than the passed one, so primary is not bound to
        // that activity's lifetime.
        primary = activity.applicationContext
        secondary = ButtonClickListener.getInstance(activity)
    }

    constructor(activity: PermissionManagementActivity, listener: RemotePermission) {
        kind = 3
        secondary = activity
        primary = listener
    }

    /**
     * Only kind 3 does real work here; every other kind just logs the failure message.
     */
    override fun onCommand(errorMessage: String?) {
        when (kind) {
            3 -> {
                // Posts the task through runOnUiThread, so its work runs on the main thread
                // whatever thread delivered this callback.
                val task = TaskRunnable(this, 29, errorMessage)
                (secondary as PermissionManagementActivity).runOnUiThread(task)
            }
            else -> {
                // Reads primary as a MAC string and secondary as a battery level; both are printed
                // as null when the slots are null.
                Log.w(
                    "ScanActivity",
                    "添加门锁成功后电量信息上报失败: lockMac=" + (primary as String?) + ", battery=" + (secondary as Int?) + ", error=" + errorMessage
                )
            }
        }
    }

    override fun onSuccess2(value: Any?) {
    }

    companion object {
        // 降级策略常量
        private const val FALLBACK_PRESERVE_ORDER: Int = 2
        /**
         * Codes accepted by applyFallback: 1 renumbers in the current order, 2 leaves orders
         * untouched, and 3 and 4 sort the list before renumbering.
         */
        private const val FALLBACK_USE_DEFAULT: Int = 1
        private const val FALLBACK_SORT_BY_NAME: Int = 3
        private const val FALLBACK_SORT_BY_ADDRESS: Int = 4

        // 日志标签
        private const val TAG: String = "SortOrderErrorHandler"
        private const val SYNC_TAG: String = "PermissionTransferSync"

        // 默认序的起始值
        private const val DEFAULT_SORT_ORDER_START: Int = 1

        @JvmField
        var instance: DeviceTransferHandler? = null

        /**
         * 按地址排序并重新分配序号
         */
        @JvmStatic
        fun sortByAddress(
            devices: ArrayList<BluetoothDevice?>,
            result: SortOrderOutcome
        ): Boolean {
            // Reorders the caller's list in place with SortComparator(4), then numbers positions
            // from 1, so after the call the list order and sortOrder agree.
            try {
                // 按地址排序
                devices.sortWith(SortComparator(4))

                // 重新分配序号
                for (i in devices.indices) {
                    // A null entry keeps its index but receives no number, so with [null, X, Y]
                    // after sorting, X gets 2 and Y gets 3.
                    val device = devices[i]
                    if (device !== null) {
                        device.sortOrder = i + 1
                    }
                }

                // The count includes null entries, because it uses the list size.
                result.appliedChanges = "按地址对 " + devices.size + " 个设备重新排序"
                return true
            } catch (e: Exception) {
                Log.e(TAG, "应用地址排序降级策略失败", e)
                return false
            }
        }

        @JvmStatic
        fun applySequentialOrder(
            devices: ArrayList<BluetoothDevice?>,
            result: SortOrderOutcome
        ): Boolean {
            // Unlike the sorting strategies, this keeps the list order and only renumbers it,
            // starting at DEFAULT_SORT_ORDER_START. With that value at 1, three devices get 1, 2
            // and 3.
            try {
                // 为所有设备分配连续的默认排序值
                for (i in devices.indices) {
                    val device = devices[i]
                    if (device !== null) {
                        device.sortOrder = DEFAULT_SORT_ORDER_START + i
                    }
                }

                result.appliedChanges = "为 " + devices.size + " 个设备分配了连续的排序值"

                return true
            } catch (e: Exception) {
                Log.e(TAG, "应用默认顺序降级策略失败", e)
                return false
            }
        }

        @JvmStatic
        fun sortByName(
            devices: ArrayList<BluetoothDevice?>,
            result: SortOrderOutcome
        ): Boolean {
            try {
                // Same sort-then-renumber pass as sortByAddress, but with SortComparator(5); nulls
                // likewise leave gaps in the numbering.
                devices.sortWith(SortComparator(5))

                // 重新分配序号
                for (i in devices.indices) {
                    val device = devices[i]
                    if (device !== null) {
                        device.sortOrder = i + 1
                    }
                }

                result.appliedChanges = "按名称对 " + devices.size + " 个设备重新排序"
                return true
            } catch (e: Exception) {
                Log.e(TAG, "应用名称排序降级策略失败", e)
                return false
            }
        }

        @JvmStatic
        fun applyFallback(
            devices: ArrayList<BluetoothDevice?>?,
            strategy: Int,
            result: SortOrderOutcome
        ): Boolean {
            // Rejects the list before any strategy runs, so result.appliedChanges stays unset in
            // this case.
            if (devices == null || devices.isEmpty()) {
                Log.w(TAG, "设备列表为空，无法执行降级策略")
                return false
            }

            try {
                // Each strategy writes result.appliedChanges only when it succeeds; an unknown
                // code returns false and leaves it unset.
                when (strategy) {
                    FALLBACK_PRESERVE_ORDER -> return preserveCurrentOrder(devices, result)
                    FALLBACK_USE_DEFAULT -> return applySequentialOrder(devices, result)
                    FALLBACK_SORT_BY_NAME -> return sortByName(devices, result)
                    FALLBACK_SORT_BY_ADDRESS -> return sortByAddress(devices, result)
                    else -> {
                        Log.e(TAG, "未知的降级策略: " + strategy)
                        return false
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "执行降级策略时发生异常: " + strategy, e)
                return false
            }
        }

        /**
         * 记录降级操作日志
         */
        @JvmStatic
        fun logSortOutcome(result: SortOrderOutcome, handled: Boolean) {
            try {
                val logMessage = StringBuilder()
                // The message is always built, but it reaches the log only when handled is false,
                // so successful fallbacks are silent.
                logMessage.append("【排序降级操作】 成功: ")
                    .append(handled)
                    .append(", 错误类型: ")
                    .append(result.errorType)
                    .append(", 降级策略: ")
                    .append(result.fallbackLevel)
                    .append(", 原始错误: ")
                    .append(result.reason)
                    .append(", 应用变更: ")
                    .append(result.appliedChanges)
                    .append(", 时间戳: ")
                    .append(result.timestamp)

                if (!handled) {
                    Log.e(TAG, logMessage.toString())
                }
            } catch (e: Exception) {
                Log.e(TAG, "记录降级操作日志失败", e)
            }
        }

        /**
         * 记录回滚操作日志
         */
        @JvmStatic
        fun logRollbackOutcome(result: RollbackResult) {
            try {
                val logMessage = StringBuilder()
                // As with logSortOutcome, nothing is logged when the rollback succeeded.
                logMessage.append("【数据库回滚操作】 成功: ")
                    .append(result.success)
                    .append(", 操作类型: ")
                    .append(result.operation)
                    .append(", 回滚数量: ")
                    .append(result.successCount)
                    .append(", 失败数量: ")
                    .append(result.failureCount)
                    .append(", 原始失败数量: ")
                    .append(result.failedDeviceCount)
                    .append(", 消息: ")
                    .append(result.message)
                    .append(", 时间戳: ")
                    .append(result.timestamp)

                if (!result.success) {
                    Log.e(TAG, logMessage.toString())
                }
            } catch (e: Exception) {
                Log.e(TAG, "记录回滚操作日志失败", e)
            }
        }

        /**
         * 策略2：保持当前顺序
         */
        @JvmStatic
        fun preserveCurrentOrder(
            devices: ArrayList<BluetoothDevice?>,
            result: SortOrderOutcome
        ): Boolean {
            try {
                // 记录当前顺序，但不修改
                val currentOrder = StringBuilder("保持当前顺序: ")
                // Lists at most the first five devices. For example, three devices A, B and C with
                // orders 1 to 3 give "保持当前顺序: A(1), B(2), C(3)".
                for (i in 0..<devices.size.coerceAtMost(5)) {
                    val device = devices[i]
                    if (device !== null) {
                        currentOrder.append(device.address)
                            .append("(")
                            .append(device.sortOrder)
                            .append(")")
                        // Adds a separator only between shown entries: never after the last
                        // device, and never after the fifth.
                        if (i < devices.size - 1 && i < 4) {
                            currentOrder.append(", ")
                        }
                    }
                }

                // For seven devices, "..." follows the fifth entry directly with no separator.
                if (devices.size > 5) {
                    currentOrder.append("...")
                }

                result.appliedChanges = currentOrder.toString()
                return true
            } catch (e: Exception) {
                Log.e(TAG, "保持当前顺序降级策略失败", e)
                return false
            }
        }

        /**
         * 显示降级策略用户友好提示
         */
        @JvmStatic
        fun showUserMessage(context: Context?, message: String, isLong: Boolean) {
            // A null context is only logged; the caller gets no failure signal.
            if (context == null) {
                Log.w(TAG, "Context为null，无法显示用户提示")
                return
            }

            // An Activity gets a DeviceStatusTask posted to its UI thread. Any other context shows
            // the Toast on the calling thread, which must have a Looper.
            try {
                // 如果是Activity，在主线程运行
                if (context is Activity) {
                    context.runOnUiThread(DeviceStatusTask(0, context, message, isLong))
                } else {
                    // 其他Context，直接显示Toast
                    Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "显示用户友好提示失败: " + message, e)
            }
        }
    }

    /**
     * 执行数据库回滚操作
     *
     * @param originalDevices 原始设备列表
     * @param failedDevices 更新失败的设备列表
     * @param errorMessage 操作类型
     * @return 回滚操作结果
     */
    fun rollbackDatabase(
        originalDevices: ArrayList<BluetoothDevice?>?,
        failedDevices: ArrayList<BluetoothDevice?>?,
        errorMessage: String
    ): RollbackResult {
        Log.w(TAG, "开始数据库操作回滚: " + errorMessage)

        val result: RollbackResult = RollbackResult()
        result.operation = errorMessage
        result.timestamp = System.currentTimeMillis()
        // failedDevices is only counted; the rows written back all come from originalDevices.
        result.failedDeviceCount = if (failedDevices != null) failedDevices.size else 0

        // A secondary of some other type throws here, outside the try, instead of producing a
        // failed result.
        val deviceDb = secondary as DeviceDatabase?
        if (deviceDb == null) {
            result.success = false
            result.message = "数据库帮助类为null，无法执行回滚"
            Log.e(TAG, "数据库帮助类为null，无法执行回滚")
            return result
        }

        try {
            // 执行批量回滚：将原始设备数据重新写入数据库
            var rollbackSuccessCount = 0
            var rollbackFailureCount = 0

            if (!originalDevices!!.isEmpty()) {
                for (device in originalDevices) {
                    // Null devices and devices without an address are skipped and counted in
                    // neither tally.
                    if (device !== null && device.address != null) {
                        try {
                            // Each device is updated in its own try, so one throwing update does
                            // not stop the rest of the batch.
                            val updated = deviceDb.updateDevice(device)
                            if (updated) {
                                rollbackSuccessCount++
                            } else {
                                rollbackFailureCount++
                                Log.w(TAG, "设备回滚失败: " + device.address)
                            }
                        } catch (e: Exception) {
                            rollbackFailureCount++
                            Log.e(TAG, "设备回滚异常: " + device.address, e)
                        }
                    }
                }
            }

            result.successCount = rollbackSuccessCount
            result.failureCount = rollbackFailureCount

            // Any failure marks the whole rollback failed. For example, 2 updates succeeding and 1
            // returning false gives success false with "成功: 2, 失败: 1". An empty originalDevices
            // gives success with 0 restored.
            if (rollbackFailureCount == 0) {
                result.success = true
                result.message = "数据库操作回滚成功，恢复了 " + rollbackSuccessCount + " 个设备"
            } else {
                result.success = false // 部分成功，仍算作失敗
                result.message =
                    "数据库操作回滚部分失败，成功: " + rollbackSuccessCount + ", 失败: " + rollbackFailureCount
                Log.w(TAG, result.message)
            }

            // 记录回滚日志
            logRollbackOutcome(result)
        } catch (e: Exception) {
            // The per-device counts stay at their defaults here, because the exception skips their
            // assignment.
            result.success = false
            result.message = "数据库操作回滚过程中发生异常: " + e.message
            Log.e(TAG, "数据库回滚异常", e)

            // 记录异常回滚日志
            logRollbackOutcome(result)
        }

        return result
    }

    /**
     * 权限转让后批量更新用户状态并发送广播
     *
     * @param lockMac 设备MAC地址
     * @param affectedUserIds 受影响用户ID列表
     * @return 操作结果
     */
    fun broadcastBatchUserUpdate(lockMac: String?, affectedUserIds: Array<String?>?): Boolean {
        // Read before validation, but only dereferenced once the broadcast is built, inside the
        // try.
        val context = primary as Context?

        if (TextUtils.isEmpty(lockMac) || affectedUserIds == null || affectedUserIds.size == 0) {
            Log.w(SYNC_TAG, "批量更新用户状态失败：参数无效")
            return false
        }

        try {
            var successCount = 0
            var failureCount = 0
            for (userId in affectedUserIds) {
                // Empty IDs are skipped, while the broadcast still carries the full array,
                // including them.
                if (!TextUtils.isEmpty(userId)) {
                    try {
                        // With no listener in secondary, an ID counts as neither success nor
                        // failure, so the method can return true with successCount 0.
                        val userStateManager = secondary as ButtonClickListener?
                        if (userStateManager != null) {
                            userStateManager.clearStatus(lockMac, userId)
                            successCount++
                        }
                    } catch (e: Exception) {
                        failureCount++
                        Log.w(SYNC_TAG, "清理用户缓存失败: userId=" + userId, e)
                    }
                }
            }

            // The broadcast goes out even when some clears failed, carrying both counts.
            // setPackage limits delivery to this app's own package.
            val batchUpdateIntent = Intent("com.telrirel.bledemo.BATCH_USER_STATE_UPDATED")
            batchUpdateIntent.setPackage(context!!.packageName)
            batchUpdateIntent.putExtra("lockMac", lockMac)
            batchUpdateIntent.putExtra("affectedUserIds", affectedUserIds)
            batchUpdateIntent.putExtra("successCount", successCount)
            batchUpdateIntent.putExtra("failureCount", failureCount)
            batchUpdateIntent.putExtra("timestamp", System.currentTimeMillis())

            context.sendBroadcast(batchUpdateIntent)

            // True only when no clearStatus call threw.
            return failureCount == 0
        } catch (e: Exception) {
            LogUtil.logError(e, "批量更新用户状态异常: lockMac=", lockMac, SYNC_TAG)
            return false
        }
    }

    /**
     * 回滚权限转让，成功后发送回滚广播
     *
     * @param lockMac 设备MAC地址
     * @param originalOwnerId 原所有者ID
     * @return 回滚结果
     */
    fun rollbackPermissionTransfer(lockMac: String?, originalOwnerId: String?): Boolean {
        val context = primary as Context?

        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(originalOwnerId)) {
            Log.w(SYNC_TAG, "回滚权限转让失败：参数不能为空")
            return false
        }

        try {
            // The owner change is applied first, so the rollback broadcast is never sent for a
            // device whose record wasn't updated.
            val rollbackSuccess = this.updateLocalDeviceOwner(lockMac, originalOwnerId)

            if (rollbackSuccess) {
                // 发送回滚广播
                val rollbackIntent = Intent("com.telrirel.bledemo.PERMISSION_TRANSFER_ROLLBACK")
                rollbackIntent.setPackage(context!!.packageName)
                rollbackIntent.putExtra("lockMac", lockMac)
                rollbackIntent.putExtra("originalOwnerId", originalOwnerId)
                rollbackIntent.putExtra("timestamp", System.currentTimeMillis())

                context.sendBroadcast(rollbackIntent)
            } else {
                Log.w(SYNC_TAG, "权限转让回滚失败: lockMac=" + lockMac)
            }

            return rollbackSuccess
        } catch (e: Exception) {
            LogUtil.logError(e, "回滚权限转让异常: lockMac=", lockMac, SYNC_TAG)
            return false
        }
    }

    /**
     * 更新本地设备信息
     *
     * @param lockMac 设备MAC地址
     * @param ownerId 新的所有者ID
     * @return 更新结果
     */
    fun updateLocalDeviceOwner(lockMac: String?, ownerId: String?): Boolean {
        try {
            // A missing manager or device returns false, and rollbackPermissionTransfer then sends
            // no broadcast.
            val deviceManager = DeviceManager.getInstance(primary as Context?)
            if (deviceManager == null) {
                Log.w(SYNC_TAG, "设备管理器未初始化")
                return false
            }

            val device = deviceManager.getDevice(lockMac)
            if (device == null) {
                Log.w(SYNC_TAG, "未找到本地设备: lockMac=" + lockMac)
                return false
            }

            // 更新所有者信息
            val oldOwnerId = device.ownerId
            // This only changes the in-memory object; nothing is stored until
            // deviceManager.updateDevice runs below.
            device.ownerId = ownerId

            // 更新共享状态
            val currentUserId = SessionManager.getInstance().userId as String?
            if (!TextUtils.isEmpty(currentUserId)) {
                // Shared is derived from the session user. With session user "u1", owner "u1"
                // clears shared and owner "u2" sets it. With no session user, the flag is left as
                // it was.
                if (ownerId == currentUserId) {
                    // 当前用户成为所有者，解除共享状态
                    device.setShared(false)
                } else {
                    // 其他用户成为所有者，设为共享状态
                    device.setShared(true)
                }
            }

            // 保存更新
            val success = deviceManager.updateDevice(device)

            // A false save is logged but still returned, so callers see the failure.
            if (!success) {
                Log.w(SYNC_TAG, "更新本地设备信息失败: lockMac=" + lockMac)
            }

            return success
        } catch (e: Exception) {
            LogUtil.logError(e, "更新本地设备信息异常: lockMac=", lockMac, SYNC_TAG)
            return false
        }
    }

    override fun toString(): String {
        // For kind 1 the two slots print as a lower and upper bound, for example "Bounds{lower=a
        // upper=b}"; other kinds use the default form.
        if (kind == 1) return "Bounds{lower=" + primary + " upper=" + secondary + "}"
        return super.toString()
    }
}
