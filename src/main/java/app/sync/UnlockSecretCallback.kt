package app.sync

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import androidx.work.impl.WorkDatabase_Impl
import app.activity.ActivityHolder
import app.api.RequestCallback
import app.api.ResultCallback
import app.ble.tasks.BatteryStateHolder
import app.ble.tasks.GatewayTask
import app.lock.DeviceStore
import app.lock.ScanResultItem
import app.unlock.HybridUnlockManager
import app.unlock.UnlockCallback
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.BleProvisioningActivity
import org.json.JSONObject

/**
 * Shared holder whose [mode] decides what the four stored values are and how the callbacks behave.
 */
class UnlockSecretCallback : ResultCallback, RequestCallback {
    /**
     * Decides what database, first, second and third hold. Mode 0 has the database and adapters, 1
     * battery and gateway tasks, 2 provisioning, and others the unlock permission check.
     */
    @JvmField
    val mode: Int

    @JvmField
    val database: Any?

    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    constructor(third: Any?, database: Any?, first: Any?, second: Any?, mode: Int) {
        this.mode = mode
        this.third = third
        this.database = database
        this.first = first
        this.second = second
    }

    /**
     * Mode 4 fills all four slots itself and keeps a SparseArray in first.
     */
    constructor() {
        mode = 4
        database = o.b_2()
        first = SparseArray<Any?>()
        second = o.e_2()
        third = o.b_2()
    }

    /**
     * Mode 0. getSystemIdInfo and insert2 cast database to WorkDatabase_Impl, so they need this
     * constructor.
     */
    constructor(repo: WorkDatabase_Impl?) {
        mode = 0
        database = repo
        first = InsertAdapter(repo, 2)
        second = WorkQueryAdapter(repo, 0)
        third = WorkQueryAdapter(repo, 1)
    }

    /**
     * Every task receives the application context, never the passed context itself.
     */
    constructor(context: Context, config: ActivityHolder?) {
        mode = 1
        val firstHolder = BatteryStateHolder(context.applicationContext, config, 0)
        val secondHolder = BatteryStateHolder(context.applicationContext, config, 1)
        val gatewayTask = GatewayTask(context.applicationContext, config)
        val thirdHolder = BatteryStateHolder(context.applicationContext, config, 2)
        database = firstHolder
        first = secondHolder
        second = gatewayTask
        third = thirdHolder
    }

    /**
     * Mode 2: provisioning still proceeds when the request fails.
     */
    override fun onCommand(message: String?) {
        when (mode) {
            2 -> {
                val address = (database as ScanResultItem).address
                val activity = third as BleProvisioningActivity
                activity.provisioner.provision(address, first as String?, second as String?, DeviceStore(8, activity))
                return
            }
            else -> {
                val role = first as BluetoothDevice
                Log.e("HybridUnlockManager", "【蓝牙开锁权限验证】从服务器获取权限失败: lockMac=${role.address}, error=$message")
                // The pending entry for this lock is removed before the failure is reported.
                val address = role.address
                (third as HybridUnlockManager).removePending(address)
                val perm = second as UnlockCallback?
                if (perm != null) {
                    perm.onFailure(
                        if (message != null) {
                            // Checks run in order and the first hit wins. For example, "timeout
                            // 401" is reported as a network failure, not an expired login.
                            when {
                                message.contains("网络") || message.contains("连接") || message.contains("timeout") || message.contains("time out") -> "网络连接失败，请检查网络设置后重试"
                                message.contains("401") || message.contains("未授权") || message.contains("token") || message.contains("Token") -> "登录已过期，请重新登录"
                                message.contains("403") || message.contains("权限") || message.contains("forbidden") -> "您没有查看此门锁的权限"
                                message.contains("404") || message.contains("不存在") || message.contains("not found") -> "门锁不存在，请重新添加"
                                message.contains("请求过于频繁") || message.contains("请求正在进行中") -> "请求过于频繁，请稍后再试"
                                else -> "无法验证权限: $message"
                            }
                        } else {
                            "无法验证权限，请稍后重试"
                        },
                    )
                }
                return
            }
        }
    }

