/*
 * Serves as a multi-role callback object, and its kind field picks which flow it serves. Kind 0 is
 * the shared error tracker: it counts errors per key in three concurrent maps and hands an
 * AutoDiagnosticTask to a single-thread executor when a key keeps repeating. All other kinds are
 * short-lived callbacks built with the seven-argument constructor; owner and the five numbered
 * slots hold flow-specific objects that each callback casts back. Kind 3 saves a shared permission
 * locally after either API outcome, kind 5 continues a permission share, kind 6 ends an unlock
 * flow, kind 7 completes a login awaited through a CountDownLatch, and any other kind resolves a
 * lock from a server lock list.
 */
package app.crash

import app.ble.tasks.TaskRunnable
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.CheckBox
import app.api.ApiTask
import app.api.LockApiCallback
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.PermissionManagementActivity
import app.dispatch.MessageCallback
import app.api.MessageCallback as VerifyCallback
import app.dispatch.PermissionTaskRunnable
import app.device3.DeviceAdapter
import app.login.LoginResult
import app.login.LoginService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.permission.share.RemoteController
import app.permission.share.RemoteControllerManager
import app.permission.share.RemotePermission
import app.permission.share.PermissionShareManager
import app.storage.DeviceListManager
import app.lock.callback.DeviceManager
import app.lock.IdleTask
import app.lock.UnlockResultTask2
import app.activity.ActivityHolder
import androidx.appcompat.app.AlertDialog
import app.unlock.HybridUnlockManager
import app.unlock.UnlockCallback
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 多用途对象，用途由 kind 决定；kind 0 时统计和分析设备异常情况
 */
class DiagnosticContext : MessageCallback, VerifyCallback, UnlockCallback, LockApiCallback {

    /**
     * Chooses the branch taken in onSuccess2 and onFailure: 3, 5, 6 and 7 have their own branches,
     * and any other value, including the 0 of the shared tracker, falls to the lock-resolution
     * branch.
     */
    @JvmField
    val kind: Int

    /**
     * Kind 0 keeps the per-key time of the last diagnosis here. Kind 7 keeps a CountDownLatch,
     * kind 6 a String for UnlockResultTask2, kind 3 the target user ID, kind 5 a CheckBox, and the
     * lock-resolution branch an UnlockCallback.
     */
    @JvmField
    var fifth: Any? = null

    /**
     * Kind 0 keeps the diagnosis executor here. Kinds 7 and login keep an AtomicBoolean once-only
     * guard, kind 6 and the lock branch the lock MAC, kind 3 a RemoteControllerManager, and kind 5
     * an AlertDialog.
     */
    @JvmField
    var first: Any? = null

    /**
     * Kind 0 keeps the ErrorLogger here. Login keeps the account or phone, kind 6 an AtomicBoolean
     * done flag, kind 3 the RemotePermission, kind 5 the user ID, and the lock branch a
     * DeviceManager.
     */
    @JvmField
    var second: Any? = null

    /**
     * Kind 0 keeps the per-key error counts here. Login keeps the AtomicReference result, kind 6 a
     * one-element Runnable array, kind 3 a DeviceListManager, kind 5 the permission ID, and the
     * lock branch the BluetoothDevice to resume with.
     */
    @JvmField
    var third: Any? = null

    /**
     * Kind 0 keeps the per-key time of the last error here. Login keeps an AtomicReference for a
     * caught exception, kind 6 a DeviceAdapter, kind 3 a RemoteController, kind 5 a HashSet of
     * strings, and the lock branch the String passed to resumeUnlock.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Cast per kind to LoginService, ActivityHolder, PermissionShareManager,
     * PermissionManagementActivity or HybridUnlockManager, so it must match the callbacks that
     * kind receives.
     */
    @JvmField
    var owner: Any? = null

    /** The main screen's scan state, which BleScanner.stopScan compares the scan with. */
    @JvmField
    var devices: Any? = null

    @JvmField
    var gatewayQuery: Any? = null

    /** Online state by MAC when the current scan round started; cleared after each round. */
    @JvmField
    var previousStates: Any? = null

    @JvmField
    var scanner: Any? = null

    @JvmField
    var missCounts: Any? = null

