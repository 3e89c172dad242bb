package app.sync

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.work.impl.WorkDatabase_Impl
import app.activity.SecureStorage
import app.api.LockApiCallback
import app.api.RequestCallback
import app.api.ResultCallback
import app.dispatch.PermissionTaskRunnable
import app.lock.CounterHolder
import app.lock.ListRefreshTask
import app.lock.DeviceStore
import app.lock.PermissionData
import app.lock.UiTaskRunnable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity
import M.C0_2
import org.json.JSONObject

/**
 * Shared holder whose [mode] decides what [first] and [second] hold and how the callbacks behave:
 * dependency queries (0), colour/position arrays (1), request callbacks (2, 3, 4, 7)
 * and a SQL query with bind arguments (6).
 */
class ConnectRequest : ResultCallback, LockApiCallback, RequestCallback, M.t_2, i0.f_2 {
    /**
     * Picks the role of first and second. Mode 0 has the database, 1 gradient arrays, 2/3/4/7
     * request callbacks, 6 a SQL query.
     */
    @JvmField
    var mode: Int

    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(second: Any?, mode: Int, first: Any?) {
        this.mode = mode
        this.second = second
        this.first = first
    }

    /**
     * flag is never stored. This differs from the constructor above only in argument order.
     */
    constructor(first: Any?, second: Any?, mode: Int, flag: Boolean) {
        this.mode = mode
        this.first = first
        this.second = second
    }

    /**
     * Mode 0. getDependentWorkIds casts first to WorkDatabase_Impl, so it needs this constructor.
     */
    constructor(db: WorkDatabase_Impl?) {
        mode = 0
        first = db
        second = InsertAdapter(db, 0)
    }

    /**
     * Mode 6. r() returns the query and f() binds second as its arguments.
     */
    constructor(query: String, bindArgs: Array<Any?>?) {
        mode = 6
        first = query
        second = bindArgs
    }

    /**
     * No bind arguments, so f() passes null to the binder.
     */
    constructor(query: String) : this(query, null)

    /**
     * positions must have at least colors.size entries or the loop throws. Extra positions are
     * ignored. Both lists are copied into primitive arrays.
     */
    constructor(colors: ArrayList<Int>, positions: ArrayList<Float>) {
        mode = 1
        val size = colors.size
        val colorArray = IntArray(size)
        val positionArray = FloatArray(size)
        first = colorArray
        second = positionArray
        for (i in 0 until size) {
            colorArray[i] = colors[i]
            positionArray[i] = positions[i]
        }
    }

