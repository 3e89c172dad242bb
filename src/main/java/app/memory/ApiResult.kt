/*
 * Bundles several callback interfaces into one object whose integer memory code, fixed at
 * construction, picks how each incoming MQTT action result, command failure or server reply is
 * handled. Most codes only log. Code 0x0b pushes gateway online states into
 * RemoteControllerManager, and code 0x07 hands a result or an error to a thread waiting on a
 * CountDownLatch. The companion holds a lazily created shared instance, a binary search over a
 * newline-separated sorted label table, and loading of a JSON SMS configuration from assets.
 */
package app.memory

import android.Manifest
import android.os.Build
import android.util.Log
import app.api.ResultCallback
import app.api.RequestCallback
import app.util.LogUtil
import app.lock.callback.OperationListener
import app.permission.share.RemoteControllerManager
import app.permission.share.SyncCallback
import com.telrirel.bledemo.YiLaApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * memory is matched against hex codes in onFailure, onCommand, onSuccess2 and createQueue; a code
 * not listed in a given method falls to that method's else branch.
 */
class ApiResult(@JvmField val memory: Int) : IMqttActionListener, OperationListener, ResultCallback, SyncCallback, RequestCallback {
    // 0x07：同步等待结果（远程权限快照），结果或错误放入引用后放行等待的线程
    private var resultRef: AtomicReference<JSONArray?>? = null
    private var latch: CountDownLatch? = null
    private var errorRef: AtomicReference<String?>? = null

    /**
     * Required for code 0x07, because only this constructor sets the three references. The waiting
     * thread should await latch, then read errorRef (set on failure) or resultRef (set on
     * success). Each callback counts down once, so a latch created with count 1 is released by the
     * first reply.
     */
    constructor(resultRef: AtomicReference<JSONArray?>, latch: CountDownLatch, errorRef: AtomicReference<String?>, memory: Int, silent: Boolean) : this(memory) {
        this.resultRef = resultRef
        this.latch = latch
        this.errorRef = errorRef
    }

    /**
     * Gives memory 0x00, so every callback on this instance takes its else branch.
     */
    constructor() : this(0x00) {
        // 该映射只在构造时建立，不会被保存
        val permissionRequirements = HashMap<String, ArrayList<String>>()

        // 蓝牙扫描和附近设备权限
        val bluetoothScanRequirements = ArrayList<String>()
        bluetoothScanRequirements.add("bluetooth_scan")
        bluetoothScanRequirements.add("device_discovery")
        // Both location permissions map to the same list object, and the two storage permissions
        // below share one list in the same way.
        permissionRequirements[Manifest.permission.ACCESS_FINE_LOCATION] = bluetoothScanRequirements
        permissionRequirements[Manifest.permission.ACCESS_COARSE_LOCATION] = bluetoothScanRequirements
        // Bluetooth scan and connect permissions exist only from API 31 (S), so their entries are
        // added only there; POST_NOTIFICATIONS below likewise needs API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothConnectRequirements = ArrayList<String>()
            bluetoothConnectRequirements.add("bluetooth_connect")
            bluetoothConnectRequirements.add("bluetooth_scan")
            permissionRequirements[Manifest.permission.BLUETOOTH_SCAN] = bluetoothConnectRequirements
            permissionRequirements[Manifest.permission.BLUETOOTH_CONNECT] = bluetoothConnectRequirements
        }

        // 相机权限
        val cameraRequirements = ArrayList<String>()
        cameraRequirements.add("camera_capture")
        cameraRequirements.add("qr_scan")
        permissionRequirements[Manifest.permission.CAMERA] = cameraRequirements

        // 存储权限
        val storageRequirements = ArrayList<String>()
        storageRequirements.add("file_access")
        storageRequirements.add("image_upload")
        permissionRequirements[Manifest.permission.READ_EXTERNAL_STORAGE] = storageRequirements
        permissionRequirements[Manifest.permission.WRITE_EXTERNAL_STORAGE] = storageRequirements