    /**
     * Returns the first row matching id and generation, or null when there is none.
     */
    fun getSystemIdInfo(info: ConnectRequest2): SystemIdInfo? {
        val statement = androidx.room.q_2.a(2, "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?")
        val workSpecId = info.workSpecId
        if (workSpecId == null) {
            statement.q(1)
        } else {
            statement.l(1, workSpecId)
        }
        // generation is bound as parameter 2.
        statement.y(info.generation.toLong(), 2)
        val repo = database as WorkDatabase_Impl
        repo.assertNotSuspendingTransaction()
        var result: SystemIdInfo? = null
        val transaction = repo.query(statement, null)
        try {
            val _cursorIndexOfWorkSpecId = I2.l_2.A(transaction, "work_spec_id")
            val _cursorIndexOfGeneration = I2.l_2.A(transaction, "generation")
            val _cursorIndexOfSystemId = I2.l_2.A(transaction, "system_id")
            if (transaction.moveToFirst()) {
                val id = if (!transaction.isNull(_cursorIndexOfWorkSpecId)) transaction.getString(_cursorIndexOfWorkSpecId) else null
                val generation = transaction.getInt(_cursorIndexOfGeneration)
                val systemId = transaction.getInt(_cursorIndexOfSystemId)
                // A matched row always has a non-null work_spec_id, because it equalled the bound
                // value. So !! holds for rows returned here.
                result = SystemIdInfo(id!!, generation, systemId)
            }
        } finally {
            transaction.close()
            statement.s()
        }
        return result
    }

    /**
     * If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back.
     */
    fun insert2(input: SystemIdInfo) {
        val repo = database as WorkDatabase_Impl
        repo.assertNotSuspendingTransaction()
        repo.beginTransaction()
        try {
            (first as InsertAdapter).insert(input)
            repo.setTransactionSuccessful()
        } finally {
            repo.endTransaction()
        }
    }

    override fun onSuccess2(data: Any?) {
        when (mode) {
            2 -> {
                val activity = third as BleProvisioningActivity
                try {
                    var secretHex: String? = null
                    if (data is JSONObject) {
                        // A null fallback yields null when secretHex is absent.
                        secretHex = data.optString("secretHex", null)
                    }
                    if (secretHex != null && !secretHex.isEmpty()) {
                        // apply() writes the preference asynchronously.
                        activity.getSharedPreferences("admin_config", 0).edit().putString("unlock_token_secret_hex", secretHex).apply()
                    }
                } catch (tr: Exception) {
                }
                // Provisioning runs whether or not a secret was received or parsing failed.
                val address = (database as ScanResultItem).address
                activity.provisioner.provision(address, first as String?, second as String?, DeviceStore(8, activity))
                return
            }
            else -> {
                // In this mode database holds the account id compared below.
                val callback = second as UnlockCallback?
                val manager = third as HybridUnlockManager
                val device = first as BluetoothDevice
                var password: String? = null
                var allowed = false
                try {
                    if (data is JSONObject) {
                        val permissions = data.optJSONArray("permissions")
                        if (permissions != null && permissions.length() > 0) {
                            for (permissionIndex in 0 until permissions.length()) {
                                val permission = permissions.getJSONObject(permissionIndex)
                                val accountId = permission.optString("user_id")
                                val status = permission.optString("status", "ACTIVE")
                                val bleAllowed = permission.optInt("ble_allowed", 0) == 1
                                // Only the first active entry for the account is evaluated,
                                // because of the break.
                                if (accountId == database as String? && "ACTIVE" == status) {
                                    val startsAt = permission.optLong("starts_at", 0L)
                                    val expiresAt = permission.optLong("expires_at", 0L)
                                    password = permission.optString("password_md5")
                                    // For example, starts_at 100 and expires_at 200 allow
                                    // unlocking at now 150 but deny it at 250. ble_allowed must
                                    // also be 1.
                                    val now = System.currentTimeMillis() / 1000L
                                    // a zero start or expiry means no limit on that side
                                    allowed = bleAllowed && !(startsAt != 0L && now < startsAt) && !(expiresAt != 0L && now > expiresAt)
                                    break
                                }
                            }
                        }
                    }
                    // Access is also denied when no entry matches or data is not a JSONObject.
                    if (!allowed) {
                        manager.removePending(device.address)
                        if (callback != null) {
                            callback.onFailure("您没有本地蓝牙开锁权限")
                        }
                    } else {
                        val md5 = password
                        // Accepted values are 6 digits or any 16- or 32-character string. Any
                        // other value leaves the device password unchanged, and the unlock still
                        // proceeds.
                        if (md5 != null && !TextUtils.isEmpty(md5) &&
                            (md5.length == 6 && md5.matches(Regex("^\\d{6}$")) || md5.length == 16 || md5.length == 32)
                        ) {
                            device.password = md5
                        }
                        manager.unlockViaBluetooth(device, callback)
                    }
                } catch (tr: Exception) {
                    // Any parsing exception clears the pending entry and reports a generic
                    // failure.
                    Log.e("HybridUnlockManager", "【蓝牙开锁权限验证】处理权限信息失败: lockMac=${device.address}", tr)
                    manager.removePending(device.address)
                    if (callback != null) {
                        callback.onFailure("处理权限信息失败，请稍后重试")
                    }
                }
                return
            }
        }
    }
}
