/*
 * Holds one untyped `target` whose role depends on the `kind` chosen at construction: a Context
 * for lock-to-gateway bindings, a ContentInfo.Builder, a collection, a Runnable, an MqttManager, a
 * BleProvisioningActivity or a callback holder. Each method casts `target` to the type it needs,
 * so a method only works on an instance built for that role. The binding methods share one private
 * SharedPreferences file in which each key is a lock MAC and each value is a gateway id. The MQTT
 * listener methods drive the connection cycle: a failure may switch to a fallback IP, rebuild the
 * client or schedule a retry, and a success resets retry state, subscribes to topics and
 * broadcasts the connection.
 */
package app.lock

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo

import com.telrirel.bledemo.ui.BleProvisioningActivity

import info.mqtt.android.service.MqttAndroidClient

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

import app.api.ApiClient
import app.api.LockApi
import app.dispatch.ActionDispatcher
import app.dispatch.AuthCallback
import app.dispatch.DispatchingMqttCallback
import app.dispatch.MqttManager
import app.memory.ApiResult
import app.permission.share.RemoteController
import app.util2.ObjectPool
import ble.provisioning.ProvisionListener
import app.dispatch.MqttClientTask

/**
 * `kind` is fixed for the instance's life, while `target` stays mutable so that secondary
 * constructors can fill it after delegating with null. The three listener interfaces share this
 * one class, and each callback casts `target` to its own type.
 */