        // 通知权限 (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationRequirements = ArrayList<String>()
            notificationRequirements.add("remote_unlock_notification")
            permissionRequirements[Manifest.permission.POST_NOTIFICATIONS] = notificationRequirements
        }
    }

    companion object {
        // 单例实例
        @JvmField
        var instance: ApiResult? = null

        /**
         * 获取单例实例
         *
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): ApiResult {
            // Synchronized, so concurrent first calls create a single instance; it is built with
            // the no-argument constructor and so has memory 0x00.
            if (instance == null) {
                instance = ApiResult()
            }
            return instance!!
        }

        // 在以换行分隔的有序规则表中二分查找与给定标签匹配的规则
        @JvmStatic
        fun findMatchingRule(labels: ByteArray, rules: Array<ByteArray>, occupiability: Int): String? {
            // labels holds newline-terminated entries sorted bytewise, and lo and hi are byte
            // offsets, not entry indexes. The key is rules[occupiability], rules[occupiability+1]
            // and so on, joined with '.'. Example: labels "com\nnet\norg\n", rules ["org"],
            // occupiability 0: mid 6 lies in "net", 'o' > 'n' moves lo to 8, then mid 10 lies in
            // "org", which matches and is returned.
            var lo = 0
            var hi: Int = labels.size
            while (lo < hi) {
                val mid: Int = (lo + hi) / 2
                var belowColon: Int = mid
                // Stops at -1 when mid lies in the first entry, so that entry starts at 0.
                while (belowColon > -1 && labels[belowColon] != '\n'.code.toByte()) {
                    belowColon-- // Scan backwards to the previous '\n'.
                }
                val betweenColon: Int = belowColon + 1
                var aboveColon: Int = 1
                // Starts at 1, so every entry counts as at least one byte long; the table must end
                // with a newline or this scan runs past the array.
                while (labels[betweenColon + aboveColon] != '\n'.code.toByte()) {
                    aboveColon++ // Scan forwards to the next '\n'.
                }
                // Reduces to aboveColon, the entry length without its newline.
                val occupiableLabelLength: Int = betweenColon + aboveColon - betweenColon

                var compare = 0
                var isExact = false
                var accumulate = 0
                var rulesLabelIndex: Int = occupiability
                var rulesElementIndex = 0
                // Walks the entry and the joined key byte by byte. When a rule element is used up
                // and another follows, rulesElementIndex becomes -1 and isExact makes the next
                // step compare a '.', so the following increment lands on index 0 of the next
                // element. The walk stops at the first differing byte, at the end of the entry, or
                // when the last element is used up.
                while (true) {
                    if (isExact) {
                        isExact = false
                        compare =  ('.'.code and 0xff) - (labels[betweenColon + accumulate].toInt() and 0xff)
                    } else {
                        compare =  ((rules[rulesLabelIndex][rulesElementIndex].toInt() and 0xff) - (labels[betweenColon + accumulate].toInt() and 0xff))
                    }
                    if (compare!=0) {
                        break
                    }
                    accumulate++
                    rulesElementIndex++
                    if (accumulate == occupiableLabelLength) {
                        break
                    }
                    if (rules[rulesLabelIndex].size == rulesElementIndex) {
                        if (rulesLabelIndex == rules.size - 1) {
                            break
                        }
                        rulesElementIndex = -1
                        isExact = true
                        rulesLabelIndex++
                    }
                }
                // Negative means the key sorts before this entry, so only bytes before its line
                // stay in range; positive keeps only bytes after its newline.
                if (compare < 0) {
                    hi = belowColon
                } else if (compare > 0) {
                    lo = betweenColon + aboveColon + 1
                } else {
                    // A zero compare means one side is a prefix of the other, so the bytes left on
                    // each side decide the direction. The entry equals the key only when both
                    // counts are zero; for example, key "net.a" against entry "net" leaves 1
                    // against 0 and searches to the right.
                    var branchIncrement: Int = occupiableLabelLength - accumulate
                    var allRuleLength = rules[rulesLabelIndex].size - rulesElementIndex
                    var groupIndex: Int = rulesLabelIndex + 1
                    while (groupIndex < rules.size) {
                        allRuleLength += rules[groupIndex].size
                        groupIndex++
                    }
                    // In this if-expression the first two branches continue the search, so return
                    // is reached only through the last branch.
                    return if (allRuleLength < branchIncrement) {
                        hi = belowColon
                        continue
                    } else if (allRuleLength > branchIncrement) {
                        lo = betweenColon + aboveColon + 1
                        continue
                    } else {
                        // Returns the matched entry text decoded as UTF-8. The null below means
                        // the range emptied without a match, for instance when hi drops to -1
                        // inside the first entry.
                        String(labels, betweenColon, occupiableLabelLength, StandardCharsets.UTF_8)
                    }
                }
            }
            return null
        }

        /**
         * 加载阿里云短信配置
         *
         */
        @JvmStatic
        fun loadAliyunSmsConfig(applicationContext: YiLaApplication?): ApiResult {
            // The returned object has memory 0x01 whether or not the file loads and parses.
            var result: ApiResult = ApiResult(0x01)
            try {
                // 从assets加载配置文件
                val inputStream: InputStream = applicationContext!!.getAssets().open("aliyun_sms_config.json")
                val reader = BufferedReader(InputStreamReader(inputStream))

                val configBuilder = StringBuilder()
                var line: String?
                while ((reader.readLine().also { line = it }) != null) {
                    // readLine drops line terminators, so the lines are joined with nothing
                    // between them before parsing.
                    configBuilder.append(line)
                }
                reader.close()
                inputStream.close()

                // JSONObject throws JSONException on malformed text, and each getString below
                // throws it for a missing key; both cases land in the catch that logs the failure.
                val json_store = JSONObject(configBuilder.toString())


                // 提取配置参数
                json_store.getString("accessKeyId")
                json_store.getString("accessKeySecret")
                json_store.getString("regionId")
                json_store.getString("signName")
                json_store.getString("templateCode")
            } catch (e: IOException) {
                Log.e("AliyunSmsConfig", "Failed to load SMS config", e)
                Log.w("AliyunSmsConfig", "Using default SMS config")
            } catch (e: JSONException) {
                Log.e("AliyunSmsConfig", "Failed to load SMS config", e)
                Log.w("AliyunSmsConfig", "Using default SMS config")
            }

            return result
        }

        /**
         * 应用启动时加载阿里云短信配置（YiLaApplication 调用）
         */
        @JvmStatic
        fun init(application: YiLaApplication?): ApiResult {
            return loadAliyunSmsConfig(application)
        }

        @JvmStatic
        fun reportError(message: String?) {
            // Logs under the tag UserManager with a fixed prefix for device sync failures.
            LogUtil.logError("设备同步失败: ", message, "UserManager")
        }
    }

    override fun onCancel() {}

    private fun onStatusText(mId: String?) {}

    override fun onStatus(_status: Int) {}

    fun isEmptyText(sig: CharSequence?): Boolean {
        return false
    }


    private fun onSubscribeToken(asyncActionToken: IMqttToken) {}
    private fun onUnsubscribeToken(asyncActionToken: IMqttToken) {}
    private fun onPublishToken(asyncActionToken: IMqttToken) {}

    /**
     * On an MQTT subscription failure, codes 0x02 and 0x04 log their own messages; every other
     * code, including 0x00 of the shared instance, logs the device-result topic message.
     */
    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) {
        when (memory) {
            0x02 -> Log.e("MqttClient", "订阅网关删除通知Topic失败", exception)
            0x04 -> Log.e("MqttClient", "订阅门锁状态通知失败", exception)
            else -> Log.e("MqttClient", "订阅设备结果Topic失败", exception)
        }
    }

    override fun onSuccess(asyncActionToken: IMqttToken?) {
        when (memory) {
            0x02 -> {}
            0x04 -> {}
            else -> {}
        }
    }

    /**
     * Each code logs under its own tag, 0x0d does nothing, and 0x07 stores the message and
     * releases the waiter. Code 0x07 needs an instance from the four-argument constructor;
     * otherwise the !! below throws.
     */
    override fun onCommand(exception: String?) {
        when (memory) {
            0x03 -> Log.e("MqttClient", "【删除本地门锁失败】$exception")
            0x0b -> LogUtil.logError("【网关状态同步】从服务器获取网关状态失败: ", exception, "GatewayStatusSync")
            0x0c -> LogUtil.logError("保存门锁配置到服务器失败: ", exception, "RemoteProvisioning")
            0x0d -> {}
            0x07 -> {
                // The error is set before countDown, so the released thread sees it.
                errorRef!!.set(exception)
                latch!!.countDown()
            }
            else -> LogUtil.logError("开锁日志记录失败: ", exception, "HybridUnlockManager")
        }
    }

    /**
     * 失败回调的另一种调用形式（DeviceApi.saveLockConfig 使用），与 onCommand 相同
     */
    fun onFailure(message: String?) {
        // Uses the same dispatch on memory as onCommand, so a 0x07 instance releases its latch
        // through either method name.
        onCommand(message)
    }

    override fun onSuccess2(code: Any?) {
        when (memory) {
            0x0b -> try {
                // 服务器返回的是状态数组
                if (code is JSONArray) {
                    val statusArray = code
                    // Each element must be a JSON object; getJSONObject throws otherwise, and the
                    // outer catch logs it and skips the remaining elements.
                    for (i in 0 until statusArray.length()) {
                        val statusObj = statusArray.getJSONObject(i)
                        val deviceId = statusObj.optString("device_id")
                        // A missing online_status defaults to 0, and only the value 1 counts as
                        // online, so 2 is also reported as offline.
                        val onlineStatus = statusObj.optInt("online_status", 0)

                        // 更新本地网关状态
                        val isOnline = onlineStatus == 1
                        // optString yields an empty string for a missing device_id, so such
                        // entries are skipped.
                        if (deviceId != null && !deviceId.isEmpty()) {
                            RemoteControllerManager.getInstance()
                                .updateOnlineStatus(deviceId, isOnline)
                        }
                    }
                } else {
                    Log.w("GatewayStatusSync", "【网关状态同步】服务器返回的数据格式不正确")
                }
            } catch (e: Exception) {
                Log.e("GatewayStatusSync", "【网关状态同步】处理服务器返回数据失败", e)
            }

            0x07 -> {
                // A reply that is not a JSONArray is stored as null; the result is set before
                // countDown so the released thread reads it.
                resultRef!!.set(code as? JSONArray)
                latch!!.countDown()
            }

            else -> {}
        }
    }

    fun onProfileInstallResult(resultCode: Int, extra: Serializable?) {
        var resultMessage = ""
        // Code 9 and any unlisted code leave resultMessage empty.
        when (resultCode) {
            1 -> resultMessage = "RESULT_INSTALL_SUCCESS"
            2 -> resultMessage = "RESULT_ALREADY_INSTALLED"
            3 -> resultMessage = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> resultMessage = "RESULT_NOT_WRITABLE"
            5 -> resultMessage = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> resultMessage = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> resultMessage = "RESULT_IO_EXCEPTION"
            8 -> resultMessage = "RESULT_PARSE_EXCEPTION"
            10 -> resultMessage = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> resultMessage = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }

        // Only codes 6, 7 and 8 are logged, as errors; for them extra must be a Throwable or null,
        // since the cast throws ClassCastException on anything else.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e(
                "ProfileInstaller",
                resultMessage,
                extra as Throwable?
            )
        }
    }

    private fun onResultObject(ride: Any?) {
    }

    fun createQueue(): Any {
        // Code 0x1c gives a TreeSet, which keeps elements sorted, drops duplicates and needs
        // mutually comparable elements. Any other code gives an ArrayDeque, which keeps insertion
        // order and allows duplicates but rejects null. The return type is Any, so callers must
        // cast.
        return when (memory) {
            0x1c -> {
                TreeSet<Any?>()
            }

            else -> {
                ArrayDeque<Any?>()
            }
        }
    }
}
