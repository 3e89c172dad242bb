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
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.C_2
import androidx.fragment.app.o_2
import androidx.fragment.app.z_2
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.sidesheet.SideSheetBehavior
import com.telrirel.bledemo.ui.BleProvisioningActivity

import info.mqtt.android.service.MqttAndroidClient

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Objects
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

import actionbar.ActionBarHost
import callbacks.ActionCallback
import compat.ContentBuilder
import compat.ContentInfoApi
import compat.ContentPayload
import compat.ItemBounds
import handlers.ToolbarMenuListener
import handlers.TopicListener
import listeners.ResultListener
import menu.MenuCallback
import menu.MenuModel
import menuview.MenuClickListener
import menuview.ToolbarItemListener
import migration.SchemaMigration
import recycler.BoundsCallback
import recycler.ItemHolder
import recycler.ListItemAnimator
import recycler.ListLayout
import recycler.ListLayoutParams
import service.ClientCallback
import service.ConnectionNotifier
import service.DeferredTask
import app.dispatch.MqttManager
import service.ScheduledTask
import shared.Helpers
import store.OptionsStore
import store.StoreOptions
import subscriptions.SubscribeListener
import sync.GatewaySyncTask
import text.EditTextHelper
import wrappers.PendingAction
import wrappers.PlatformContent

/**
 * One class serves many roles. `kind` picks the role and `target` holds the object that role casts
 * to, so calling a method whose cast does not match `target` throws ClassCastException.
 */
