/*
 * Serves either as a gradient description or as a server-request callback, chosen by mode. In mode
 * 1 the constructors build parallel colour and position arrays in first and second. In the other
 * modes, onCommand handles a failure and onSuccess2 (also reached through onSuccess) handles the
 * response. Mode 2 forwards failures to a DeviceStore, and mode 3 logs a failed gateway unbind.
 * Mode 4 loads the current account's own permission into SharedPermissionsManageActivity.shareList
 * and refreshes on the UI thread. Any other mode fills the DeviceConfigActivity password fields
 * from the server's original password or from the local one.
 */
package app.sync

import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import app.api.LockApiCallback
import app.api.RequestCallback
import app.api.ResultCallback
import app.dispatch.PermissionTaskRunnable
import app.lock.ListRefreshTask
import app.lock.DeviceStore
import app.lock.PermissionData
import app.lock.UiTaskRunnable
import app.util.LogUtil
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity
import org.json.JSONObject

/**
 * Shared holder whose [mode] decides what [first] and [second] hold and how the callbacks behave:
 * colour/position arrays (1) and request callbacks (2, 3, 4, 7).
 */
class ConnectRequest : ResultCallback, LockApiCallback, RequestCallback {
    /**
     * Picks the role of first and second. Mode 1 has gradient arrays, 2/3/4/7 request callbacks.
     */
    @JvmField
    var mode: Int

    /**
     * Mode 1: IntArray of colours. Mode 2: DeviceStore. Mode 3: lock MAC. Mode 4: the account id
     * matched against user_id. Mode 7: the EditText array.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(second: Any?, mode: Int, first: Any?) {
        this.mode = mode
        // second holds the float positions in mode 1, the gateway id in mode 3 and the activity in
        // modes 4 and 7.
        this.second = second
        this.first = first
    }

    /**
     * Same roles as the other generic constructor, only with first and second given in declaration
     * order.
     */
    constructor(first: Any?, second: Any?, mode: Int, flag: Boolean) {
        this.mode = mode
        this.first = first
        this.second = second
    }

    /**
     * Copies the lists into arrays sized by colors. positions needs at least that many entries or
     * indexing throws, and any extra positions are dropped. For colors [c0, c1] and positions [0f,
     * 0.4f, 1f], the result is [c0, c1] with [0f, 0.4f].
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
     * Two stops, with start at 0 and end at 1.
     */
    constructor(start: Int, end: Int) {
        mode = 1
        first = intArrayOf(start, end)
        second = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three stops, with center at the halfway point 0.5.
     */
    constructor(start: Int, center: Int, end: Int) {
        mode = 1
        first = intArrayOf(start, center, end)
        second = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Mode 7 callback for DeviceConfigActivity; texts later receive the password.
     */
    constructor(activity: DeviceConfigActivity?, password: String?, texts: Array<EditText>?) {
        mode = 7
        second = activity
        first = texts
    }

    private fun discard(value: Any?) {}

    override fun onCommand(message: String?) {
        when (mode) {
            // A null message becomes empty before it reaches DeviceStore.
            2 -> {
                (first as DeviceStore).onCommand(message.orEmpty())
                return
            }
            3 -> {
                Log.w("LockGatewayAssoc", "服务器解绑失败(继续清除本地绑定): lockMac=${first as String?}, gatewayId=${second as String?}, error=$message")
                return
            }
            4 -> {
                Log.e("SharedPermissionsManage", "[loadMyPermission] 加载自己的权限失败: $message")
                // The error is handed to UiTaskRunnable with code 3 and posted to the activity's
                // UI thread.
                val task = UiTaskRunnable(this, 3, message)
                (second as SharedPermissionsManageActivity).runOnUiThread(task)
                return
            }
            else -> {
                // Modes other than 2, 3 and 4 treat the failure as a missing server password and
                // fill the fields from the local one.
                LogUtil.log("从服务器获取原始密码失败，使用本地密码: ", message, "DeviceConfigActivity")
                val texts = first as Array<EditText>?
                (second as DeviceConfigActivity).useLocalPassword(texts)
                return
            }
        }
    }

    /**
     * LockApiCallback's success path (getLockDetail, GatewayBindingTask) is the same as onSuccess2.
     */
    fun onSuccess(data: Any?) {
        onSuccess2(data)
    }

    override fun onSuccess2(data: Any?) {
        when (mode) {
            2 -> return
            3 -> {}
            4 -> {
                val activity = second as SharedPermissionsManageActivity
                try {
                    // Cleared up front, so a non-JSON body, a missing array or no match leaves the
                    // list empty.
                    activity.shareList.clear()
                    if (data is JSONObject) {
                        val permissions = data.optJSONArray("permissions")
                        if (permissions != null) {
                            for (permissionIndex in 0 until permissions.length()) {
                                val item = permissions.getJSONObject(permissionIndex)
                                val accountId = item.optString("user_id")
                                // A missing status counts as ACTIVE and a missing role as guest.
                                val status = item.optString("status", "ACTIVE")
                                val role = item.optString("role", "guest")
                                // Only the first active entry for this account is kept; the break
                                // below stops the scan.
                                if (accountId == first as String? && status == "ACTIVE") {
                                    val permission = PermissionData()
                                    permission.id = item.optLong("id", 0L)
                                    permission.userId = accountId
                                    permission.userName = item.optString("user_name", accountId)
                                    permission.role = role
                                    permission.startsAt = item.optLong("starts_at", 0L)
                                    permission.expiresAt = item.optLong("expires_at", 0L)
                                    // Flags are true only when the field equals 1.
                                    permission.bleAllowed = item.optInt("ble_allowed", 0) == 1
                                    permission.remoteAllowed = item.optInt("remote_allowed", 0) == 1
                                    permission.createdAt = item.optLong("created_at", 0L)
                                    // Seconds since the epoch, so starts_at is compared in
                                    // seconds.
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
                    // ListRefreshTask code 0 means the parse finished, even with nothing found;
                    // code 1 below means an exception was thrown.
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
                        var value = data.optString("original_password", "")
                        // Only a non-empty six-character server password is used; anything else
                        // falls through to useLocalPassword.
                        if (!TextUtils.isEmpty(value) && value.length == 6) {
                            val device: BluetoothDevice? = activity.device
                            val configPassword: String? = if (device != null) device.password else null
                            // a valid local password that differs from the server one wins
                            if (!TextUtils.isEmpty(configPassword) && configPassword!!.length == 6 &&
                                configPassword.matches(Regex("^[0-9]{6}$")) && configPassword != value
                            ) {
                                // Example: with server 123456 and local 654321, the fields show
                                // 654321 and the device is left untouched. A local abc123 fails
                                // the digit check, so the device password becomes 123456.
                                value = configPassword
                            } else {
                                activity.device?.password = value
                            }
                            // Code 22 runs on the UI thread with the chosen password and the
                            // fields.
                            activity.runOnUiThread(PermissionTaskRunnable(this, value, texts, 22))
                            return
                        }
                        activity.useLocalPassword(texts)
                        return
                    }
                } catch (tr: Exception) {
                    Log.e("DeviceConfigActivity", "解析服务器返回的原始密码失败", tr)
                }
                // Reached after an exception or when the data is not a JSONObject.
                activity.useLocalPassword(texts)
                return
            }
        }
    }
}