    companion object {
        /** 单例实例 */
        @JvmField
        var instance: DiagnosticContext? = null

        /**
         * 获取DiagnosticContext单例实例
         *
         * @param context 用于初始化的Activity
         * @return DiagnosticContext单例实例
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DiagnosticContext {
            // Lazy and synchronized, so only the first call's context is used; every later call
            // returns the same kind-0 object whatever context it passes.
            if (instance == null) {
                instance = DiagnosticContext(context)
            }
            return instance!!
        }

        /**
         * 根据错误类型填写分析说明和处理建议。
         *
         * @param errorLog 错误分析数据
         */
        @JvmStatic
        fun applyErrorMessages(errorLog: DiagnosticReport) {
            // Both the prefix test and the inner contains tests read errorPattern. Keys built by
            // logBluetoothError and logTimeoutError therefore choose their text from the key
            // itself; for example, "BLUETOOTH_SCAN_FAILED" gets the scan-failure advice.
            val errorType = errorLog.errorPattern
            val errorCount = errorLog.errorCount
            val errorMessage = errorLog.errorPattern
            if (errorType.startsWith("BLUETOOTH_")) {
                // The order of checks decides overlaps: a pattern containing both
                // CONNECTION_FAILED and SCAN_FAILED gets the connection text.
                if (errorMessage.contains("CONNECTION_FAILED")) {
                    errorLog.diagnosis = "蓝牙连接频繁失败，可能是设备距离过远或蓝牙干扰"
                    errorLog.recommendation =
                        "1. 检查设备距离是否在有效范围内\n2. 重启蓝牙功能\n3. 检查是否有其他蓝牙设备干扰"
                    return
                }
                if (errorMessage.contains("SCAN_FAILED")) {
                    errorLog.diagnosis = "蓝牙扫描频繁失败，可能是权限问题或蓝牙适配器故障"
                    errorLog.recommendation =
                        "1. 检查蓝牙权限是否已授予\n2. 重启蓝牙适配器\n3. 检查设备兼容性"
                    return
                }
                // Any other Bluetooth pattern gets generic advice that shows the count, for
                // example "错误次数: 4".
                errorLog.diagnosis = "蓝牙通信异常，错误次数: " + errorCount
                errorLog.recommendation =
                    "1. 重启应用\n2. 重启蓝牙\n3. 重启设备"
                return
            }
            if (errorType.startsWith("PROVISIONING_")) {
                // TIMEOUT is checked before CONNECTION, so "PROVISIONING_CONNECTION_TIMEOUT" gets
                // the timeout text.
                if (errorMessage.contains("TIMEOUT")) {
                    errorLog.diagnosis = "配网超时频繁发生，可能是网络信号弱或设备响应慢"
                    errorLog.recommendation =
                        "1. 检查WiFi信号强度\n2. 尝试靠近路由器\n3. 检查网络密码是否正确"
                    return
                }
                if (errorMessage.contains("CONNECTION")) {
                    errorLog.diagnosis = "配网连接失败，可能是WiFi密码错误或网络配置问题"
                    errorLog.recommendation =
                        "1. 确认WiFi密码正确\n2. 检查网络是否支持2.4GHz\n3. 重启路由器"
                    return
                }
                errorLog.diagnosis = "配网过程异常，错误次数: " + errorCount
                errorLog.recommendation =
                    "1. 重新配网\n2. 检查网络设置\n3. 联系技术支持"
                return
            }
            if (errorType.startsWith("JSON_PARSE_")) {
                errorLog.diagnosis = "JSON数据解析频繁失败，可能是数据格式不正确或传输错误"
                errorLog.recommendation =
                    "1. 检查数据源格式\n2. 验证网络连接稳定性\n3. 更新应用版本"
                return
            }
            if (errorType.startsWith("TIMEOUT_")) {
                // A key from logTimeoutError("BATTERY_READ", ...) becomes "TIMEOUT_BATTERY_READ"
                // and lands in this branch.
                if (errorMessage.contains("BATTERY")) {
                    errorLog.diagnosis = "电量信息获取频繁超时，可能是设备响应慢或连接不稳定"
                    errorLog.recommendation =
                        "1. 检查设备电量\n2. 重新连接设备\n3. 检查蓝牙连接稳定性"
                    return
                }
                errorLog.diagnosis = "操作超时频繁发生，可能是网络或设备响应问题"
                errorLog.recommendation =
                    "1. 检查网络连接\n2. 重启设备\n3. 增加超时时间"
                return
            }
            // Reached only when no prefix matched; each matched branch returns before this point.
            errorLog.diagnosis = "未知错误模式"
            errorLog.recommendation = "请检查日志获取更多信息"
        }

    }