class DeviceStore constructor(
    @JvmField val kind: Int,
    @JvmField var target: Any?
) :
    IMqttActionListener, ContentBuilder, ActionCallback, ResultListener, DialogActionListener,
    ActivityResultCallback<Any?>, BoundsCallback, ToolbarItemListener, MenuCallback {

    companion object {
        @JvmField
        var instance: DeviceStore? = null
        /**
         * Synchronized so two threads cannot both create the instance. It keeps the application
         * context, never the caller's context.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DeviceStore {
            if (instance == null) {
                instance = DeviceStore(0,context.applicationContext)
            }
            return instance!!
        }
    }

    constructor(context: Context, options: StoreOptions) : this(6, null) {
        context.applicationContext
        target = OptionsStore(options)
    }

    constructor(text: EditText) : this(11, EditTextHelper(text))

    constructor(data: ClipData, flags: Int) : this(4, ContentInfoApi.newBuilder(data, flags))

    /**
     * Kind 3 gets an ordered set, 15 an insertion-ordered map (the shape addMigrations casts to),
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
        // TextUtils.isEmpty treats null and "" alike. A lock maps to one gateway; saving again
        // overwrites it. apply() writes asynchronously, so disk errors are not seen here.
        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(gatewayId)) {
            Log.w("GatewayBindingManager", "保存绑定关系失败：lockMac或gatewayId为空")
            return
        }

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
        if (TextUtils.isEmpty(gatewayId)) {
            Log.w("GatewayBindingManager", "清除网关绑定关系失败：gatewayId为空")
            return
        }
        try {
            // Reverse lookup scans every stored binding. All removals go through one editor and
            // land in a single apply().
            val lockMacs: List<String> = getLockMacsForGateway(gatewayId)
            if (lockMacs.isEmpty()) {
                return
            }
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
        // Returns null when the MAC is empty, the lock is unbound, or the read fails; callers
        // cannot tell these apart.
        if (TextUtils.isEmpty(lockMac)) {
            return null
        }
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
        // Never returns null: an empty id or a read error gives an empty list. Non-string values
        // are skipped, and order follows the preferences map.
        val lockMacs: ArrayList<String> = ArrayList<String>()
        if (TextUtils.isEmpty(gatewayId)) {
            return lockMacs
        }
        try {
            val allBindings:Map<String, Any?>? = (target as Context).getSharedPreferences(
                    "lock_gateway_associations", Context.MODE_PRIVATE
            ).all

            if (allBindings != null) {
                for ((key, value1) in allBindings!!) {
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
     * 按起始版本分组登记迁移，同一起止版本的迁移会被覆盖
     */
    fun addMigrations(vararg migrations: SchemaMigration) {
        // Migrations are grouped by start version, then by end version; the TreeMap keeps end
        // versions ascending. Example: 1->2, 1->3 and 2->3 give {1: {2: .., 3: ..}, 2: {3: ..}}. A
        // second 1->3 replaces the first and logs a warning.
        for (migration in migrations) {
            val startVersion: Int = migration.startVersion
            val byStart = target as LinkedHashMap<Int, TreeMap<Int, SchemaMigration>>
            var targetMap: TreeMap<Int, SchemaMigration>? = byStart[startVersion]
            if (targetMap == null) {
                targetMap = TreeMap()
                byStart[startVersion] = targetMap
            }
            val endVersion: Int = migration.endVersion
            if (targetMap.containsKey(endVersion)) {
                Log.w("ROOM", "Overriding migration " + targetMap[endVersion] + " with " + migration)
            }
            targetMap[endVersion] = migration
        }
    }

    override fun build2(): ContentPayload {
        return ContentPayload(PlatformContent((target as ContentInfo.Builder).build()))
    }

    override fun applyExtras(extras: Bundle) {
        ContentInfoApi.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi.setFlags(target as ContentInfo.Builder , flags)
    }

    override fun setUri(uri: Uri) {
        ContentInfoApi.setLinkUri(target as ContentInfo.Builder , uri)
    }

    override fun forwardCallback(menu: MenuModel) {
        val callback: MenuCallback? = (target as ActionMenuView).v
        if (callback != null) {
            callback.forwardCallback(menu)
        }
    }

    override fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean {
        val l1: MenuClickListener? = (target as ActionMenuView).A
        if (l1 != null) {
            val toolbar: Toolbar = (l1 as ToolbarMenuListener).owner as Toolbar
            // Any entry in this list ends the call with the exception from Helpers.unexpected;
            // only an empty list reaches the item listener.
            val iterator = (toolbar.G_2.e as CopyOnWriteArrayList<*>).iterator()
            if (iterator.hasNext()) {
                throw Helpers.unexpected(iterator)
            }
            val onMenuItemClickListener1: ToolbarItemListener? = toolbar.I
            if (onMenuItemClickListener1 != null) {
                // The toolbar listener is expected to be a DeviceStore wrapping an ActionBarHost.
                // Feature id 0 is the options panel.
                return (((onMenuItemClickListener1) as DeviceStore).target as ActionBarHost)
                    .windowCallback.wrapped.onMenuItemSelected(0, menuItem)
            }
        }
        return false
    }

    override fun onAction() {
        (target as PendingAction).run()

    }

    override fun onActivityResult(result: Any?) {
        val activityResult: ActivityResult = result as ActivityResult
        val fragment : C_2 = (target as C_2)
        // Results pair with pending requests oldest first. An entry is consumed even when its
        // fragment lookup then fails.
        val f: z_2? = fragment.w.pollFirst() as z_2?
        if (f == null) {
            Log.w("FragmentManager", "No IntentSenders were started for $this")
            return
        }
        val who: String = (f). a
        val fragment1: o_2? = fragment.c.q(who)
        if (fragment1 == null) {
            Helpers.logConcat("Intent Sender result delivered for unknown Fragment ", who, "FragmentManager")
            return
        }
        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            fragment1.toString()
            Objects.toString(activityResult.data)
        }
    }

    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        Log.e("MqttClient" , "MQTT连接失败 - ClientID: " + (target as MqttManager).clientId + ", Server: " + (target as MqttManager).serverUri, exception)
        (target as MqttManager).connected = false
        (target as MqttManager).connecting = false

        try {
            val host : String? = (target as MqttManager).config.host
            val ip : String? = (target as MqttManager).config.ipAddress
            val isIp : Boolean = host!= null && host.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))

            // 如果当前使用的是域名且配置了IP，尝试回退到IP
            if (!(target as MqttManager).ipFallback && !ip.isNullOrEmpty() && !isIp) {
                val useTls: Boolean = (target as MqttManager).config.useTls
                val broker: String = if (useTls) "ssl" else "tcp"
                val port: Int = if (useTls) (target as MqttManager).config.tlsPort else (target as MqttManager).config.port
                (target as MqttManager).serverUri = "$broker://$ip:$port"
                (target as MqttManager).ipFallback = true

                Log.w("MqttClient", "连接失败，尝试回退到IP直连: ${(target as MqttManager).serverUri}")

                // 重新创建MQTT客户端
                try {
                    // Errors from disconnecting the old client are only logged, so the new client
                    // is created anyway.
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
                    val userId: String? = (target as MqttManager).config.userId
                    val timestamp: Long = System.currentTimeMillis()
                    (target as MqttManager).clientId = "${userId}_app_${timestamp}_${(Math.random() * 10000).toInt()}"
                    (target as MqttManager).client =
                        MqttAndroidClient((target as MqttManager).context, (target as MqttManager).serverUri, (target as MqttManager).clientId)

                    // 重新注册回调
                    (target as MqttManager).client.setCallback(ClientCallback(0, this))

                    // 重新连接
                    (target as MqttManager).connect()
                    // On success the invalid-handle check and the delayed retry are skipped. If
                    // recreating the client throws, control falls through to them.
                    return

                } catch (e2: Exception) {
                    Log.e("MqttClient", "重新创建MQTT客户端失败", e2)
                }
            }
        } catch (e2: Exception) {
        }

        // 检查是否是 Invalid Client handle 错误
        val errorMessage: String? = if (exception != null) exception.message else ""
        if (errorMessage!= null && (errorMessage.contains("Invalid Client handle") || errorMessage.contains("Client handle"))) {
            Log.w("MqttClient", "检测到Invalid Client handle错误，需要重新创建MQTT客户端")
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
                val userId: String? = (target as MqttManager).config.userId
                val timestamp: Long = System.currentTimeMillis()
                (target as MqttManager).clientId = "${userId}_app_${timestamp}_${(Math.random() * 10000).toInt()}"
                (target as MqttManager).client =
                    MqttAndroidClient((target as MqttManager).context, (target as MqttManager).serverUri, (target as MqttManager).clientId)

                // 重新注册回调
                (target as MqttManager).client.setCallback(ClientCallback(1, this))

                // 重新连接
                (target as MqttManager).connect()
                return

            } catch (e2: Exception) {
                Log.e("MqttClient", "重新创建MQTT客户端失败", e2)
            }
        }


        (target as MqttManager).reconnectHandler.removeCallbacksAndMessages(null)
        (target as MqttManager).reconnectHandler.postDelayed(DeferredTask(1, this), 2000)
    }

    override fun onSuccess(token: IMqttToken?) {
        (target as MqttManager).connected = true
        val self: MqttManager = (target as MqttManager)
        Handler(Looper.getMainLooper()).post(ConnectionNotifier(self, true, 0))

        (target as MqttManager).connecting = false
        (target as MqttManager).reconnectAttempts = 0  // 重置重连次数
        (target as MqttManager).reconnectDelay = 2000  // 重置延迟时间
        (target as MqttManager).lastActiveTime = System.currentTimeMillis()
        (target as MqttManager).recordConnectTime()
        (target as MqttManager).lastActiveTime = System.currentTimeMillis()

        (target as MqttManager).pingTask = ScheduledTask(0, (target as MqttManager))
        (target as MqttManager).pingHandler.postDelayed((target as MqttManager).pingTask, 30000)
        (target as MqttManager).afterConnected()
        val client = (target as MqttManager).client
        // Each subscription has its own try, so one failure does not skip the rest. QoS 1 delivers
        // at least once, so handlers can see duplicates.
        try {
            client.subscribe("yila/locks/result", 1, null, SubscribeListener(4))
            (target as MqttManager).client.subscribe("yila/device/+/result", 1, null, TopicListener(5))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅结果Topic异常", e_)
        }
        // 订阅全局状态查询主题
        try {
            (target as MqttManager).client.subscribe("yila/locks/status", 1, null, SubscribeListener(5))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅全局状态Topic异常", e_)
        }
        // 订阅门锁删除通知主题
        try {
            (target as MqttManager).client.subscribe("yila/locks/deleted", 1, null, SubscribeListener(1))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅门锁删除通知Topic异常", e_)
        }
        // 订阅网关删除通知主题
        try {
            (target as MqttManager).client.subscribe("yila/gateways/deleted", 1, null, TopicListener(2))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅网关删除通知Topic异常", e_)
        }
        try {
            (target as MqttManager).client.subscribe("yila/permissions/changed", 1, null, SubscribeListener(2))
        } catch (e_: Exception) {
            Log.e("MqttClient", "订阅权限变更通知Topic异常", e_)
        }
        try {
            (target as MqttManager).client.subscribe("yila/locks/status", 1, null, TopicListener(4))
        } catch (e2: Exception) {
            Log.e("MqttClient", "订阅门锁状态通知异常", e2)
        }

        // 发送广播通知MQTT连接成功
        try {
            // setPackage limits delivery to receivers in this app.
            val intent = Intent("com.telrirel.bledemo.MQTT_CONNECTED")
            intent.setPackage((target as MqttManager).context.packageName)
            (target as MqttManager).context.sendBroadcast(intent)
        } catch (e_: Exception) {
            Log.e("MqttClient", "发送MQTT连接成功广播失败", e_)
        }

        (target as MqttManager).ipFallback = false

    }


    override fun onComplete() {
        (target as  BleProvisioningActivity).runOnUiThread(DeferredTask(12, this))
    }

    override fun showStatus(message: String) {
        (target as  BleProvisioningActivity).runOnUiThread(UiMessageTask(this, message, 0))
    }

    override fun onCommand(error: String) {
        // Kind 7 only logs a sync failure, 8 shows the error on the UI thread, and any other kind
        // expects a ScheduledTask.
        when(kind){
            7->{
                Log.w("DeviceSyncService", "网关同步失败: ${(target as  GatewaySyncTask).gatewayId}, error: $error")
            }
            8->{
                (target as BleProvisioningActivity)
                    .runOnUiThread(UiMessageTask(this, error, 1))
            }
            else->{
                Helpers.logConcat("Token检查：API调用失败: ", error, "TokenCheckManager")
                (target as ScheduledTask).onCheckFailed()
            }
        }

    }

    override fun getChildCount(): Int {
        return (target as ListLayout).startPadding()
    }

    override fun getChildAt(i: Int): View? {
        return (target as ListLayout).childAt(i)
    }

    /**
     * Includes the bottom margin: bottom 100 with margin 8 gives 108.
     */
    override fun getDecoratedBottom(child: View): Int {
        val layoutParams: ListLayoutParams =
            (child.getLayoutParams() as ListLayoutParams)
        return ListLayout.bottomOf(child) + layoutParams.bottomMargin
    }

    /**
     * Example: height 800 with end padding 16 leaves 784.
     */
    override fun getRemainingSpace(): Int {
        return (target as ListLayout).layoutHeight - (target as ListLayout).endPadding()
    }

    /**
     * Subtracts the top margin: top 50 with margin 8 gives 42.
     */
    override fun getDecoratedTop(child: View): Int {
        val layoutParams: ListLayoutParams =
            (child.getLayoutParams() as ListLayoutParams)
        return ListLayout.topOf(child) - layoutParams.topMargin
    }

    fun getAvailableWidth(): Int {
        // Clamped at 0: 300 - 200 - 150 = -50 returns 0.
        return Math.max(
            0,
            (target as SideSheetBehavior<*>).m - (target as SideSheetBehavior<*>).l - (target as SideSheetBehavior<*>).n
        )
    }

    /**
     * Exact class match only, so Short, Char or a List throw. Entries already stored stay in
     * `target`, and HashMap order decides which ones those are. Null values are stored as null.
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
                // Primitive arrays are copied into boxed arrays: booleanArrayOf(true, false)
                // becomes Array<Boolean?> [true, false].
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
                throw IllegalArgumentException("Key " + key + "has invalid type " + valueType)
            }
        }
    }



    fun animateMove(
        holder: ItemHolder,
        preInfo: ItemBounds,
        info: ItemBounds?
    ) {
        val oldHolder = holder
        val preLayoutInfo = preInfo
        var postLayoutInfo = info

        (target as RecyclerView).c.l(oldHolder)
        (target as RecyclerView).f(oldHolder)
        // Kept out of the recycle pool until the animation ends.
        oldHolder.setIsRecyclable(false)
        val animator = (target as RecyclerView).M_3 as ListItemAnimator

        val fromX: Int
        val fromY: Int
        val toX: Int
        val toY: Int
        fromX = preLayoutInfo.left
        fromY = preLayoutInfo.top
        // Without post-layout bounds the view's current position is the destination.
        toX = if (postLayoutInfo == null)
            oldHolder.itemView.left
        else
            postLayoutInfo!!.left

        toY = if (postLayoutInfo == null)
            oldHolder.itemView.top
        else
            postLayoutInfo!!.top

        var animResult: Boolean = false
        // The view is laid out at its destination before animating. A removed holder, or one with
        // no movement, has its animation ended and is queued for removal; that path still counts
        // as started.
        if (!oldHolder.isRemoved() && (fromX != toX || fromY != toY)) {
            oldHolder.itemView.layout(toX, toY, oldHolder.itemView.width + toX, oldHolder.itemView.height + toY)
            animResult = animator.animateMove(oldHolder, fromX, fromY, toX, toY)
        } else {
            animator.endAnimation(oldHolder)
            animator.pendingRemovals.add(oldHolder)
            animResult = true
        }
        if (animResult) {
            (target as RecyclerView).V()
        }
    }
    fun animateAdd(
        holder: ItemHolder,
        preInfo : ItemBounds? ,
        info : ItemBounds?,
    ) {

        holder.setIsRecyclable(false)

        val animator = (target as RecyclerView).M_3 as ListItemAnimator

        val animationRunning: Boolean
        // `info` must be non-null whenever `preInfo` is, or `info!!` throws.
        animationRunning = if (preInfo != null && (preInfo.left != info!!.left || preInfo.top != info.top)
        ) {
            // Handle add with a motion animation
            animator.animateMove(
                holder,
                preInfo.left, preInfo.top, info.left, info.top
            )
        } else {
            val newLocation =  holder
            animator.endAnimation(newLocation)
            // Starts fully transparent; the queued addition animates it in.
            newLocation.itemView.alpha = 0f
            animator.pendingAdditions.add(newLocation)
            true
        }

        if (animationRunning) {
            (target as RecyclerView).V()
        }

    }
}
