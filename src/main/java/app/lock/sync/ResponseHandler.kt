/*
 * Routes many callback interfaces through one class: the integer kind, fixed at construction,
 * picks the branch each callback runs, and target holds an object whose type must match that kind,
 * because each branch casts it. A mismatched target makes the cast throw at callback time. Most
 * branches move work onto the UI thread with runOnUiThread or a handler. The same class also
 * builds HTTP header lists (kind 2) and runs two network flows: loadRemoteAllowed blocks its
 * caller for up to three seconds, and syncGatewayStatus requests the device list through AppPrefs
 * when one is present.
 */
package app.lock.sync

import app.activity.ButtonClickListener
import app.api.LockApiCallback
import app.api.MessageCallback
import app.api.ApiRequester
import app.memory.ApiResult
import app.api.ApiTask
import app.unlock.UnlockTokenCallback
import app.device2.FormViewModel
import app.dispatch.ActionDispatcher
import app.dispatch.PermissionTaskRunnable
import app.dispatch.TopicListener
import app.lock.DialogActionListener
import app.lock.DispatchRunnable
import app.lock.RefreshRunnable
import app.lock.StatusRunnable
import app.lock.UiTaskRunnable
import app.login.ButtonStateTask
import app.login.LoginUIManager
import app.memory.AppPrefs
import app.api.ApiClient
import app.api.DeviceApi
import app.api.RequestCallback
import app.permission.share.RemoteController
import app.permission.share.RemoteControllerManager
import app.bridge.ActivityResultHandler
import ble.provisioning.ProvisionListener
import app.util2.ObjectPool as SyncListener
import app.util.LogUtil
import session.SessionManager
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.model.BluetoothDevice
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity
import com.telrirel.bledemo.ui.LockPermissionShareActivity
import com.telrirel.bledemo.ui.LoginActivity
import com.telrirel.bledemo.ui.SmsTestActivity
import com.telrirel.bledemo.ui.UnlockLogActivity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 按 kind 分派的通用回调处理器，target 的类型由 kind 决定
 */
