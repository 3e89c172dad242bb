/*
 * Packs a deferred piece of work into a Runnable whose integer kind selects one branch and whose
 * untyped target supplies the object that branch works on. Callers create it with a kind and the
 * matching callback, holder or activity, then hand it to whatever executes Runnables; run reads
 * both fields and performs exactly one branch per call. Most branches unwrap the target through
 * one or two target or activity fields to reach a screen, then show a toast, update views or
 * LiveData, send broadcasts or finish the screen. The kind and target must agree, since each
 * branch casts the target unchecked and a wrong pairing throws ClassCastException at that cast.
 */
package app.lock

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActivityHolder
import app.activity.ButtonClickListener
import androidx.appcompat.app.AppCompatActivity
import app.device2.FormViewModel
import app.device3.DeviceViewHolder
import app.unlock.UnlockTokenCallback
import app.dispatch.AuthCallback
import app.lock.callback.BooleanObserver
import app.lock.callback.GatewayStatusQuery
import app.lock.callback.PasswordChangeCallback
import app.lock.callback.PasswordWriteCallback
import app.lock.callback.UiRefresher
import app.lock.sync.ResponseHandler
import app.lock.sync.LockSyncState
import app.login.LoginResult
import app.login.MainThreadRejectionHandler
import app.memory.ApiResult
import app.memory.AppPrefs
import app.permission.share.PermissionShareManager
import app.sync.ConnectRequest
import app.sync.SyncCallback
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.ui.SmsTestActivity
import com.telrirel.bledemo.ui.TransferPermissionActivity
import com.telrirel.bledemo.ui.UnlockLogActivity
import java.util.concurrent.atomic.AtomicReference

/**
 * Both fields are exposed as plain Java fields through JvmField; kind is matched against the
 * literal cases in run, and any value not listed, including 8 to 16, takes the centering branch at
 * the end.
 */
