/*
 * Routes swipe-to-refresh, activity results and LiveData changes for several screens through one
 * callback object, picking the branch in each callback from tag and casting target to the type
 * that branch needs. Refresh branches use a five-second debounce before reloading their lists.
 * Result branches either forward returned data to a permission consumer or resume an APK install.
 * The observer branch either posts batch-unlock progress or splits a device-state map into
 * per-field maps and publishes them to a view model.
 */
package app.bridge

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import app.batch.BatchProgress
import app.device2.DeviceRepositoryViewModel
import app.dispatch.ActionDispatcher
import app.lock.DeviceRefreshTask
import app.lock.PermissionStatusConsumer
import app.lock.UnlockAllManager
import app.lock.UnlockProgressTask
import app.lock.callback.UiRefresher
import app.lock.sync.ResponseHandler
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.model.DeviceState
import com.telrirel.bledemo.ui.AppUpdateActivity
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity
import com.telrirel.bledemo.ui.UnlockLogActivity
import session.SessionManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * target must be the exact type the chosen tag's branch casts to; a mismatch throws
 * ClassCastException at the first cast.
 */
class ActivityResultHandler(val tag: Int, @JvmField val target: Any) : ActivityResultCallback<ActivityResult>, SwipeRefreshLayout.OnRefreshListener, Observer<Any?> {
    override fun onRefresh() {
        when(tag) {
            9 -> {
                val activity = target as UnlockLogActivity
                activity.refresh()
            }
            4 -> {
                val activity = target as LockGatewayAssociationActivity
                // 刷新防抖（5秒内不可重复刷新）
                val currentTime: Long = System.currentTimeMillis()
                // Example: lastRefreshTime 10000 and now 13000 give 3000 ms, under the 5000 ms
                // window, so the spinner is stopped and a toast shown instead of reloading.
                if (currentTime - activity.lastRefreshTime < 5000) {
                    // 5秒内不允许重复刷新
                    activity.refreshLayout?.let {
                        if (it.isRefreshing) {
                            it.isRefreshing = false
                        }
                    }
                    Toast.makeText(activity, "刷新过于频繁，请稍后再试", Toast.LENGTH_SHORT).show()
                } else {
                    // The time is stamped before any work, so a reload that fails still blocks
                    // another refresh for five seconds.
                    activity.lastRefreshTime = currentTime

                    // 清空权限缓存
                    activity.ownerPermissions.clear()

                    // 清空上次刷新时间（允许立即刷新）
                    var accountKey: String? = null
                    // The key falls back from the session user id to ANDROID_ID, and to "guest"
                    // only when reading ANDROID_ID threw or returned null.
                    accountKey = SessionManager.getInstance().userId
                    if (TextUtils.isEmpty(accountKey)) {
                        try {
                            accountKey = Settings.Secure.getString(
                                activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID
                            )
                        } catch (e: Exception) {
                            accountKey = null
                        }
                        if (accountKey == null) accountKey = "guest"
                    }
                    // Only a real account key resets its stored "last_refresh_<key>" to 0 in the
                    // "gateway_refresh" preferences; a failed write is logged and the reload still
                    // runs.
                    if (!TextUtils.isEmpty(accountKey) && !("guest" == accountKey)) {
                        try {
                            val prefs = activity.getSharedPreferences("gateway_refresh", Context.MODE_PRIVATE)
                            prefs.edit().putLong("last_refresh_$accountKey", 0).apply()
                        } catch (e: Exception) {
                            Log.w("LockGatewayAssoc", "清空刷新时间失败", e)
                        }
                    }

                    // 刷新列表
                    activity.loadGatewayList()
                    Toast.makeText(activity, "正在刷新...", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // Every tag other than 9 and 4 lands here, so those callers must pass a
                // MainActivity.
                val activity = target as MainActivity
                val locationRequestManager =
                    activity.locationRequestManager
                if (locationRequestManager == null) {
                    Log.e(
                        "MainActivity",
                        "RefreshHandler未初始化，无法处理下拉刷新"
                    )
                    return
                }

                // 获取刷新回调
                val refreshCallback = locationRequestManager.cachedReport as UiRefresher?
                if (refreshCallback == null) {
                    Log.e("RefreshHandler", "RefreshCallback未设置，无法处理下拉刷新")
                    return
                }

                val currentTime: Long = System.currentTimeMillis()
                // pending is cleared before the debounce check, so it is reset even when this
                // refresh is rejected.
                refreshCallback.activity.syncScanManager?.pending = false

                // 防抖机制，避免短时间内多次触发
                if (locationRequestManager.lastBuildTime > 0 && currentTime - locationRequestManager.lastBuildTime < 5000) {
                    val remainingSeconds =
                        (5000 - (currentTime - locationRequestManager.lastBuildTime)) / 1000
                    refreshCallback.activity.swipeRefreshLayout?.setRefreshing(false)
                    Toast.makeText(
                        refreshCallback.activity,
                        "刷新过于频繁，请" + remainingSeconds + "秒后再试",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // 更新最后刷新时间
                locationRequestManager.lastBuildTime = currentTime

                val scanManager = refreshCallback.activity.scanState
                if (scanManager != null) {
                    // registered is reset before refreshDeviceList(true) and before the delayed
                    // tasks below run.
                    scanManager.registered = false
                }
                refreshCallback.activity.refreshDeviceList(true)

                // context must be a Handler here, otherwise the cast throws after the refresh has
                // already started.
                val mainHandler = locationRequestManager.context as Handler

                // Tasks run by delay, not by code order: DeviceRefreshTask mode 2 first, mode 1 at
                // 200 ms, ActionDispatcher 24 at 500 ms, then mode 0 at 550 ms.
                mainHandler.postDelayed(ActionDispatcher(24, scanManager), 500)

                mainHandler.postDelayed(DeviceRefreshTask(locationRequestManager, 0), 550)

                mainHandler.postDelayed(DeviceRefreshTask(locationRequestManager, 1), 200)

                mainHandler.post(DeviceRefreshTask(locationRequestManager, 2))
            }
        }
    }

    override fun onActivityResult(result: ActivityResult) {
        result as ActivityResult
        when(tag) {
            // With RESULT_OK the returned Intent is passed on; any other result code passes null.
            // A null consumer means nothing is called.
            1 -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    (((target as ResponseHandler).target as PermissionStatusConsumer?))?.accept(result.data)
                } else {
                    (((target as ResponseHandler).target as PermissionStatusConsumer?))?.accept(null)
                }
            }
            else -> {
                // Every tag other than 1 expects an AppUpdateActivity; whether package installs
                // are allowed is checked again here, after the user returns.
                val activity = target as AppUpdateActivity
                val canRequestPackageInstalls = activity.packageManager.canRequestPackageInstalls()
                val installInProgress: AtomicBoolean = activity.downloading
                if (canRequestPackageInstalls) {
                    // downloading is set true before installApk, and each failure path sets it
                    // back to false.
                    installInProgress.set(true)
                    val updateDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
                    // The APK path is <external Downloads>/updates/example_app_<apkFilePath>.apk,
                    // so apkFilePath must match the name used when the file was saved.
                    val apkFile = File(updateDir, "example_app_" + activity.apkFilePath + ".apk")
                    if (apkFile.exists()) {
                        activity.installApk(apkFile)
                    } else {
                        installInProgress.set(false)
                        Toast.makeText(activity, "APK文件不存在，请重新下载", Toast.LENGTH_LONG).show()
                    }
                } else {
                    installInProgress.set(false)
                    Toast.makeText(activity, "需要允许安装未知来源应用", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onChanged(value: Any?) {
        if (tag == 8) {
            // A batch unlock changed phase: show its phase toast (UnlockProgressTask mode 1) with
            // the devices finished so far out of the batch's total.
            val manager = target as UnlockAllManager
            val progress = value as BatchProgress.State
            // Finished counts both outcomes, so 3 successes and 1 failure report 4 of
            // progress.total; the task runs on the manager's handler.
            val finished = manager.successCount.get() + manager.failCount.get()
            manager.handler.post(UnlockProgressTask(manager, finished, progress.total, 1))
            return
        }
        // Every tag other than 8 expects a DeviceRepositoryViewModel target and a map of
        // DeviceState; only its values are read, and entries are re-keyed by lockMac.
        val deviceStateMap = value as Map<String, DeviceState>?

        val viewModel = target as DeviceRepositoryViewModel
        // 从DeviceState中提取各项状态
        val remoteOnlineMap: MutableMap<String, Boolean> = HashMap()
        val bleOnlineMap: MutableMap<String, Boolean> = HashMap()
        val batteryMap: MutableMap<String, Int> = HashMap()
        // 🔧 权限Map
        val remotePermissionMap: MutableMap<String, Boolean> = HashMap()
        val blePermissionMap: MutableMap<String, Boolean> = HashMap()

        // ✅ 提取网关ID和网关状态
        val gatewayIdMap: MutableMap<String, String> = HashMap()
        val gatewayStatusMap: MutableMap<String, Boolean> = HashMap()
        // A null value publishes nothing, while an empty map publishes seven empty maps.
        if (deviceStateMap != null) {
            for (deviceState in deviceStateMap.values) {
                val mac: String = deviceState.lockMac
                // Two states with the same lockMac leave only the later one's fields in each map.
                remoteOnlineMap.put(mac, deviceState.isRemoteOnline)
                bleOnlineMap.put(mac, deviceState.isBleOnline)
                batteryMap.put(mac, deviceState.battery)
                remotePermissionMap.put(mac, deviceState.hasRemotePermission())
                blePermissionMap.put(mac, deviceState.hasBlePermission())

                // ✅ 添加网关ID和网关状态到Map
                val gatewayId: String? = deviceState.gatewayId
                // Locks with a null or empty gatewayId are left out of both gateway maps. Status
                // is keyed by gateway, so locks sharing a gateway leave the last one's
                // isGatewayOnline.
                if (gatewayId != null && !gatewayId.isEmpty()) {
                    gatewayIdMap.put(mac, gatewayId)
                    gatewayStatusMap.put(gatewayId, deviceState.isGatewayOnline)
                }
            }

            // ✅ 主线程用setValue，其他线程用postValue
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 已经在主线程，直接更新
                viewModel.gatewayIds.setValue(remoteOnlineMap)
                // setValue notifies observers at once on the main thread. The remote-online map
                // goes to gatewayIds, BLE permission to nameMap, gateway ids to typeMap and
                // gateway status to extraMap.
                viewModel.bleStates.setValue(bleOnlineMap)
                viewModel.batteryLevels.setValue(batteryMap)
                viewModel.remoteStates.setValue(remotePermissionMap)
                viewModel.nameMap.setValue(blePermissionMap)
                // ✅ 通知网关信息和网关状态
                viewModel.typeMap.setValue(gatewayIdMap)
                viewModel.extraMap.setValue(gatewayStatusMap)
            } else {
                // 在后台线程，使用postValue
                viewModel.gatewayIds.postValue(remoteOnlineMap)
                viewModel.bleStates.postValue(bleOnlineMap)
                viewModel.batteryLevels.postValue(batteryMap)
                viewModel.remoteStates.postValue(remotePermissionMap)
                viewModel.nameMap.postValue(blePermissionMap)
                // ✅ 通知网关信息和网关状态
                viewModel.typeMap.postValue(gatewayIdMap)
                viewModel.extraMap.postValue(gatewayStatusMap)
            }
        }
    }
}