class ResponseHandler : LockApiCallback, RequestCallback, MessageCallback, ProvisionListener,
    Observer<Any?>, DialogActionListener, TopicListener {

    /**
     * Selects the branch in onCommand, onComplete, onSuccess and onChanged; it cannot change after
     * construction, so one instance serves exactly one role.
     */
    @JvmField
    val kind: Int
    /**
     * Mutable and unchecked: each branch casts it to the type its kind expects, so it must be set
     * to that type before any callback arrives.
     */
    @JvmField
    var target: Any? = null

    /**
     * The target stays null until assigned, so only callbacks that do not cast it can run on an
     * instance built here.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 10 with no target; registerForActivityResult must be called before the activity reaches
     * STARTED, so this constructor belongs in the activity's creation path.
     */
    constructor(activity: MainActivity) {
        this.kind = 10
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(1, this) as ActivityResultCallback<ActivityResult>)
    }

    // 请求头列表：名称与值交替存放
    constructor() {
        // Kind 2: the header-builder role used by addHeader, build and removeAll.
        this.kind = 2
        // Capacity 20 fits ten name/value pairs before the list grows.
        this.target = ArrayList<String>(20)
    }

    constructor(context: Context, settings: ApiClient) {
        // Kind 7: syncGatewayStatus reads this AppPrefs back from target to reach its device API.
        this.kind = 7
        this.target = AppPrefs(context, settings)
    }

    companion object {
        @JvmField
        var instance: ResponseHandler? = null

        /**
         * Synchronized so concurrent first calls create a single kind 0 instance instead of
         * racing.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): ResponseHandler {
            if (instance == null) {
                val handler = ResponseHandler(0)
                Handler(Looper.getMainLooper())
                instance = handler
            }
            return instance!!
        }
    }

    /**
     * 从服务器获取远程权限快照（macAddress -> remoteAllowed）。
     * 同步网络请求，失败或无网络时返回空Map。
     */
    fun loadRemoteAllowed(userId: String?): HashMap<String, Boolean> {
        // Returned on every path, so callers get an empty map, never null, for a missing user, a
        // missing client, a timeout or a failure.
        val permMap = HashMap<String, Boolean>()
        try {
            if (userId.isNullOrEmpty()) return permMap
            // A client that is not initialised yet yields an empty map rather than an exception.
            val api = ApiClient.getInstance() ?: return permMap
            // ApiResult receives this latch and both references, and that object is the only route
            // the background request has back to this method.
            val latch = CountDownLatch(1)
            val jsonArrayRef = AtomicReference<JSONArray?>(null)
            val errorRef = AtomicReference<String?>(null)
            val permissionApi = ApiRequester(api)
            val cb = ApiResult(
                jsonArrayRef,
                latch,
                errorRef,
                7,
                false
            )
            // The request runs on a fresh thread, so this thread only waits on the latch and never
            // does the network work itself.
            Thread(PermissionTaskRunnable(permissionApi, userId, cb, 1)).start()
            // 最多等待3秒
            latch.await(3000, TimeUnit.MILLISECONDS)
            val arr = jsonArrayRef.get()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val mac = obj.optString("mac_address")
                    val rem = obj.optInt("remote_allowed", 0)
                    // Keys are upper-cased, so "aa:bb" and "AA:BB" share one entry and the later
                    // array element wins; only remote_allowed equal to 1 maps to true, so a
                    // missing value (0) or 2 gives false.
                    if (!mac.isNullOrEmpty()) permMap[mac.uppercase(Locale.getDefault())] = (rem == 1)
                }
            }
        } catch (e: Exception) {
            // An element that is not a JSON object stops the loop here, and the pairs already
            // added are still returned.
            Log.e("GatewayStatusSync", "获取远程权限快照失败", e)
        }
        return permMap
    }

    private fun ignoreMessage(message: String?) {}

    /**
     * Kinds without a branch here ignore the message, so no cast is attempted for them.
     */
    override fun onCommand(msg: String?) {
        when (kind) {
            1 -> {
                val callback = target as MessageCallback
                callback.onCommand(msg)
            }
            3 -> {
                val callback = target as RequestCallback
                callback.onCommand(msg)
            }
            8 -> {
                val callback = target as ResponseHandler
                callback.onCommand(msg)
            }
            // The messages below only change which log line is written; the device is not modified
            // either way.
            9 -> {
                // 判断失败类型：权限问题还是其他问题
                val device = target as BluetoothDevice

                // Plain substring checks against known server rejection texts; a null message
                // always takes the generic-failure branch.
                if (msg != null && (msg.contains("请联系管理员授权该设备") ||
                            msg.contains("OWNER_MISMATCH") ||
                            msg.contains("仅管理员可以创建或更新门锁") ||
                            msg.contains("该设备已由其他用户添加") ||
                            msg.contains("没有owner权限"))
                ) {
                    Log.w("DeviceSyncService", "门锁同步被拒绝（权限问题）: ${device.getAddress()}, error: $msg")
                } else {
                    Log.w("DeviceSyncService", "门锁同步失败: ${device.getAddress()}, error: $msg")
                }
            }
            // The message goes to the UI thread through StatusRunnable with mode 0, whereas
            // showStatus uses mode 1 for the same activity.
            11 -> {
                // GatewayWifiConfigActivity
                val r = StatusRunnable(
                    this,
                    msg,
                    0
                )
                val gwActivity = target as GatewayWifiConfigActivity
                gwActivity.runOnUiThread(r)
            }
            12 -> {
                // 服务器查询失败，尝试从本地查找
                LogUtil.log("从服务器获取关联关系失败，尝试从本地查找: ", msg, "LockPermissionShare")
                // On a failed server lookup, falls back to the device data the activity loads
                // itself.
                val activity = target as LockPermissionShareActivity
                activity.loadDeviceInfo()
            }
            15 -> {
                // SmsTestActivity
                val r = UiTaskRunnable(
                    this,
                    5,
                    msg
                )
                val sms = target as SmsTestActivity
                sms.runOnUiThread(r)
            }
            16 -> {
                // UnlockLogActivity
                val r = DispatchRunnable(
                    4,
                    this
                )
                val unlockActivity = target as UnlockLogActivity
                unlockActivity.runOnUiThread(r)
            }
            // Kind 18 writes the failure text into both the hint and the error text, and sets
            // connecting to true.
            18 -> {
                // UnlockTokenCallback
                val callback = target as UnlockTokenCallback
                (callback.viewModel as FormViewModel).hint.value =
                    "开锁失败: $msg"
                (callback.viewModel as FormViewModel).errorText.value =
                    "开锁失败: $msg"
                (callback.viewModel as FormViewModel).connecting.value = true
            }
            else -> {
            }
        }
    }

    /**
     * Ignores kind and always casts target to UnlockTokenCallback; the message argument is not
     * used, and a DispatchRunnable with mode 6 is posted on the view model's handler 3000 ms
     * later.
     */
    override fun onStatus(message: String?) {
        // UnlockTokenCallback
        val callback = target as UnlockTokenCallback
        (callback.viewModel as FormViewModel).hint.value =
            "开锁指令已发送，请等待设备响应"
        (callback.viewModel as FormViewModel).errorText.value =
            "开锁指令已发送"
        (callback.viewModel as FormViewModel).handler.postDelayed(
            DispatchRunnable(
                6,
                this
            ),
            3000
        )
    }

    /**
     * Kinds other than 1, 9 and 11 all fall to the last branch, which requires an SmsTestActivity
     * target.
     */
    override fun onComplete() {
        when (kind) {
            1 -> {
                val callback = target as MessageCallback
                callback.onComplete()
            }
            9 -> {
                val device = target as BluetoothDevice
                device.getAddress()
            }
            11 -> {
                // GatewayWifiConfigActivity
                val stateRunnable = ActionDispatcher(15, this)
                val gwActivity = target as GatewayWifiConfigActivity
                gwActivity.runOnUiThread(stateRunnable)
            }
            else -> {
                val runnable2 = DispatchRunnable(
                    0,
                    this
                )
                val sms = target as SmsTestActivity
                sms.runOnUiThread(runnable2)
            }
        }
    }

    /**
     * Both success entry points share the kind dispatch in onSuccess.
     */
    override fun onSuccess2(data: Any?) {
        onSuccess(data)
    }

    fun onSuccess(result: Any?) {
        when (kind) {
            3 -> {
                val callback = target as RequestCallback
                callback.onSuccess2(result)
            }
            // Kind 8 turns a success into onComplete on the nested handler, so the result value is
            // dropped.
            8 -> {
                val callback = target as ResponseHandler
                callback.onComplete()
            }
            12 -> {
                // 服务器返回的关联关系
                val activity = target as LockPermissionShareActivity

                if (result != null && result is JSONObject) {
                    try {
                        // 尝试从不同的字段获取关联关系
                        var gatewaysArray = result.optJSONArray("gateways")
                        // An empty "gateways" array counts as missing, so
                        // {"gateways":[],"gateway_relations":[{"gateway_id":"G1"}]} still resolves
                        // to G1.
                        if (gatewaysArray == null || gatewaysArray.length() == 0) {
                            gatewaysArray = result.optJSONArray("gateway_relations")
                        }

                        // Only the first relation is used; any others are ignored.
                        if (gatewaysArray != null && gatewaysArray.length() > 0) {
                            // 取第一个关联关系
                            val firstGateway = gatewaysArray.getJSONObject(0)
                            var deviceId = firstGateway.optString("device_id")
                            // "device_id" is preferred, and "gateway_id" is read only when it is
                            // empty or absent.
                            if (TextUtils.isEmpty(deviceId)) {
                                deviceId = firstGateway.optString("gateway_id")
                            }

                            if (!TextUtils.isEmpty(deviceId)) {
                                // 查找本地Controller对象
                                val manager = RemoteControllerManager.getInstance()
                                // The manager is initialised with the activity before the
                                // controllers are listed.
                                manager.init(activity)
                                val controllers = manager.getAllControllers()
                                var foundController: RemoteController? = null
                                for (controller in controllers) {
                                    // The first controller with an equal deviceId wins; null
                                    // entries are skipped.
                                    if (controller != null && deviceId == controller.deviceId) {
                                        foundController = controller
                                        break
                                    }
                                }

                                if (foundController != null) {
                                    activity.controllerId = foundController.controllerId

                                    // 如果lockIndex未设置或无效，尝试从Controller对象获取
                                    if (activity.lockIndex < 0) {
                                        activity.lockIndex = foundController.getLockIndex(activity.lockMac)
                                        if (activity.lockIndex < 0) {
                                            // Falls back to 0 when the controller has no index for
                                            // lockMac either.
                                            activity.lockIndex = 0 // 默认值
                                        }
                                    }
                                }

                                // The binding is recorded from the server data even when no local
                                // controller matched.
                                activity.bindingCode = deviceId
                                activity.bound = true

                                // controllerId is not reset when nothing matched, so it only warns
                                // if the activity had no positive id beforehand.
                                if (activity.controllerId <= 0L) {
                                    Log.w("LockPermissionShare", "本地未找到对应的RemoteController，但服务器有关联关系: $deviceId")
                                }
                            } else {
                                activity.bound = false
                            }
                        } else {
                            // 服务器返回空数组，说明没有关联关系
                            activity.bound = false
                        }

                        // Posted only after a successful parse, before the mode 1 refresh below.
                        val r = RefreshRunnable(this, 0)
                        activity.runOnUiThread(r)
                    } catch (e: Exception) {
                        Log.e("LockPermissionShare", "解析服务器返回的关联关系失败", e)
                    }
                }
                // Runs for every result, including null, non-JSON and parse failures, so the
                // screen is always refreshed once.
                val refreshRunnable = RefreshRunnable(this, 1)
                activity.runOnUiThread(refreshRunnable)
            }
            // Kind 16 passes the raw result to the UI thread through UiTaskRunnable with mode 9.
            16 -> {
                // UnlockLogActivity
                val r = UiTaskRunnable(
                    this,
                    9,
                    result
                )
                val activity = target as UnlockLogActivity
                activity.runOnUiThread(r)
            }
            else -> {
                // 处理门锁参数响应
                if (result is JSONObject) {
                    // A default of -1 marks a missing field, so the check below rejects it.
                    val openDuration = result.optInt("unlock_time", -1)
                    val waitTime = result.optInt("wait_time", -1)
                    val closeDuration = result.optInt("close_time", -1)
                    val deviceAttr = result.optInt("device_attr", -1)
                    val lockName = result.optString("lock_name", "")

                    // All three durations must be positive and device_attr non-negative; for
                    // example unlock_time 0 logs an error and leaves the device unchanged.
                    if (openDuration > 0 && waitTime > 0 && closeDuration > 0 && deviceAttr >= 0) {
                        // The cast happens only for valid parameters, so an invalid response never
                        // touches target.
                        val activity = target as DeviceConfigActivity

                        // An empty lock_name keeps the current device name.
                        if (!lockName.isNullOrEmpty()) {
                            activity.device.setName(lockName)
                        }
                        activity.device.setOpenTime(openDuration)
                        activity.device.setWaitTime(waitTime)
                        activity.device.setCloseTime(closeDuration)
                        activity.device.setAttribute(deviceAttr)

                        // The UI update is posted before the repository writes, so the screen
                        // shows the new values even if saving fails.
                        val runnable = DispatchRunnable(
                            21,
                            this
                        )
                        activity.runOnUiThread(runnable)

                        // Repository failures are swallowed, and the in-memory device keeps the
                        // server values.
                        try {
                            activity.deviceRepository.updateDeviceWithoutSync(activity.device)
                            activity.deviceRepository.recordAccessTime(activity.device.getAddress())
                        } catch (e: Exception) {
                        }
                    } else {
                        Log.e("DeviceConfigActivity", "服务器返回的门锁参数无效: open=$openDuration, wait=$waitTime, close=$closeDuration, attr=$deviceAttr")
                    }
                }
            }
        }
    }

    /**
     * Needs a kind 2 instance; the value is trimmed but the name is stored as given, and pairs
     * stay adjacent.
     */
    fun addHeader(key: String, value: String) {
        val headers = target as ArrayList<String>
        headers.add(key)
        headers.add(value.trim())
    }

    /**
     * OkHttp checks names and values here and throws on characters it rejects.
     */
    fun build(): Headers {
        val namesAndValues = (target as ArrayList<String>).toTypedArray()
        return Headers.headersOf(*namesAndValues)
    }

    /**
     * Steps over names only (even indexes) and compares without case; with [A,1,a,2,B,3] and "a",
     * index 0 is removed, the index stays at 0, "a" is removed too, and [B,3] remains.
     */
    fun removeAll(name: String) {
        var i = 0
        while (true) {
            val headers = target as ArrayList<String>
            if (i >= headers.size) {
                return
            }
            if (name.equals(headers[i], ignoreCase = true)) {
                // The second removeAt at the same index removes the value that moved into the
                // name's slot.
                headers.removeAt(i)
                headers.removeAt(i)
                // Cancels the step below so the pair that shifted into index i is checked next.
                i -= 2
            }
            i += 2
        }
    }

    /**
     * Mode 1 of StatusRunnable, on the same activity kind 11 uses in onCommand.
     */
    override fun showStatus(message: String?) {
        val r = StatusRunnable(
            this,
            message,
            1
        )
        val gwActivity = target as GatewayWifiConfigActivity
        gwActivity.runOnUiThread(r)
    }

    /**
     * Runs the target synchronously on the calling thread, so target must be a Runnable.
     */
    override fun onAction() {
        val task = target as Runnable
        task.run()
    }

    override fun onChanged(state: Any?) {
        when (kind) {
            13 -> {
                // A null state is treated as not logging in, so the button is restored.
                val isLoggingIn = state as Boolean?

                val activity = target as LoginActivity

                try {
                    if (activity.uiManager != null) {
                        // The button is disabled with a progress label while logging in and
                        // re-enabled otherwise, both through the manager's UI thread.
                        if (isLoggingIn != null && isLoggingIn) {
                            // 安全地设置登录中状态
                            val manager: LoginUIManager = activity.uiManager
                            if (manager.loginButton != null) {
                                manager.runOnUiThread(
                                    ButtonStateTask(
                                        manager,
                                        false,
                                        "登录中...",
                                        1
                                    )
                                )
                            } else {
                                Log.w("LoginUIManager", "登录按钮为null，无法设置状态")
                            }
                            activity.uiManager.showStatus("正在登录...")
                        } else {
                            // 安全地恢复按钮状态
                            val manager: LoginUIManager = activity.uiManager
                            if (manager.loginButton != null) {
                                manager.runOnUiThread(
                                    ButtonStateTask(
                                        manager,
                                        true,
                                        "登录",
                                        1
                                    )
                                )
                            } else {
                                Log.w("LoginUIManager", "登录按钮为null，无法设置状态")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The error is logged and reported to crashReporter but not rethrown, so the
                    // observer keeps receiving changes.
                    Log.e("LoginActivity", "处理登录状态变化失败", e)
                    // 记录错误但不中断流程
                    activity.crashReporter.reportHandledException("登录状态观察者", e)
                }
            }
            else -> {
                // Every kind except 13 lands here; a null state does nothing.
                if (state != null) {
                    val f = target as DialogFragment
                    if (f.showsDialog) {
                        // requireView throws when the fragment has no view yet.
                        val mView = f.requireView()
                        if (mView.getParent() != null) {
                            // A view can have only one parent, so a view already inside a
                            // container cannot also become the dialog content.
                            throw IllegalStateException("DialogFragment can not be attached to a container view")
                        }
                        if (f.getDialog() != null) {
                            if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                                f.getDialog()!!.toString()
                            }
                            // Puts the fragment's view into its dialog only when a dialog exists.
                            f.getDialog()!!.setContentView(mView)
                        }
                    }
                }
            }
        }
    }

    /**
     * 同步网关状态：请求当前用户的设备列表
     */
    fun syncGatewayStatus() {
        // 检查用户是否已登录
        val userId = SessionManager.getInstance().userId as String?

        if (userId != null && !userId.isEmpty() && "guest" != userId) {
            // 获取API客户端
            val api = ApiClient.getInstance()
            // Reached only for a session user id that is non-empty and not "guest"; a missing
            // client skips the sync with a warning.
            if (api == null) {
                Log.w("GatewayStatusSync", "【网关状态同步】API客户端未初始化，跳过同步")
            } else {
                // Null when no target was set; a target of another non-null type makes this cast
                // throw.
                val prefs = target as AppPrefs?
                if (prefs != null) {
                    val listener = SyncListener(10)
                    val syncCallback = ButtonClickListener(5, listener)
                    // Uses the DeviceApi held by the prefs rather than building a new one from the
                    // client.
                    val deviceApi = prefs.deviceApi as DeviceApi
                    deviceApi.requestDeviceList(userId, false, syncCallback)
                } else {
                    // Without prefs, a new DeviceApi is built from the shared client for each
                    // call.
                    DeviceApi(api).requestDeviceList(userId, false, ApiResult(11))
                }
            }
        }
    }

}