    /**
     * Stores the slots as given without checks, so a wrong type only shows up later as a
     * ClassCastException in whichever callback casts that slot.
     */
    constructor(owner: Any?, first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    /**
     * Fills only fifth, with an empty HashMap; owner and first through fourth stay null.
     */
    constructor(kind: Int) {
        this.kind = kind
        fifth = HashMap<Any?, Any?>()
        // 创建后未保存
        Handler(Looper.getMainLooper())
    }

    /**
     * The single-thread executor runs diagnosis tasks one at a time, in the order they were
     * queued; the three maps are keyed by error key.
     */
    constructor(context: Context) {
        this.kind = 0
        context.applicationContext
        first = Executors.newSingleThreadExecutor()
        second = ErrorLogger.getInstance(context)
        third = ConcurrentHashMap<String, AtomicInteger>()
        fourth = ConcurrentHashMap<String, AtomicLong>()
        fifth = ConcurrentHashMap<String, AtomicLong>()
    }

    /**
     * Uses the login slot layout. The first success or failure callback to flip the guard in first
     * decides the result, and the latch in fifth is counted down in finally on every path,
     * duplicates and exceptions included, so a waiter is always released.
     */
    fun onLoginSuccess(response: JSONObject?) {
        val account = second as String
        val resultRef = third as AtomicReference<LoginResult>
        val latch = fifth as CountDownLatch
        try {
            if ((first as AtomicBoolean).compareAndSet(false, true)) {
                // A null response gives a null token, and a response without authToken also yields
                // null because null is the default.
                val token = if (response != null) response.optString("authToken", null) else null
                if (LoginService.saveUserInfo(owner as LoginService, account, token)) {
                    resultRef.set(LoginResult(null, account, true))
                    return
                }
                resultRef.set(LoginResult.failure("登录成功，但保存用户信息失败"))
                return
            }
            // A second callback changes nothing but still counts the latch down.
            Log.w("LoginService", "登录成功回调重复，忽略")
        } catch (e: Exception) {
            // The exception is kept in fourth and the result becomes a failure, so the waiter sees
            // both.
            Log.e("LoginService", "处理登录成功结果失败", e)
            (fourth as AtomicReference<Any?>).set(e)
            resultRef.set(LoginResult.failure("登录成功，但处理结果失败"))
            return
        } finally {
            latch.countDown()
        }
    }

    /**
     * 记录蓝牙错误
     *
     * @param deviceAddress 设备蓝牙地址
     * @param error 错误描述
     */
    fun logBluetoothError(deviceAddress: String?, error: String?) {
        // Kotlin string concatenation turns a null error into "BLUETOOTH_null", so null errors
        // share one counter.
        val errorKey = "BLUETOOTH_" + error
        val errorMessage = "蓝牙错误: " + error + ", 设备: " + deviceAddress
        recordThrottledError(errorKey, errorMessage)
    }

    /**
     * 记录节流错误
     *
     * 根据错误键跟踪错误的发生次数和时间，
     * 达到阈值时触发自动诊断。
     *
     * @param errorKey 错误的唯一标识符。
     * @param errorMessage 错误的详细信息。
     */
    fun recordThrottledError(errorKey: String, errorMessage: String) {
        // Example with one key: the first call creates count 0 and last time now, so the gap is 0
        // and the count becomes 1. Calls two and three within 5 minutes raise it to 3 and queue a
        // diagnosis. A fourth call within 10 minutes of that diagnosis only counts, and any gap
        // over 5 minutes resets the count to 1.
        val now = System.currentTimeMillis()

        val count = (third as ConcurrentHashMap<String, AtomicInteger>).computeIfAbsent(errorKey) {
            AtomicInteger(0)
        }
        val lastTime =
            (fourth as ConcurrentHashMap<String, AtomicLong>).computeIfAbsent(errorKey) {
                AtomicLong(now)
            }
        // On a key's first call this gap is 0, because computeIfAbsent has just stored now.
        val timeSinceLastError = now - lastTime.get()

        // 如果距离上次错误超过5分钟，重置计数
        if (timeSinceLastError > 300000) {
            count.set(1)
            lastTime.set(now)
            return
        } else {
            // 更新计数和时间
            val currentCount = count.incrementAndGet()
            lastTime.set(now)

            // 检查是否需要触发诊断
            if (currentCount >= 3) {
                val lastDiagnosticTime =
                    (fifth as ConcurrentHashMap<String, AtomicLong>).computeIfAbsent(errorKey) {
                        AtomicLong(0)
                    }

                // 检查是否需要触发自动诊断
                val currentTime = System.currentTimeMillis()
                val timeSinceLastDiagnostic = currentTime - lastDiagnosticTime.get()
                // The diagnosis time starts at 0, so the first time a key reaches the threshold
                // always passes this 600000 ms check.
                if (timeSinceLastDiagnostic >= 600000) { // 10分钟阈值
                    // The stamp is set before the task is queued, so repeats during the next ten
                    // minutes only update counts.
                    lastDiagnosticTime.set(currentTime)
                    (first as ExecutorService).execute(
                        AutoDiagnosticTask(this, errorKey, currentCount, timeSinceLastError, errorMessage)
                    )
                    return
                }
            }
        }
    }

    /**
     * 记录超时错误
     *
     * @param operation 操作名称
     * @param deviceAddress 设备蓝牙地址
     */
    fun logTimeoutError(operation: String, deviceAddress: String?) {
        // Builds a "TIMEOUT_" key, which applyErrorMessages matches by that prefix and by a
        // BATTERY substring.
        val errorKey = "TIMEOUT_" + operation
        val errorMessage = "超时错误: " + operation + ", 设备: " + deviceAddress
        recordThrottledError(errorKey, errorMessage)
    }

    /**
     * Uses the kind-6 layout. A null message throws at the !! before anything is logged. It sets
     * the done flag, cancels the runnable held in third[0] on the holder's handler so it cannot
     * run after the result, then posts UnlockResultTask2 with status 1, where onFailure posts 0.
     */
    override fun onSuccess(message: String?) {
        val tracker = ActivityHolder.getInstance()
        val errorMessage = "开锁成功 - " + message!!
        val str = first as String
        tracker.logStep(str, errorMessage)
        ActivityHolder.getInstance().endFlow(str, "开锁流程")
        (second as AtomicBoolean).set(true)
        val runnable = (third as Array<Runnable?>)[0]
        val ownerLocal = owner as ActivityHolder
        if (runnable != null) {
            (ownerLocal.handler as Handler).removeCallbacks(runnable)
        }
        (ownerLocal.handler as Handler).post(
            UnlockResultTask2(this, fourth as DeviceAdapter, fifth as String, message, 1)
        )
    }

    override fun onCommand(content: String?) {
        // The content goes through the kind-chosen failure branch of onFailure.
        onFailure(content)
    }

    override fun onSuccess2(rawJson: Any?) {
        when (kind) {
            3 -> {
                val permission = second as RemotePermission
                val userInfo = third as DeviceListManager
                try {
                    // The local save decides the outcome. If it succeeds, PermissionTaskRunnable
                    // code 14 runs on the activity's UI thread with the dialog from userInfo.data;
                    // if it returns false or throws, userInfo.onFailure is called instead.
                    if ((first as RemoteControllerManager).addPermission(permission)) {
                        val taskRunnable =
                            PermissionTaskRunnable(userInfo, permission, userInfo.data as AlertDialog, 14)
                        (userInfo.source as PermissionManagementActivity).runOnUiThread(taskRunnable)
                    } else {
                        Log.e("PermissionShareManager", "本地保存失败: addPermission返回false")
                        userInfo.onFailure("本地保存失败")
                    }
                } catch (e: Exception) {
                    Log.e("PermissionShareManager", "保存权限到本地异常", e)
                    val message = e.message
                    // A null or empty exception message falls back to the exception's simple class
                    // name.
                    userInfo.onFailure("本地保存失败: " + (message?.takeIf { it.isNotEmpty() } ?: e.javaClass.simpleName))
                }
            }
            // Follows the same guard-and-latch pattern as onLoginSuccess, but a caught exception
            // is only stored in fourth and the result reference is left unchanged.
            7 -> {
                val latch = fifth as CountDownLatch
                try {
                    if (!(first as AtomicBoolean).compareAndSet(false, true)) {
                        Log.w("LoginService", "登录成功回调重复，忽略")
                    } else {
                        // 保存会话（手机号即用户ID），结果带回手机号
                        val phone = second as String
                        // optString without a default gives an empty string when authToken is
                        // absent; a null or non-object rawJson throws here, which the catch below
                        // handles.
                        val token = (rawJson as JSONObject).optString("authToken")
                        if (LoginService.saveUserInfo(owner as LoginService, phone, token)) {
                            (third as AtomicReference<LoginResult>).set(LoginResult("登录成功", phone, true))
                        } else {
                            (third as AtomicReference<LoginResult>).set(LoginResult.failure("保存用户信息失败"))
                        }
                    }
                } catch (e: Exception) {
                    (fourth as AtomicReference<Exception>).set(e)
                } finally {
                    latch.countDown()
                }
            }
            else -> {
                // The lock branch scans a server lock list for an entry whose lock_mac equals the
                // MAC in first, ignoring case. The first match is saved through DeviceManager and,
                // if that succeeds, the unlock resumes. Every failure path removes the pending MAC
                // and reports through the callback in fifth.
                var foundLock = false
                val apiCallback = fifth as UnlockCallback
                val hybridUnlockManager = owner as HybridUnlockManager
                val finalLockMac = first as String
                try {
                    if (rawJson is JSONArray) {
                        val locks = rawJson
                        val len = locks.length()
                        var i = 0
                        while (i < len) {
                            try {
                                val lock = locks.getJSONObject(i)
                                if (finalLockMac.equals(lock.optString("lock_mac", ""), ignoreCase = true)) {
                                    foundLock = true
                                    val newDevice = BluetoothDevice()
                                    // The MAC is stored uppercased whatever case the server used.
                                    newDevice.setAddress(finalLockMac.uppercase(Locale.getDefault()))
                                    val name = lock.optString("lock_name", "")
                                    if (!name.isEmpty()) {
                                        newDevice.setName(name)
                                    } else {
                                        newDevice.setName("门锁")
                                    }
                                    // unlock_time, wait_time and close_time each default to 5 and
                                    // device_attr to 0 when missing.
                                    newDevice.setOpenTime(lock.optInt("unlock_time", 5))
                                    newDevice.setWaitTime(lock.optInt("wait_time", 5))
                                    newDevice.setCloseTime(lock.optInt("close_time", 5))
                                    newDevice.setAttribute(lock.optInt("device_attr", 0))
                                    val isShared = lock.optBoolean("is_shared", false)
                                    if (isShared) {
                                        newDevice.setShared(true)
                                        // An owner ID is set only for shared locks, and only when
                                        // the field is non-empty.
                                        val ownerId = lock.optString("owner_id", "")
                                        if (!ownerId.isEmpty()) {
                                            newDevice.setOwnerId(ownerId)
                                        }
                                    }
                                    if ((second as DeviceManager).addDevice(newDevice)) {
                                        // The resumed unlock uses the device held in third, not
                                        // the newly built newDevice.
                                        HybridUnlockManager.resumeUnlock(
                                            hybridUnlockManager,
                                            third as BluetoothDevice,
                                            fourth as String,
                                            apiCallback
                                        )
                                        // Scanning stops at the first matching entry.
                                        return
                                    }
                                    Log.w("HybridUnlockManager", "【开锁修复】保存门锁到本地数据库失败: $finalLockMac")
                                    hybridUnlockManager.removePending(finalLockMac)
                                    apiCallback.onFailure("设备信息同步成功但保存本地失败，请重试")
                                    return
                                }
                            } catch (e: JSONException) {
                                // An entry that is not a JSON object is logged and skipped, and
                                // the scan continues.
                                Log.e("HybridUnlockManager", "【开锁修复】解析服务器门锁信息失败", e)
                            }
                            i++
                        }
                        // With no match the lock is treated as deleted on the server as well.
                        if (!foundLock) {
                            Log.w("HybridUnlockManager", "【开锁修复】服务器也没有找到门锁，门锁已被删除: $finalLockMac")
                            hybridUnlockManager.removePending(finalLockMac)
                            apiCallback.onFailure("门锁已被删除，无法开锁")
                        }
                    } else {
                        Log.w("HybridUnlockManager", "【开锁修复】服务器返回数据格式错误")
                        hybridUnlockManager.removePending(finalLockMac)
                        apiCallback.onFailure("设备信息同步失败，请稍后重试")
                    }
                } catch (e: Exception) {
                    // Any other exception, including failed slot casts inside the try, ends in the
                    // same sync-failure report.
                    Log.e("HybridUnlockManager", "【开锁修复】处理服务器数据失败", e)
                    hybridUnlockManager.removePending(finalLockMac)
                    apiCallback.onFailure("设备信息同步失败，请稍后重试")
                }
            }
        }
    }

    /** Kind 5 as the SMS check's callback (ResponseHandler kind 1): a verified code goes on to the share. */
    override fun onComplete() {
        // Delegates to onDisconnected, so both callbacks start the same ApiTask.
        onDisconnected()
    }

    /**
     * Uses the kind-5 layout: ApiTask receives this object together with the dialog, user ID,
     * permission ID, selection set and checkbox, and runs on the owner activity's UI thread.
     */
    override fun onDisconnected() {
        val dialog = first as AlertDialog
        val userId = second as String
        val selected = fourth as HashSet<String>
        val checkBox = fifth as CheckBox
        val permissionId = third as String
        val apiTask = ApiTask(this, dialog, userId, permissionId, selected, checkBox)
        (owner as PermissionManagementActivity).runOnUiThread(apiTask)
    }

    /**
     * The progress text is ignored; each call only posts IdleTask(1) on the holder's handler.
     */
    override fun onProgress(progress: String?) {
        ((owner as ActivityHolder).handler as Handler).post(IdleTask(1))
    }

    override fun onFailure(message: String?) {
        when (kind) {
            3 -> {
                // Even when the share API fails, the permission is still saved locally, and a
                // successful save shows the same PermissionTaskRunnable as the success path.
                val permission = second as RemotePermission
                val userInfo = third as DeviceListManager
                Log.e("PermissionShareManager", "API分享权限失败: " + message)
                Log.e("PermissionShareManager", "设备ID: " + (fourth as RemoteController).deviceId)
                Log.e("PermissionShareManager", "当前用户ID: " + (owner as PermissionShareManager).userId)
                Log.e("PermissionShareManager", "目标用户ID: " + (fifth as String))
                try {
                    if ((first as RemoteControllerManager).addPermission(permission)) {
                        Log.w("PermissionShareManager", "API失败但本地保存成功")
                        val taskRunnable =
                            PermissionTaskRunnable(userInfo, permission, userInfo.data as AlertDialog, 14)
                        (userInfo.source as PermissionManagementActivity).runOnUiThread(taskRunnable)
                    } else {
                        Log.e("PermissionShareManager", "本地保存也失败: addPermission返回false")
                        userInfo.onFailure("保存权限失败: " + message)
                    }
                } catch (e: Exception) {
                    Log.e("PermissionShareManager", "本地保存异常", e)
                    val errorMessage = e.message
                    errorMessage?.isEmpty()
                    // Unlike onSuccess2, the exception's own text is left out of the message
                    // shown.
                    userInfo.onFailure("保存权限失败，请稍后重试")
                }
            }
            5 -> {
                // Runs TaskRunnable code 26 with the failure message on the activity's UI thread.
                val task = TaskRunnable(this, 26, message)
                (owner as PermissionManagementActivity).runOnUiThread(task)
            }
            6 -> {
                // Mirrors onSuccess but accepts a null message and posts status 0.
                val tracker = ActivityHolder.getInstance()
                val stepMessage = "开锁失败 - " + message
                val lockMac = first as String
                tracker.logStep(lockMac, stepMessage)
                ActivityHolder.getInstance().endFlow(lockMac, "开锁流程")
                (second as AtomicBoolean).set(true)
                val runnable = (third as Array<Runnable?>)[0]
                val unlockTracker = owner as ActivityHolder
                if (runnable != null) {
                    (unlockTracker.handler as Handler).removeCallbacks(runnable)
                }
                (unlockTracker.handler as Handler).post(
                    UnlockResultTask2(this, fourth as DeviceAdapter, fifth as String, message, 0)
                )
            }
            7 -> {
                // Only the first callback formats the message through LoginService with "登录失败" as
                // the default; the latch is counted down on every path.
                val callback = fifth as CountDownLatch
                try {
                    if (!(first as AtomicBoolean).compareAndSet(false, true)) {
                        Log.w("LoginService", "登录失败回调重复，忽略")
                    } else {
                        Log.w("LoginService", "登录API调用失败: " + message)
                        val displayError = LoginService.formatErrorMessage(owner as LoginService, message, "登录失败")
                        (third as AtomicReference<LoginResult>).set(LoginResult.failure(displayError))
                    }
                } finally {
                    callback.countDown()
                }
            }
            else -> {
                // Removes the pending MAC and then informs the callback in fifth, if one is set,
                // with "未知网络错误" in place of a null message.
                Log.e("HybridUnlockManager", "【开锁修复】从服务器同步设备列表失败: " + message)
                (owner as HybridUnlockManager).removePending(first as String)
                val unlockCallback = fifth as UnlockCallback?
                if (unlockCallback != null) {
                    unlockCallback.onFailure("设备信息同步失败: " + (message ?: "未知网络错误"))
                }
            }
        }
    }

}