    /**
     * Two stops, at 0.0 and 1.0.
     */
    constructor(start: Int, end: Int) {
        mode = 1
        first = intArrayOf(start, end)
        second = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three stops, with the centre colour at 0.5.
     */
    constructor(start: Int, center: Int, end: Int) {
        mode = 1
        first = intArrayOf(start, center, end)
        second = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * password is not kept. Only the activity and the text fields are needed by the callbacks.
     */
    constructor(activity: DeviceConfigActivity?, password: String?, texts: Array<EditText>?) {
        mode = 7
        second = activity
        first = texts
    }

    private fun discard(value: Any?) {}

    /**
     * Failure path. Every mode other than 2, 3 and 4 is handled as the mode 7 password lookup.
     */
    override fun onCommand(message: String?) {
        when (mode) {
            2 -> {
                (first as DeviceStore).onCommand(message)
                return
            }
            3 -> {
                // Only logged. first holds the lock MAC and second the gateway id.
                Log.w("LockGatewayAssoc", "服务器解绑失败(继续清除本地绑定): lockMac=${first as String?}, gatewayId=${second as String?}, error=$message")
                return
            }
            4 -> {
                Log.e("SharedPermissionsManage", "[loadMyPermission] 加载自己的权限失败: $message")
                // The activity's views are updated through runOnUiThread, because this callback
                // may arrive off the main thread.
                val task = UiTaskRunnable(this, 3, message)
                (second as SharedPermissionsManageActivity).runOnUiThread(task)
                return
            }
            else -> {
                // The server password could not be fetched, so the fields fall back to the
                // device's local password.
                A.e_2.r("从服务器获取原始密码失败，使用本地密码: ", message, "DeviceConfigActivity")
                val texts = first as Array<EditText>?
                (second as DeviceConfigActivity).useLocalPassword(texts)
                return
            }
        }
    }

    /**
     * Returns the work spec ids that depend on id. A null id binds SQL NULL, which never equals
     * any row, so the result is empty.
     */
    fun getDependentWorkIds(id: String?): ArrayList<String?> {
        val statement = androidx.room.q_2.a(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        if (id == null) {
            statement.q(1)
        } else {
            statement.l(1, id)
        }
        val database = first as WorkDatabase_Impl
        // This is a blocking query and must not run inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val cursor = database.query(statement, null)
        val result = try {
            // The list is presized to the cursor's row count.
            val list = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                // A NULL work_spec_id is kept as a null entry rather than skipped.
                list.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            list
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close()
            statement.s()
        }
        return result
    }

    /**
     * Mode 2 and mode 3 ignore success.
     */
    override fun onSuccess2(data: Any?) {
        when (mode) {
            2 -> return
            3 -> {}
            4 -> {
                val activity = second as SharedPermissionsManageActivity
                try {
                    // The list is cleared first. If no entry matches, it stays empty and a refresh
                    // still runs.
                    activity.shareList.clear()
                    if (data is JSONObject) {
                        val permissions = data.optJSONArray("permissions")
                        if (permissions != null) {
                            for (permissionIndex in 0 until permissions.length()) {
                                val item = permissions.getJSONObject(permissionIndex)
                                val accountId = item.optString("user_id")
                                // A missing status counts as ACTIVE, and a missing role as guest.
                                val status = item.optString("status", "ACTIVE")
                                val role = item.optString("role", "guest")
                                // Only the first active entry for the account in first is added,
                                // because of the break below.
                                if (accountId == first as String? && status == "ACTIVE") {
                                    val permission = PermissionData()
                                    permission.id = item.optLong("id", 0L)
                                    permission.userId = accountId
                                    permission.userName = item.optString("user_name", accountId)
                                    permission.role = role
                                    permission.startsAt = item.optLong("starts_at", 0L)
                                    permission.expiresAt = item.optLong("expires_at", 0L)
                                    permission.bleAllowed = item.optInt("ble_allowed", 0) == 1
                                    permission.remoteAllowed = item.optInt("remote_allowed", 0) == 1
                                    permission.createdAt = item.optLong("created_at", 0L)
                                    // Server times are in seconds. For example, 1_700_000_123_456
                                    // ms becomes 1_700_000_123.
                                    val now = System.currentTimeMillis() / 1000L
                                    val startsAt = permission.startsAt
                                    // set while the start time still lies in the future
                                    permission.pending = startsAt > 0L && now < startsAt
                                    activity.shareList.add(permission)
                                    break
                                }
                            }
                        }
                    }
                    // Both outcomes refresh on the UI thread: 0 after parsing, 1 after a parse
                    // error.
                    activity.runOnUiThread(ListRefreshTask(this, 0))
                } catch (tr: Exception) {
                    Log.e("SharedPermissionsManage", "解析权限数据失败", tr)
                    activity.runOnUiThread(ListRefreshTask(this, 1))
                }
            }
            else -> {
                val texts = first as Array<EditText>?
                val activity = second as DeviceConfigActivity
                try {
                    if (data is JSONObject) {
                        // Only a 6-character original_password is used. Anything else falls back
                        // to the local password.
                        var value = data.optString("original_password", "")
                        if (!TextUtils.isEmpty(value) && value.length == 6) {
                            val device: BluetoothDevice? = activity.device
                            val configPassword: String? = if (device != null) device.password else null
                            // a valid local password that differs from the server one wins
                            if (!TextUtils.isEmpty(configPassword) && configPassword!!.length == 6 &&
                                configPassword.matches(Regex("^[0-9]{6}$")) && configPassword != value
                            ) {
                                value = configPassword
                            } else {
                                // Otherwise the server password is written to the device, when
                                // there is one.
                                activity.device?.password = value
                            }
                            activity.runOnUiThread(PermissionTaskRunnable(this, value, texts, 22))
                            return
                        }
                        activity.useLocalPassword(texts)
                        return
                    }
                } catch (tr: Exception) {
                    Log.e("DeviceConfigActivity", "解析服务器返回的原始密码失败", tr)
                }
                // Reached when data is not a JSONObject or parsing threw.
                activity.useLocalPassword(texts)
                return
            }
        }
    }

    /**
     * Mode 6: binds second as the query's arguments, which is null for the single-argument
     * constructor.
     */
    override fun f(program: i0.e_2) {
        QueryArgsBinder.bind(program, second as Array<Any?>?)
    }

    /**
     * Inset listener. first must be a SecureStorage whose store is a BottomSheetBehavior, and
     * second a CounterHolder.
     */
    override fun n(view: View, insets: C0_2): C0_2 {
        val state = second as CounterHolder
        val appearance = first as SecureStorage
        val parsedScreen = insets.a
        val screenSize = parsedScreen.f(7)
        val principal = parsedScreen.f(32)
        val shape = screenSize.b
        val controller = appearance.store as BottomSheetBehavior<*>
        controller.w = shape
        val pressOperation = Z0.k_2.f(view)
        var defaultValue = view.paddingBottom
        var token = view.paddingLeft
        var username = view.paddingRight
        // When controller.o is set, the bottom padding becomes thirdCount plus controller.v rather
        // than the current padding.
        if (controller.o) {
            controller.v = insets.a()
            defaultValue = state.thirdCount + controller.v
        }
        val hasScreen = state.secondCount
        val device = controller.p
        val attribute = screenSize.a
        if (device) {
            // pressOperation swaps the counts. Left padding gets secondCount when it is true,
            // otherwise firstCount. Right padding gets the opposite.
            token = attribute + (if (pressOperation) hasScreen else state.firstCount)
        }
        if (controller.q) {
            username = screenSize.c_2 + (if (pressOperation) state.firstCount else hasScreen)
        }
        var hasChecked = false
        var shouldBroadcast = false
        var connConfig = view.layoutParams as ViewGroup.MarginLayoutParams
        if (controller.s && connConfig.leftMargin != attribute) {
            connConfig.leftMargin = attribute
            hasChecked = true
        }
        if (controller.t && connConfig.rightMargin != screenSize.c_2) {
            connConfig.rightMargin = screenSize.c_2
            hasChecked = true
        }
        if (controller.u && connConfig.topMargin != shape) {
            connConfig.topMargin = shape
            shouldBroadcast = true
        }
        // layoutParams is reassigned only when a margin changed, which avoids a needless layout
        // request.
        if (hasChecked || shouldBroadcast) {
            view.layoutParams = connConfig
        }
        // Top padding is kept as it is.
        view.setPadding(token, view.paddingTop, username, defaultValue)
        if (appearance.useKeystore) {
            controller.m = principal.d
        }
        if (controller.o || appearance.useKeystore) {
            controller.H()
        }
        // The same insets object is returned.
        return insets
    }

    /**
     * Mode 6 only: first holds the query string.
     */
    override fun r(): String {
        return first as String
    }
}