class DispatchRunnable(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

        override fun run() {
            when (kind) {

                // Shown once the verification code is confirmed; the target is a ResponseHandler
                // whose own target must be the SMS test activity.
                0 -> {
                    val holder = target as ResponseHandler
                    val activity = holder.target as SmsTestActivity
                    android.widget.Toast.makeText(activity, "验证码验证成功", android.widget.Toast.LENGTH_SHORT).show()
                }

                1 -> {
                    // try → guard → branch → callback → catch
                    val callback = target as AuthCallback
                    // When the API client singleton is absent the check is reported as skipped
                    // rather than failing, and an exception thrown while building or sending the
                    // request is logged and reported the same way.
                    try {
                        val sdkClient = app.api.ApiClient.getInstance()
                        if (sdkClient == null) {
                            android.util.Log.w("TokenCheckManager", "ApiClient未初始化，跳过Token检查")
                            callback.onCheckSkipped()
                        } else {
                            val apiRequester = app.api.ApiRequester(sdkClient)
                            // The callback goes to the current-user request wrapped in a
                            // DeviceStore with kind 10, so the outcome reaches it through that
                            // object rather than here.
                            apiRequester.fetchCurrentUser(DeviceStore(10, callback))
                        }
                    } catch (e3: Exception) {
                        android.util.Log.e("TokenCheckManager", "Token检查异常", e3)
                        callback.onCheckSkipped()
                    }
                }

                2 -> {
                    val wrapper = target as ButtonClickListener
                    val activity = wrapper.target as TransferPermissionActivity
                    android.widget.Toast.makeText(
                        activity,
                        "验证码已发送",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    // Marks the code as sent and cancels any running countdown before creating a
                    // new one, so repeated sends do not leave two timers updating the same screen.
                    activity.codeSent = true
                    activity.countdownTimer?.cancel()
                    activity.countdownTimer = VerificationCountdownTimer(0, activity)
                    activity.countdownTimer!!.start()
                }

                3 -> {
                    // unwrap → cast → toast → try-broadcast → static-instance → finish
                    val holder = target as AppPrefs
                    // The activity sits two levels down: AppPrefs holds an ActivityHolder, which
                    // holds the transfer screen.
                    val host = holder.target as ActivityHolder
                    val activity = host.target as TransferPermissionActivity
                    android.widget.Toast.makeText(activity, "权限转让成功", android.widget.Toast.LENGTH_SHORT).show()
                    try {
                        val mac = activity.lockMac
                        // Uppercasing gives receivers one spelling of the MAC; a null MAC stays
                        // null and is put into the extra as null.
                        val macNorm = mac?.uppercase()
                        // 权限变更广播
                        val legacyBroadcast = Intent("com.telrirel.bledemo.PERMISSION_CHANGED")
                        // setPackage limits delivery to receivers inside this app's own package.
                        legacyBroadcast.setPackage(activity.packageName)
                        legacyBroadcast.putExtra("lockMac", macNorm)
                        legacyBroadcast.putExtra("action", "transferred")
                        legacyBroadcast.putExtra("needReloadDevices", true)
                        activity.sendBroadcast(legacyBroadcast)
                        // 设备列表更新广播
                        val adapterBroadcast = Intent("com.telrirel.bledemo.ACTION_DEVICES_UPDATED")
                        adapterBroadcast.setPackage(activity.packageName)
                        activity.sendBroadcast(adapterBroadcast)
                        // 通知权限共享管理器
                        val mgr = PermissionShareManager.getInstance()
                        // When the share manager instance is null the permission sync is skipped.
                        mgr?.syncPermissions(ApiResult(13))
                    } catch (e3: Exception) {
                        // 广播失败不影响主流程
                    }
                    // The result and finish run whether or not the notifications above threw, so
                    // the caller still receives RESULT_OK after a successful transfer.
                    activity.setResult(android.app.Activity.RESULT_OK)
                    activity.finish()
                }

                4 -> {
                    // unwrap → cast → ui-hide → ui-restore → notify → show-content
                    val holder = target as ResponseHandler
                    val activity = holder.target as UnlockLogActivity
                    // Clears both the progress bar and the pull-to-refresh indicator so neither
                    // spinner stays up, and shows the empty view in place of the list.
                    activity.progressBar.visibility = android.view.View.GONE
                    activity.refreshLayout?.isRefreshing = false
                    android.widget.Toast.makeText(activity, "加载失败，请稍后重试", android.widget.Toast.LENGTH_SHORT).show()
                    activity.emptyView.visibility = android.view.View.VISIBLE
                }

                5 -> {
                    (target as MainThreadRejectionHandler).let { handler ->
                        val login = handler.viewModel
                        // The failure result is posted only when the view model is not destroyed.
                        if (!login.destroyed) {
                            // postValue hands the value over to the main thread, so this branch
                            // works from any thread.
                            login.loginResult.postValue(LoginResult.failure("系统繁忙，请稍后重试"))
                        }
                    }
                }

                6 -> {
                    val capture = target as ResponseHandler
                    val dialog = capture.target as UnlockTokenCallback
                    val viewModel = dialog.viewModel as FormViewModel
                    // setValue must be called on the main thread, so this kind has to run there;
                    // it marks the form as connecting and clears the previous hint.
                    viewModel.connecting.setValue(true)
                    viewModel.hint.setValue("")
                }

                // Here the target is the activity itself rather than a wrapper; the options menu
                // is rebuilt on its next display.
                7 -> {
                    (target as AppCompatActivity).invalidateOptionsMenu()
                }

                17 -> {
                    val wrapper = target as PasswordChangeCallback
                    val state = wrapper.state
                    // Returns early when the screen is finishing or destroyed, so no toast is
                    // shown on a dead activity and finish is not requested again.
                    if (state.activity.isFinishing || state.activity.isDestroyed) {
                        return
                    }
                    val activity = state.activity
                    android.widget.Toast.makeText(activity, "远程修改密码成功", android.widget.Toast.LENGTH_SHORT).show()
                    state.activity.finish()
                }

                18 -> {
                    val callback = target as PasswordWriteCallback
                    val activity = callback.activity
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        android.widget.Toast.makeText(
                            activity,
                            "蓝牙连接失败，请稍后重试",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        // Disconnecting and removing the listener are best effort; the confirm
                        // button is re-enabled afterwards even if either throws, letting the user
                        // try again.
                        try {
                            val bleCtrl = activity.bleController
                            bleCtrl?.disconnect()
                            activity.bleSession?.removeListener(callback)
                        } catch (e3: Exception) {
                            // best-effort cleanup
                        }
                        activity.setConfirmEnabled(true)
                    }
                }

                19 -> {
                    val wrapper = target as ConnectRequest
                    // The activity comes from the second field of the ConnectRequest.
                    val activity = wrapper.second as DeviceConfigActivity
                    activity.updateWeakPasswordWarning()
                }

                20 -> {
                    val callback = target as SyncCallback
                    val activity = callback.target as DeviceConfigActivity
                    // Copies the device model into the form: times are written as their toString
                    // text, and the switch is on only when attribute equals 1, so 0 or 2 both show
                    // it off.
                    activity.nameInput.setText(activity.device.name)
                    activity.openTimeText.setText(activity.device.openTime.toString())
                    activity.waitTimeText.setText(activity.device.waitTime.toString())
                    activity.closeTimeText.setText(activity.device.closeTime.toString())
                    activity.attributeSwitch.isChecked = activity.device.attribute == 1
                }

                21 -> {
                    val wrapper = target as ResponseHandler
                    val activity = wrapper.target as DeviceConfigActivity
                    // Same fill as kind 20, except that a null name becomes an empty field.
                    activity.nameInput.setText(activity.device.name ?: "")
                    activity.openTimeText.setText(activity.device.openTime.toString())
                    activity.waitTimeText.setText(activity.device.waitTime.toString())
                    activity.closeTimeText.setText(activity.device.closeTime.toString())
                    activity.attributeSwitch.isChecked = activity.device.attribute == 1
                }

                // Kinds 22 and 26 do the same work, refreshing the device adapter's list through
                // the activity held by MainViewUpdater.
                22 -> {
                    (target as MainViewUpdater).activity.deviceAdapter.refreshList()
                }

                23 -> {
                    val observer = target as BooleanObserver
                    val act = observer.activity
                    // A sync starts only when none is already running, so a LiveData trigger
                    // cannot start a second overlapping one; the string names the trigger.
                    if (!act.isSyncing()) {
                        act.triggerSync("LiveDataNeedsRemoteSync")
                    }
                }

                24 -> {
                    val tracker = target as MainViewUpdater
                    tracker.activity.swipeRefreshLayout.isRefreshing = false
                }

                25 -> {
                    val refresher = target as UiRefresher
                    val activity = refresher.activity
                    // The state is read again when this delayed task runs, because it may have
                    // moved on since the task was scheduled; the cast to AtomicReference of
                    // LockSyncState is unchecked.
                    val stateMachine = activity.sensitiveFeature.holder as AtomicReference<LockSyncState>
                    if (stateMachine.get() == LockSyncState.READY_TO_SYNC) {
                        val scanManager = activity.syncScanManager
                        if (scanManager == null) {
                            android.util.Log.e("MainActivity", "SyncScanManager未初始化，无法启动同步扫描")
                        } else {
                            scanManager.startSyncScan()
                        }
                    } else {
                        // Any state other than READY_TO_SYNC only logs the current state, and no
                        // scan starts.
                        android.util.Log.w("MainActivity", "状态机：延迟回调时状态已改变，当前状态: ${stateMachine.get()}")
                    }
                }

                26 -> {
                    val refreshReceiver = target as MainViewUpdater
                    val mainAct = refreshReceiver.activity
                    mainAct.deviceAdapter.refreshList()
                }

                27 -> {
                    val observer = target as GatewayStatusQuery
                    val act = observer.activity
                    android.widget.Toast.makeText(act, "检测到重复错误，正在自动诊断...", android.widget.Toast.LENGTH_SHORT).show()
                }

                else -> {
                    // Vertically center the item inside its RecyclerView
                    val holder = target as DeviceViewHolder
                    try {
                        val view = holder.itemView
                        // A detached view has a null parent and is left alone; a parent that is
                        // not a RecyclerView, or layout params of another type, throws inside the
                        // try and is silently ignored.
                        val parent = view.parent as RecyclerView?
                        if (parent != null) {
                            // Parent 1000 px and item 400 px give (1000 - 400) / 2 = 300 for both
                            // margins; integer division drops the half pixel for a 1001 px parent,
                            // and an item taller than its parent is clamped to 0.
                            val margin = Math.max(0, (parent.height - view.height) / 2)
                            val params = view.layoutParams as RecyclerView.LayoutParams
                            params.topMargin = margin
                            params.bottomMargin = margin
                            // Assigning the params back requests a new layout, so the margins take
                            // effect.
                            view.layoutParams = params
                        }
                    } catch (ignored: Exception) {}
                }
            }
        }
    }