class DeviceStore constructor(
    @JvmField val kind: Int,
    @JvmField var target: Any?
) :
    IMqttActionListener, ProvisionListener, DialogActionListener {

    /**
     * A process-wide instance of kind 0, whose `target` is a Context and which serves the binding
     * methods.
     */
    companion object {
        @JvmField
        var instance: DeviceStore? = null
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DeviceStore {
            // Creation is lazy and guarded by @Synchronized on getInstance. The application
            // context is stored rather than the caller's context, so the singleton holds no
            // Activity.
            if (instance == null) {
                instance = DeviceStore(0,context.applicationContext)
            }
            return instance!!
        }
    }

    /** The battery manager's diagnostics, which hold its Bluetooth state and API client. */
    @JvmField
    var diagnostics: app.diagnostics.DiagnosticManager? = null

    /**
     * Kind 6 keeps a LockApi wrapping the given client. The context is read but not kept.
     */
    constructor(context: Context, apiClient: ApiClient) : this(6, null) {
        context.applicationContext
        target = LockApi(apiClient)
    }

    /**
     * Kind 4 wraps a ContentInfo.Builder, which build2, applyExtras, setFlags and setUri then act
     * on.
     */
    constructor(data: ClipData, flags: Int) : this(4, ContentInfo.Builder(data, flags))

    /**
     * Kind 3 gets an ordered set, 15 an insertion-ordered map,
     * and 21 a HashMap (used by putBoxedValues). Any other kind leaves `target` null.
     */
    constructor(kind: Int) : this(kind, null) {
        // 按类型初始化对应的容器
        when (kind) {
            3 -> target = LinkedHashSet<Any?>()
            15 -> target = LinkedHashMap<Any?, Any?>()
            21 -> target = HashMap<Any?, Any?>()
            else -> {}
        }
    }


    /**
     * 保存锁-网关绑定关系
     */
    fun saveBinding(lockMac: String?, gatewayId: String?) {
        // TextUtils.isEmpty is true for both null and "", so either missing value logs a warning
        // and writes nothing.
        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(gatewayId)) {
            Log.w("GatewayBindingManager", "保存绑定关系失败：lockMac或gatewayId为空")
            return
        }

        // The cast to Context sits inside the try, so an instance of the wrong kind is logged here
        // instead of throwing. apply() writes asynchronously. A second save for the same lockMac
        // overwrites the gateway it was bound to before.
        try {
            (target as Context).getSharedPreferences("lock_gateway_associations", Context.MODE_PRIVATE)
                    .edit().putString(lockMac,gatewayId).apply()
        } catch (e1: Exception) {
            Log.e("GatewayBindingManager", "保存绑定关系到SharedPreferences失败", e1)
        }


    }
    /**
     * 清除指定网关绑定的所有锁-网关绑定关系
     */
    fun clearBindingsForGateway(gatewayId: String?) {
        // An empty id returns before any lookup, so nothing is removed.
        if (TextUtils.isEmpty(gatewayId)) {
            Log.w("GatewayBindingManager", "清除网关绑定关系失败：gatewayId为空")
            return
        }
        try {
            // The reverse lookup runs first. When no lock points at this gateway, no editor is
            // opened at all.
            val lockMacs: List<String> = getLockMacsForGateway(gatewayId)
            if (lockMacs.isEmpty()) {
                return
            }
            // One editor collects every removal, and the single apply() commits them together.
            val editor: SharedPreferences.Editor =
                (target as Context).getSharedPreferences("lock_gateway_associations", Context.MODE_PRIVATE).edit()
            for (lockMac in lockMacs) {
                editor.remove(lockMac)
            }
            editor.apply()
        } catch (e1: Exception) {
            Log.e("GatewayBindingManager", "清除网关绑定关系失败", e1)
        }
    }
    // ========== 数据持久化方法 ==========
    /**
     * 获取指定锁绑定的网关ID
     * @param lockMac 门锁MAC地址
     * @return 网关ID，如果未绑定则返回null
     */
    fun getGatewayId(lockMac: String?): String? {
        // A null or empty MAC gets null back, the same answer as an unbound lock.
        if (TextUtils.isEmpty(lockMac)) {
            return null
        }
        // The stored value is read as a String. An error, including a wrong-kind cast, is logged
        // and returns null.
        return try {
            (target as Context).getSharedPreferences("lock_gateway_associations", Context.MODE_PRIVATE)
                    .getString(lockMac,null)
        } catch (e1: Exception) {
            Log.e("GatewayBindingManager", "获取绑定的网关ID失败", e1)
            null
        }
    }
    /**
     * 清除锁-网关绑定关系
     */
    fun clearBinding(lockMac: String?) {
        // Removing a MAC that was never bound leaves the file unchanged.
        if (TextUtils.isEmpty(lockMac)) {
            Log.w("GatewayBindingManager", "清除绑定关系失败：lockMac为空")
            return
        }
        try {
            (target as Context).getSharedPreferences("lock_gateway_associations", Context.MODE_PRIVATE)
                    .edit().remove(lockMac).apply()
        } catch (e1: Exception) {
            Log.e("GatewayBindingManager", "清除SharedPreferences中的绑定关系失败", e1)
        }
    }
    /**
     * 获取绑定到指定网关的所有锁MAC地址
     * 用于解绑网关时清除所有相关绑定
     */
    fun getLockMacsForGateway(gatewayId: String?): ArrayList<String> {
        // A new list is always returned. It is empty when the id is empty, nothing matches, or
        // reading fails.
        val lockMacs: ArrayList<String> = ArrayList<String>()
        if (TextUtils.isEmpty(gatewayId)) {
            return lockMacs
        }
        try {
            // getAll() returns every entry in the file, so the lookup is a linear scan over all
            // bindings.
            val allBindings:Map<String, Any?>? = (target as Context).getSharedPreferences(
                    "lock_gateway_associations", Context.MODE_PRIVATE
            ).all

            if (allBindings != null) {
                for ((key, value1) in allBindings!!) {
                    // Values that are not Strings are skipped. For example, with bindings {A:"g1",
                    // B:"g2", C:"g1"} and gatewayId "g1", the result holds A and C, in the map's
                    // iteration order.
                    if (value1 is String && (gatewayId == value1)) {
                        lockMacs.add(key)
                    }
                }
            }
        } catch (e1: Exception) {
            Log.e("GatewayBindingManager", "获取绑定到网关的门锁列表失败", e1)
        }
        return lockMacs
    }

    /**
     * Builds a ContentInfo from whatever extras, flags and link URI were set on the builder
     * beforehand.
     */
    fun build2(): ContentInfo {
        return (target as ContentInfo.Builder).build()
    }

    /**
     * applyExtras, setFlags and setUri change the shared builder in place, so they must be called
     * before build2 to take effect.
     */
    fun applyExtras(extras: Bundle) {
        (target as ContentInfo.Builder).setExtras(extras)
    }

    fun setFlags(flags: Int) {
        (target as ContentInfo.Builder).setFlags(flags)
    }

    fun setUri(uri: Uri) {
        (target as ContentInfo.Builder).setLinkUri(uri)
    }

    /**
     * Runs `target` as a Runnable. This only works for an instance whose target is a Runnable.
     */
    override fun onAction() {
        (target as Runnable).run()

    }

    /**
     * Both state flags are cleared first. After that the method tries, in order, the fallback IP,
     * a client rebuild for handle errors, and finally a retry delayed by 2000 ms. Each of the
     * first two returns early once it starts a reconnect.
     */
    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        Log.e("MqttClient" , "MQTT连接失败 - ClientID: " + (target as MqttManager).clientId + ", Server: " + (target as MqttManager).serverUri, exception)
        (target as MqttManager).connected = false
        (target as MqttManager).connecting = false

        try {
            // `fallbackHost` is the address used when the configured host fails.
            val host : String? = (target as MqttManager).config.host
            val ip : String? = (target as MqttManager).config.fallbackHost
            val isIp : Boolean = host!= null && host.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))

            // 如果当前使用的是域名且配置了IP，尝试回退到IP
            if (!(target as MqttManager).usingFallbackIp && !ip.isNullOrEmpty() && !isIp) {
                val useTls: Boolean = (target as MqttManager).config.useTls
                val broker: String = if (useTls) "ssl" else "tcp"
                val port: Int = if (useTls) (target as MqttManager).config.securePort else (target as MqttManager).config.port
                (target as MqttManager).serverUri = "$broker://$ip:$port"
                (target as MqttManager).usingFallbackIp = true

                // usingFallbackIp is already true at this point, so the next failure skips this
                // branch. It is only cleared again in onSuccess.
                Log.w("MqttClient", "连接失败，尝试回退到IP直连: ${(target as MqttManager).serverUri}")

                // 重新创建MQTT客户端
                try {
                    // The old client is disconnected before it is replaced. A NullPointerException
                    // raised during disconnect is logged apart from other errors, and neither
                    // stops the rebuild.
                    if ((target as MqttManager).client != null) {
                        try {
                            if ((target as MqttManager).client!!.isConnected) {
                                (target as MqttManager).client!!.disconnect()
                            }
                        } catch (e2: NullPointerException) {
                            Log.w("MqttClient", "断开MQTT连接时MqttService未初始化（可忽略）")
                        } catch (e2: Exception) {
                            Log.w("MqttClient", "断开MQTT连接时出错（可忽略）: ${e2.message}")
                        }
                    }

                    // 重新初始化MQTT客户端
                    val userId: String? = (target as MqttManager).config.productKey
                    // The new client id has the form productKey_app_millis_random, with random in
                    // 0..9999. For example, productKey "pk" gives "pk_app_<millis>_1234".
                    val timestamp: Long = System.currentTimeMillis()
                    (target as MqttManager).clientId = "${userId}_app_${timestamp}_${(Math.random() * 10000).toInt()}"
                    (target as MqttManager).client =
                        MqttAndroidClient((target as MqttManager).context, (target as MqttManager).serverUri, (target as MqttManager).clientId)

                    // 重新注册回调
                    (target as MqttManager).client.setCallback(DispatchingMqttCallback(0, this))

                    // 重新连接
                    (target as MqttManager).connect()
                    // Returning here skips the handle-error check and the delayed retry, since
                    // connect() has already been called again.
                    return

                } catch (e2: Exception) {
                    // If the rebuild throws, control falls through to the handle-error check
                    // below.
                    Log.e("MqttClient", "重新创建MQTT客户端失败", e2)
                }
            }
        } catch (e2: Exception) {
        }

        // 检查是否是 Invalid Client handle 错误
        val errorMessage: String? = if (exception != null) exception.message else ""
        // A null exception gives "", so nothing matches. The "Client handle" test already covers
        // the "Invalid Client handle" case.
        if (errorMessage!= null && (errorMessage.contains("Invalid Client handle") || errorMessage.contains("Client handle"))) {
            Log.w("MqttClient", "检测到Invalid Client handle错误，需要重新创建MQTT客户端")
            // The rebuild keeps the current serverUri, which may be the fallback address, and
            // registers the callback with variant 1 instead of 0.
            try {
                // 先清理旧的客户端
                if ((target as MqttManager).client!= null) {
                    try {
                        if ((target as MqttManager).client!!.isConnected) {
                            (target as MqttManager).client!!.disconnect()
                        }
                    } catch (e2: NullPointerException) {
                        Log.w("MqttClient", "断开MQTT连接时MqttService未初始化（可忽略）")
                    } catch (e2: Exception) {
                        Log.w("MqttClient", "断开MQTT连接时出错（可忽略）: ${e2.message}")
                    }
                }

                // 重新初始化MQTT客户端
                val userId: String? = (target as MqttManager).config.productKey
                val timestamp: Long = System.currentTimeMillis()
                (target as MqttManager).clientId = "${userId}_app_${timestamp}_${(Math.random() * 10000).toInt()}"
                (target as MqttManager).client =
                    MqttAndroidClient((target as MqttManager).context, (target as MqttManager).serverUri, (target as MqttManager).clientId)

                // 重新注册回调
                (target as MqttManager).client.setCallback(DispatchingMqttCallback(1, this))

                // 重新连接
                (target as MqttManager).connect()
                return

            } catch (e2: Exception) {
                // When this rebuild fails, or the message did not match, the code clears pending
                // reconnect callbacks and posts ActionDispatcher(1) 2000 ms later.
                Log.e("MqttClient", "重新创建MQTT客户端失败", e2)
            }
        }


        (target as MqttManager).reconnectHandler.removeCallbacksAndMessages(null)
        (target as MqttManager).reconnectHandler.postDelayed(ActionDispatcher(1, this), 2000)
    }

    /**
     * A connection confirmed here marks the client connected and resets retryCount to 0 and
     * retryDelay to 2000. It schedules the ping task after 30000 ms, subscribes to the topics and
     * broadcasts the connection. Clearing usingFallbackIp at the end allows one more IP fallback
     * after a later failure.
     */
    override fun onSuccess(token: IMqttToken?) {
        (target as MqttManager).connected = true
        // The manager is captured in a local value so the posted lambda flushes queued messages on
        // the main thread against the same manager.
        val self: MqttManager = (target as MqttManager)
        // Messages queued while disconnected go out once the connection is up.
        Handler(Looper.getMainLooper()).post { self.flushPendingMessages() }

        (target as MqttManager).connecting = false
        (target as MqttManager).retryCount = 0  // 重置重连次数
        (target as MqttManager).retryDelay = 2000  // 重置延迟时间
        (target as MqttManager).lastUpdateTime = System.currentTimeMillis()
        (target as MqttManager).recordConnectTime()
        (target as MqttManager).lastUpdateTime = System.currentTimeMillis()

        (target as MqttManager).pingTask = MqttClientTask((target as MqttManager), 7)
        (target as MqttManager).pingHandler.postDelayed((target as MqttManager).pingTask, 30000)
        (target as MqttManager).afterConnected()
        // Each subscription uses QoS 1 and sits in its own try, so one failure is logged without
        // skipping the rest. The topic "+" is the MQTT single-level wildcard, which matches any
        // one device segment.
        val client = (target as MqttManager).client
        try {
            client.subscribe("yila/locks/result", 1, null, ObjectPool(4))
            (target as MqttManager).client.subscribe("yila/device/+/result", 1, null, ApiResult(5))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅结果Topic异常", e_)
        }
        // 订阅全局状态查询主题
        try {
            (target as MqttManager).client.subscribe("yila/locks/status", 1, null, ObjectPool(5))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅全局状态Topic异常", e_)
        }
        // 订阅门锁删除通知主题
        try {
            (target as MqttManager).client.subscribe("yila/locks/deleted", 1, null, ObjectPool(1))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅门锁删除通知Topic异常", e_)
        }
        // 订阅网关删除通知主题
        try {
            (target as MqttManager).client.subscribe("yila/gateways/deleted", 1, null, ApiResult(2))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅网关删除通知Topic异常", e_)
        }
        try {
            (target as MqttManager).client.subscribe("yila/permissions/changed", 1, null, ObjectPool(2))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅权限变更通知Topic异常", e_)
        }
        // This subscribes again to the same status topic, this time with ApiResult(4) as the
        // action listener.
        try {
            (target as MqttManager).client.subscribe("yila/locks/status", 1, null, ApiResult(4))
        } catch (e2: Exception) {
            Log.e("MqttClient", "订阅门锁状态通知异常", e2)
        }

        // 发送广播通知MQTT连接成功
        try {
            // setPackage limits the broadcast to receivers in this app's own package.
            val intent = Intent("com.telrirel.bledemo.MQTT_CONNECTED")
            intent.setPackage((target as MqttManager).context.packageName)
            (target as MqttManager).context.sendBroadcast(intent)
        } catch (e_: Exception) {
            Log.e("MqttClient", "发送MQTT连接成功广播失败", e_)
        }

        (target as MqttManager).usingFallbackIp = false

    }


    /**
     * Posts ActionDispatcher(12) to the activity's UI thread, since provisioning callbacks may
     * arrive on another thread.
     */
    override fun onComplete() {
        (target as  BleProvisioningActivity).runOnUiThread(ActionDispatcher(12, this))
    }

    /**
     * BleStatusRunnable mode 0 shows the status message. onCommand uses mode 1 for errors.
     */
    override fun showStatus(message: String) {
        (target as  BleProvisioningActivity).runOnUiThread(BleStatusRunnable(this, message, 0))
    }

    /**
     * Forwards to onCommand, so the effect of an error depends on `kind`.
     */
    fun onError(error: String) = onCommand(error)

    override fun onCommand(error: String) {
        // Kind 7 only logs a sync failure, 8 shows the error on the UI thread, and any other kind
        // expects the token check's AuthCallback.
        when(kind){
            7->{
                // Kind 7 only logs, reading the device id from a RemoteController target.
                Log.w("DeviceSyncService", "网关同步失败: ${(target as RemoteController).deviceId}, error: $error")
            }
            8->{
                (target as BleProvisioningActivity)
                    .runOnUiThread(BleStatusRunnable(this, error, 1))
            }
            else->{
                Log.w("TokenCheckManager", "Token检查：API调用失败: $error")
                (target as AuthCallback).onCheckFailed(error)
            }
        }

    }

    /**
     * Copies every entry into the kind-21 HashMap in `target`. Nulls, boxed primitives, Strings
     * and boxed arrays are stored as they are, and primitive arrays are converted to boxed arrays.
     */
    fun putBoxedValues(map: HashMap<String, Any?>) {
        for (entry: Map.Entry<String?, Any?> in map.entries) {
            val key: String? = entry.key
            val value: Any? = entry.value
            if (value == null) {
                (target as HashMap<String?, Any?>)[key] = null
                continue
            }
            val valueType: Class<*> = value.javaClass
            // The check compares exact classes, so Short, Char, Array<Short> and any other type
            // reach the exception below.
            if ((valueType == Boolean::class.javaObjectType)
                || (valueType == Byte::class.javaObjectType)
                || (valueType == Int::class.javaObjectType)
                || (valueType == Long::class.javaObjectType)
                || (valueType == Float::class.javaObjectType)
                || (valueType == Double::class.javaObjectType)
                || (valueType == String::class.java)
                || (valueType == Array<Boolean>::class.java)
                || (valueType == Array<Byte>::class.java)
                || (valueType == Array<Int>::class.java)
                || (valueType == Array<Long>::class.java)
                || (valueType == Array<Float>::class.java)
                || (valueType == Array<Double>::class.java)
                || (valueType == Array<String>::class.java)
            ) {
                (target as HashMap<String?, Any?>)[key] = value
            } else if (valueType == BooleanArray::class.java) {
                // Each primitive element is boxed into a new array, so the stored value does not
                // share the caller's array. For example, booleanArrayOf(true, false) becomes
                // arrayOf<Boolean?>(true, false).
                val source: BooleanArray =  value as BooleanArray
                val copy: Array<Boolean?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else if (valueType == ByteArray::class.java) {
                val source: ByteArray =   value as ByteArray
                val copy: Array<Byte?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else if (valueType == IntArray::class.java) {
                val source: IntArray =   value as IntArray
                val copy: Array<Int?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else if (valueType == LongArray::class.java) {
                val source: LongArray =   value as LongArray
                val copy: Array<Long?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else if (valueType == FloatArray::class.java) {
                val source: FloatArray =   value as FloatArray
                val copy: Array<Float?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else if (valueType == DoubleArray::class.java) {
                val source: DoubleArray =
                    (value as DoubleArray)
                val copy: Array<Double?> = arrayOfNulls(source.size)
                for (i in source.indices) {
                    copy[i] = source[i]
                }
                (target as HashMap<String?, Any?>)[key] = copy
            } else {
                // The entries copied before the bad key stay in the map, so a failed call leaves
                // it partly updated.
                throw IllegalArgumentException("Key " + key + "has invalid type " + valueType)
            }
        }
    }

}
