/*
 * Registers this device for push delivery and turns incoming push payloads into app callbacks.
 * init starts the com.igexin.sdk client, creates a notification channel and, on VIVO or BBK
 * hardware, switches on the VIVO push client. Any client ID or regId that arrives is stored in
 * SharedPreferences and posted to the backend, with a per-ID flag so a successful registration is
 * not repeated. Pass-through JSON messages are routed by their "type" to the PushMessageCallback.
 * A shared set of message IDs lets another channel, such as MQTT, skip messages already handled
 * here.
 */
package com.telrirel.bledemo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.api.ApiClient
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import com.vivo.push.PushClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import session.SessionManager

/**
 * 推送管理器：封装个推SDK和VIVO Push SDK
 */
class PushManager private constructor() {

    companion object {
        private const val TAG = "PushManager"
        private const val KEY_CID = "push_cid"
        private const val KEY_CID_REGISTERED = "cid_registered"
        private const val PREF_NAME = "push_prefs"

        @Volatile
        private var instance: PushManager? = null

        /**
         * The whole method is synchronized, so concurrent first calls still create exactly one
         * instance.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): PushManager {
            return instance ?: PushManager().also { instance = it }
        }
    }

    /**
     * Holds the application context set by init; getPrefs dereferences it with !!, so every
     * preference read or write must come after init.
     */
    private var context: Context? = null
    private var messageCallback: PushMessageCallback? = null
    /**
     * Set to true whether or not a client ID was available, so a second init returns early even if
     * the ID is still pending.
     */
    private var isInitialized = false
    private var currentCid: String? = null
    private var vivoRegId: String? = null
    
    // 用于去重推送消息的msgId（最近处理过的消息ID集合）
    private val processedMsgIds = Collections.synchronizedSet(HashSet<String>())

    /**
     * 设置推消息回调接口
     */
    fun setMessageCallback(callback: PushMessageCallback?) {
        this.messageCallback = callback
    }

    /**
     * 初始化推送SDK
     */
    fun init(context: Context) {
        if (isInitialized) {
            Log.w(TAG, "PushManager already initialized")
            return
        }

        // The application context is kept so this long-lived singleton never holds on to an
        // Activity.
        this.context = context.applicationContext

        try {
            // 初始化个推SDK
            com.igexin.sdk.PushManager.getInstance().initialize(this.context)
            // The ID can still be empty right after initialize; in that case it arrives later
            // through onReceiveCid, which saves and registers it.
            currentCid = com.igexin.sdk.PushManager.getInstance().getClientid(this.context)

            // 检查CID是否有效
            if (currentCid != null && !currentCid!!.isEmpty()) {
                // 保存CID
                saveCid(currentCid)
                // 注册Token到服务器
                registerTokenToServer(currentCid)
                isInitialized = true
            } else {
                Log.w(TAG, "个推初始化成功，但CID为空，等待onReceiveClientId回调")
                // CID为空时等待onReceiveCid回调
                isInitialized = true
            }

            // 创建通知渠道
            createNotificationChannel()

            // 仅在VIVO设备上初始化VIVO Push SDK
            try {
                // Only VIVO or BBK hardware gets the VIVO client; a failure there is logged
                // without undoing the setup above.
                if (isVivoBrand()) {
                    initVivoPushSdk()
                }
            } catch (e: Exception) {
                Log.e(TAG, "初始化 VIVO SDK 失败", e)
            }

        } catch (e: Exception) {
            Log.e(TAG, "PushManager初始化失败", e)
        }
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        try {
            // Calling createNotificationChannel again with an existing id does not replace the
            // channel's importance, so a change here only reaches fresh installs.
            val channelId = "yila_lock_status"
            val channelName = "门锁远程在线状态管理"
            val channelDescription = "当智能门锁发生远程开锁、上锁、电量低或异常报警时，向用户发送即时状态通知"
            val importance = NotificationManager.IMPORTANCE_HIGH // 高优先级，显示横幅通知
            
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC // 锁屏可见
            }
            
            val notificationManager = context?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        } catch (e: Exception) {
            Log.e(TAG, "创建通知渠道失败", e)
        }
    }

