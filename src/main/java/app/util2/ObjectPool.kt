/*
 * Serves as one callback object for MQTT action results, MQTT trace output and SyncCallback, with
 * the integer kind choosing how onFailure, onCommand and createContainer behave. Success,
 * debug-trace and status callbacks do nothing. The companion adds static helpers for a
 * straight-line Path and a VM check.
 */
package app.util2

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.util.Log
import app.util.LogUtil
import app.permission.share.SyncCallback
import info.mqtt.android.service.MqttTraceHandler
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * Shared callback implementation; [kind] selects which behaviour the callbacks use.
 */
open class ObjectPool(
    @JvmField val kind: Int,
) : IMqttActionListener, MqttTraceHandler, SyncCallback {

    override fun onSuccess(token: IMqttToken?) {
    }

    override fun onFailure(token: IMqttToken?, e: Throwable?) {
        // Kinds 1, 2 and 4 get their own message. Any other kind, 10 and 28 included, falls to
        // else, so every failure is logged under "MqttClient" with the throwable.
        when (kind) {
            1 -> {
                Log.e("MqttClient", "订阅门锁删除通知Topic失败", e)
            }

            2 -> {
                Log.e("MqttClient", "订阅权限变更通知Topic失败", e)
            }

            4 -> {
                Log.e("MqttClient", "订阅结果Topic失败", e)
            }

            else -> {
                Log.e("MqttClient", "订阅全局状态Topic失败", e)
            }
        }
    }

    override fun traceException(message: String?, exception: Exception?) {
        Log.e("MQTT_TRACE", message, exception)
    }

    override fun traceError(message: String?) {
        // A null message becomes an empty string, so a line is still logged.
        Log.e("MQTT_TRACE", message ?: "")
    }

    private fun onTokenSent(token: IMqttToken) {
    }

    override fun traceDebug(message: String?) {
    }

    private fun onTokenCompleted(token: IMqttToken) {
    }

    private fun onTokenFailed(token: IMqttToken) {
    }

    override fun onCommand(command: String?) {
        // Only kind 10 logs the command text. Every other kind ignores it.
        when (kind) {
            10 -> LogUtil.log("【网关状态同步】从服务器获取网关状态失败: ", command, "GatewayStatusSync")
        }
    }

    override fun onStatus(i: Int) {
    }

    private fun handleStatus(status: String) {
    }

    private fun handleToken(token: IMqttToken) {
    }

    fun createContainer(): Any {
        // Kind 28 gives a mutable set, which drops duplicates. Any other kind gives a mutable
        // list. The result is typed Any, so callers must cast it.
        return when (kind) {
            28 -> mutableSetOf<Any?>()
            else -> mutableListOf<Any?>()
        }
    }

    companion object {
        @JvmField
        var sharedInstance: ObjectPool? = null

        @JvmStatic
        fun buildLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            // For (0,0) to (10,5), the path holds one straight segment between those points.
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun isDalvik(): Boolean {
            // A missing java.vm.name property compares unequal, giving false.
            return "Dalvik" == System.getProperty("java.vm.name")
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        // An uninstalled package raises NameNotFoundException, which propagates to the caller.
        val signature = packageManager
            .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        return signature
    }
}