    /**
     * 初始化VIVO Push SDK
     */
    private fun initVivoPushSdk() {
        try {
            // 打开推送，失败时记录错误码
            PushClient.getInstance(context).turnOnPush { errorCode ->
                if (errorCode != 0) {
                    Log.e(TAG, "VIVO 推送打开失败，错误码: $errorCode")
                }
            }
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "未找到 VIVO Push SDK，无法初始化", e)
        } catch (e: Exception) {
            Log.e(TAG, "VIVO Push SDK 初始化异常", e)
        }
    }

    /**
     * 保存CID到SharedPreferences
     */
    private fun saveCid(cid: String?) {
        getPrefs().edit()
            .putString(KEY_CID, cid)
            .apply()
    }

    /**
     * 获取CID
     */
    fun getCurrentCid(): String? {
        // Falls back to the persisted ID when nothing is held in memory, for example right after a
        // restart and before the SDK reports an ID.
        return if (currentCid != null && !currentCid!!.isEmpty()) {
            currentCid
        } else {
            getSavedCid()
        }
    }

    /**
     * 从SharedPreferences获取CID
     */
    private fun getSavedCid(): String? {
        return getPrefs().getString(KEY_CID, null)
    }

    /**
     * 保存CID注册状态
     */
    private fun setCidRegistered(cid: String?, registered: Boolean) {
        // The key embeds the ID itself, for example "cid_registered_abc123", so each token keeps
        // its own flag.
        getPrefs().edit()
            .putBoolean("${KEY_CID_REGISTERED}_$cid", registered)
            .apply()
    }

    /**
     * 获取SharedPreferences
     */
    private fun getPrefs(): SharedPreferences {
        return context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 检查是否为VIVO品牌
     */
    private fun isVivoBrand(): Boolean {
        // Lowercasing lets "VIVO" and "vivo" match alike.
        val manufacturer = Build.MANUFACTURER.lowercase()
        return manufacturer.contains("vivo") || manufacturer.contains("bbk")
    }

    /**
     * 注册Token到服务器
     * 支持个推Token和VIVO regId两种格式
     */
    private fun registerTokenToServer(cid: String?) {
        // Guards run in order: empty ID, already registered, then no auth token. Each one returns
        // silently, and a later onReceiveCid or onUserLogin tries again.
        if (cid == null || cid.isEmpty()) {
            Log.w(TAG, "CID为空，无法注册到服务器")
            return
        }


        // 检查是否已注册该token
        if (isCidRegistered(cid)) {
            return
        }

        // 检查用户是否已登录
        val token = SessionManager.getInstance().authToken
        // Without an auth token nothing is sent and the flag stays false, so onUserLogin can
        // register once a session exists.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "用户未登录，暂不注册推送Token，请登录后会自动注册")
            return
        }

        // 获取当前品牌
        val manufacturer = Build.MANUFACTURER.lowercase()

        try {
            val baseUrl = ApiClient.getInstance().baseUrl
            val apiUrl = "$baseUrl/api/push/register"

            // 构建请求体：使用JSONObject确保JSON格式正确
            val pushData = JSONObject().apply {
                put("pushToken", cid)
                put("manufacturer", manufacturer)
                put("deviceModel", Build.MODEL)
                put("osVersion", Build.VERSION.RELEASE)
            }
            val requestBody = pushData.toString()

            // 创建HTTP客户端，各项超时均为10秒
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(10L, unit)
            builder.writeTimeout(10L, unit)
            builder.readTimeout(10L, unit)
            val client = builder.build()

            // 构建请求
            val body = requestBody.toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder().apply {
                url(apiUrl) // 注册接口URL
                method("POST", body) // POST请求
                addHeader("Authorization", "Bearer $token") // 认证头
                addHeader("Content-Type", "application/json")
            }.build()

            // 执行请求
            client.newCall(request).enqueue(object : Callback {
                // A network failure leaves the flag false, so the next trigger sends the request
                // again.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "注册推送Token网络请求失败: " + e.message, e)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read before it is closed, only so that it can appear in the
                    // error log.
                    val responseBody = if (response.body != null) {
                        response.body!!.string()
                    } else {
                        "无响应体"
                    }

                    if (response.isSuccessful) {
                        // The flag is set only for a 2xx response, keyed by the exact ID that was
                        // sent.
                        setCidRegistered(cid, true)
                    } else {
                        Log.e(TAG, "✗ 注册推送Token失败: HTTP " + response.code + ", 响应: " + responseBody)
                    }

                    // Closing the response frees its connection for reuse by the client.
                    response.close()
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "构建注册请求失败", e)
        }
    }

    /**
     * 检查CID是否已注册到服务器
     */
    private fun isCidRegistered(cid: String?): Boolean {
        return getPrefs().getBoolean("${KEY_CID_REGISTERED}_$cid", false)
    }

    /**
     * 检查推送状态
     */
    fun logPushStatus() {
        try {
            Build.MANUFACTURER
            Build.MODEL
            Build.VERSION.RELEASE

        } catch (e: Exception) {
            Log.e(TAG, "检查插件状态失败", e)
        }
    }

    /**
     * 接口：个推消息回调接口
     */
    interface PushMessageCallback {
        fun onUnlockResult(success: Boolean, lockMac: String?, msgId: String?)
        fun onDeviceStatusChanged(lockMac: String?, online: Boolean)
        fun onNotification(title: String?, content: String?)
    }

    /**
     * 处理个推CID回调
     */
    fun onReceiveCid(cid: String?) {
        // Every SDK callback overwrites, persists and tries to register the ID; the registered
        // flag prevents a duplicate POST for an ID already accepted.
        currentCid = cid
        saveCid(currentCid)
        registerTokenToServer(currentCid)
    }

    /**
     * 接收VIVO regId
     */
    fun onReceiveVivoRegId(regId: String?) {
        // The regId goes through the same registration path and flag scheme as the client ID,
        // under its own key.
        vivoRegId = regId
        registerTokenToServer(vivoRegId)
    }

    /**
     * 处理透传消息
     */
    fun onReceiveTransmitMessage(jsonData: String?) {
        try {
            // Malformed JSON throws here and is caught below, where it is only logged.
            val json = JSONObject(jsonData)
            // A missing "type" becomes "" and falls through to the unknown-type branch.
            val type = json.optString("type", "")

            when (type) {
                "unlock_result" -> handleUnlockResult(json)
                "device_status" -> handleDeviceStatus(json)
                else -> Log.w(TAG, "未知消息类型: $type")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析透传消息失败", e)
        }
    }

    /**
     * 处理开锁结果
     * 注意：即使 success 为 false，也需要保存 msgId 用于去重，避免 MQTT 收到同一条消息后再次处理
     */
    private fun handleUnlockResult(json: JSONObject) {
        // Missing fields fall back to false and "", so a bare message is reported as a failed
        // unlock with an empty lockMac.
        val success = json.optBoolean("success", false)
        val lockMac = json.optString("lockMac", "")
        val msgId = json.optString("msgId", "")
        
        // 检查是否已通过其他通道（MQTT）处理过
        if (msgId != null && !msgId.isEmpty() && isMessageProcessed(msgId)) {
            Log.w(TAG, "【来源: 个推】消息已通过其他通道（MQTT）处理过，跳过推送通知: msgId=$msgId")
            return
        }
        
        // 标记消息已处理
        markMessageProcessed(msgId)
        // 在主线程显示Toast

        Handler(Looper.getMainLooper()).post {
            try {
                Toast.makeText(
                    context,
                    "收到 个推 开锁结果",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Log.e(TAG, "显示Toast失败", e)
            }
        }
        // The callback is invoked synchronously; if none is set, the message is dropped after
        // being marked as processed.
        if (messageCallback != null) {
            messageCallback!!.onUnlockResult(success, lockMac, msgId)
        }
    }

    /**
     * 处理设备状态
     */
    private fun handleDeviceStatus(json: JSONObject) {
        val lockMac = json.optString("lockMac", "")
        val online = json.optBoolean("online", false)

        if (messageCallback != null) {
            messageCallback!!.onDeviceStatusChanged(lockMac, online)
        }
    }

    /**
     * 检查消息是否已处理
     */
    fun isMessageProcessed(msgId: String?): Boolean {
        // Public so the other channel can test an id before acting on it.
        return msgId != null && processedMsgIds.contains(msgId)
    }

    /**
     * 标记消息已处理
     */
    fun markMessageProcessed(msgId: String?) {
        if (msgId != null && !msgId.isEmpty()) {
            processedMsgIds.add(msgId)
            // 超过100条时清空集合，只保留当前这条
            if (processedMsgIds.size > 100) {
                processedMsgIds.clear()
                processedMsgIds.add(msgId)
            }
        }
    }

    /**
     * 当用户登录后，需要检查并注册CID
     */
    fun onUserLogin() {
        val cid = getCurrentCid()
        if (cid != null && !cid.isEmpty()) {
            // Clearing the flag first forces a new POST carrying the new session's token, even
            // when the ID was registered under an earlier login.
            setCidRegistered(cid, false) // 重置注册状态，重新注册
            registerTokenToServer(cid)
        }
    }

    /**
     * 当用户登出后，清除注册状态
     */
    fun onUserLogout() {
        // Only the flag for the in-memory client ID is cleared; no request reaches the server, and
        // the regId flag is left unchanged.
        if (currentCid != null) {
            setCidRegistered(currentCid, false)
        }
    }

}
