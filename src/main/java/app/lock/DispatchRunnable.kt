package app.lock

import android.content.Intent
import android.support.v4.media.session.a_2
import androidx.emoji2.text.o_2
import androidx.lifecycle.F_2
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.work.CoroutineWorker
import app.activity.ActivityHolder
import app.activity.ActivityHolder2
import app.base.BaseActivity
import app.base.DialogHolder
import app.device2.FormViewModel
import app.device3.DeviceViewHolder
import app.dialog.UnlockTokenCallback
import app.dispatch.AuthCallback
import app.font.TypefaceLoader
import app.foreground.ForegroundHolder
import app.input.ClickDebouncer
import app.input.ClickHost
import app.lock.callback.BooleanObserver
import app.lock.callback.DeviceOperation
import app.lock.callback.GatewayStatusQuery
import app.lock.callback.RemotePasswordCallback
import app.lock.callback.UiRefresher
import app.lock.sync.ResponseHandler
import app.lock.sync.LockSyncState
import app.login.LoginResult
import app.login.MainThreadRejectionHandler
import app.memory.ApiResult
import app.memory.AppPrefs
import app.permission.share.PermissionShareManager
import app.recycler.HolderLayoutParams
import app.sheet.SideSheetHolder
import app.sync.ConnectRequest
import app.sync.SyncCallback
import app.trace.TraceSection
import app.unlock.HybridUnlockManager
import app.util.BatteryUtil
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.timepicker.e_2
import com.telrirel.bledemo.DeviceConfigActivity
import com.telrirel.bledemo.MainActivity
import com.telrirel.bledemo.ui.SmsTestActivity
import com.telrirel.bledemo.ui.TransferPermissionActivity
import com.telrirel.bledemo.ui.UnlockLogActivity
import java.util.concurrent.atomic.AtomicReference

/**
 * One Runnable class serves many posted tasks: kind selects the branch and target must be the
 * matching holder type, otherwise the cast throws ClassCastException. Any unlisted kind falls
 * through to the RecyclerView centering branch.
 */
class DispatchRunnable(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

        override fun run() {
            when (kind) {

                0 -> {
                    val holder = target as ResponseHandler
                    val activity = holder.target as SmsTestActivity
                    android.widget.Toast.makeText(activity, "验证码验证成功", android.widget.Toast.LENGTH_SHORT).show()
                }

                1 -> {
                    // try → guard → branch → callback → catch
                    val callback = target as AuthCallback
                    try {
                        val sdkClient = app.api.ApiClient.getInstance()
                        // With no ApiClient the check is skipped rather than failed, and an
                        // exception from the request setup also ends in onCheckSkipped.
                        if (sdkClient == null) {
                            android.util.Log.w("TokenCheckManager", "ApiClient未初始化，跳过Token检查")
                            callback.onCheckSkipped()
                        } else {
                            val apiRequester = app.api.ApiRequester(sdkClient)
                            apiRequester.fetchCurrentUser(ListHolder(10, callback))
                        }
                    } catch (e3: Exception) {
                        android.util.Log.e("TokenCheckManager", "Token检查异常", e3)
                        callback.onCheckSkipped()
                    }
                }

                2 -> {
                    val wrapper = target as ActivityHolder2
                    val activity = wrapper.target as TransferPermissionActivity
                    android.widget.Toast.makeText(
                        activity,
                        "验证码已发送",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    activity.codeSent = true
                    // Any running countdown is cancelled before it is replaced, so two timers
                    // never tick at the same time.
                    activity.countDownTimer?.cancel()
                    activity.countDownTimer = VerificationCountdownTimer(0, activity)
                    activity.countDownTimer!!.start()
                }

                3 -> {
                    // unwrap → cast → toast → try-broadcast → static-instance → finish
                    val holder = target as AppPrefs
                    val host = holder.target as ActivityHolder
                    val activity = host.activity as TransferPermissionActivity
                    android.widget.Toast.makeText(activity, "权限转让成功", android.widget.Toast.LENGTH_SHORT).show()
                    // Broadcast and sync failures are swallowed, so the result is always set to OK
                    // and the activity always finishes after a successful transfer.
                    try {
                        val mac = activity.lockMac
                        // The MAC is uppercased before it goes into the broadcast; a null MAC is
                        // sent as a null extra.
                        val macNorm = mac?.uppercase()
                        // 权限变更广播
                        val legacyBroadcast = Intent("com.telrirel.bledemo.PERMISSION_CHANGED")
                        // setPackage limits both broadcasts to this app's own receivers.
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
                        mgr?.syncPermissions(ApiResult(13))
                    } catch (e3: Exception) {
                        // 广播失败不影响主流程
                    }
                    activity.setResult(android.app.Activity.RESULT_OK)
                    activity.finish()
                }

                4 -> {
                    // unwrap → cast → ui-hide → ui-restore → notify → show-content
                    val holder = target as ResponseHandler
                    val activity = holder.target as UnlockLogActivity
                    // Both the progress view and the pull-to-refresh indicator are cleared so
                    // neither keeps spinning after a failed load.
                    activity.progressView.visibility = android.view.View.GONE
                    activity.refreshLayout?.isRefreshing = false
                    android.widget.Toast.makeText(activity, "加载失败，请稍后重试", android.widget.Toast.LENGTH_SHORT).show()
                    activity.contentView.visibility = android.view.View.VISIBLE
                }

                5 -> {
                    (target as MainThreadRejectionHandler).let { handler ->
                        val login = handler.viewModel
                        // The failure result is posted only when the view model is not busy.
                        if (!login.isBusy) {
                            login.resultHolder.g(LoginResult.failure("系统繁忙，请稍后重试"))
                        }
                    }
                }

                6 -> {
                    val capture = target as ResponseHandler
                    val dialog = capture.target as UnlockTokenCallback
                    val viewModel = dialog.viewModel as FormViewModel
                    viewModel.connecting.i(true)
                    // The hint is cleared while the connecting flag is set.
                    viewModel.hint.i("")
                }

                7 -> {
                    (target as BaseActivity).invalidateOptionsMenu()
                }

                8 -> {
                    DialogHolder.runPending(target as DialogHolder)
                }

                9 -> {
                    (target as androidx.activity.l_2).b()
                }

                10 -> {
                    // Emoji font loading: build the typeface and metadata, then notify the waiting callback
                    val fontLoader = target as o_2
                    // The callback is checked under the lock first, so if it was already cleared
                    // the fetch is skipped entirely.
                    synchronized(fontLoader.d) {
                        if (fontLoader.h == null) {
                            return
                        }
                    }
                    try {
                        val fetchResult = fontLoader.b()
                        val statusCode = fetchResult.resultCode
                        // A status of 2 only takes and releases the lock; it still reaches the
                        // non-zero check below and fails.
                        if (statusCode == 2) {
                            synchronized(fontLoader.d) {
                            }
                        }
                        // Any non-zero status becomes an exception, so the catch block reports it
                        // to the waiting callback through onFailed.
                        if (statusCode != 0) {
                            throw RuntimeException("fetchFonts result is not OK. ($statusCode)")
                        }
                        val metaRepo = try {
                            TraceSection.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                            val typeface = TypefaceLoader.impl.createFromFontInfo(fontLoader.a, arrayOf(fetchResult), 0)
                            val pfd = a_2.O(fontLoader.a, fetchResult.uri)
                            // Both the typeface and the file descriptor are required; if either is
                            // null, loading fails through the same onFailed path.
                            if (pfd == null || typeface == null) {
                                throw RuntimeException("Unable to open file.")
                            }
                            // The nested begin/end pairs are balanced by the finally blocks, so
                            // every trace section is closed even when metadata creation throws.
                            try {
                                TraceSection.begin("EmojiCompat.MetadataRepo.create")
                                HybridUnlockManager(typeface, BatteryUtil.readMetadata(pfd))
                            } finally {
                                TraceSection.end()
                            }
                        } finally {
                            TraceSection.end()
                        }
                        val loadedRepo = metaRepo
                        // The callback is read again under the lock because it may have been
                        // cleared while loading ran without the lock; a cleared callback gets no
                        // notification.
                        synchronized(fontLoader.d) {
                            val listOrNull = fontLoader.h
                            if (listOrNull != null) {
                                listOrNull.onLoaded(loadedRepo)
                            }
                        }
                        // fontLoader.a() runs on both the success and the failure path, so it is
                        // called exactly once per load attempt.
                        fontLoader.a()
                    } catch (e3: Throwable) {
                        synchronized(fontLoader.d) {
                            val listOrNull = fontLoader.h
                            if (listOrNull != null) {
                                listOrNull.onFailed(e3)
                            }
                        }
                        fontLoader.a()
                    }
                }

                11 -> {
                    val lifecycle = target as F_2
                    // ON_PAUSE is dispatched only when the b counter is zero, and c records that
                    // it was sent.
                    if (lifecycle.b == 0) {
                        lifecycle.c = true
                        lifecycle.f.d(Lifecycle.Event.ON_PAUSE)
                    }
                    // ON_STOP requires ON_PAUSE to have been sent (c) and the a counter to be
                    // zero, so stop is never dispatched without a preceding pause.
                    if (lifecycle.a == 0 && lifecycle.c) {
                        lifecycle.f.d(Lifecycle.Event.ON_STOP)
                        lifecycle.d = true
                    }
                }

                12 -> {
                    (target as e_2).m()
                }

                13 -> {
                    val pkg = target as SideSheetHolder
                    // Clearing pending before settling lets the settle call schedule this task
                    // again while the drag helper is still moving.
                    pkg.pending = false
                    val behavior = pkg.sheet as SideSheetBehavior<*>
                    val dragHelper = behavior.i
                    // While the drag helper keeps settling, the step is repeated; once it stops,
                    // s() runs only if the behavior's h field equals 2.
                    if (dragHelper != null && dragHelper.continueSettling()) {
                        pkg.settle(pkg.content)
                    } else {
                        if (behavior.h == 2) {
                            behavior.s(pkg.content)
                        }
                    }
                }

                14 -> {
                    (target as ClickHost).animateIcon(true)
                }

                15 -> {
                    val tracker = target as ClickDebouncer
                    // The icon state and wasPopupShowing are taken from a single read, so the two
                    // always agree.
                    val currentState = tracker.dropdown.isPopupShowing()
                    tracker.setIconChecked(currentState)
                    tracker.wasPopupShowing = currentState
                }

                16 -> {
                    CoroutineWorker.a(target as CoroutineWorker)
                }

                17 -> {
                    val wrapper = target as RemotePasswordCallback
                    val state = wrapper.state
                    // The toast and finish are skipped for an activity that is finishing or
                    // destroyed, because this task may run after the screen has closed.
                    if (state.activity.isFinishing || state.activity.isDestroyed) {
                        return
                    }
                    val activity = state.activity
                    android.widget.Toast.makeText(activity, "远程修改密码成功", android.widget.Toast.LENGTH_SHORT).show()
                    state.activity.finish()
                }

                18 -> {
                    val callback = target as DeviceOperation
                    val activity = callback.activity
                    // If the activity is gone, nothing happens, including the cleanup below and
                    // re-enabling confirm.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        android.widget.Toast.makeText(
                            activity,
                            "蓝牙连接失败，请稍后重试",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        // Cleanup is best effort: if disconnect throws, removeCallback is skipped,
                        // yet the confirm button is still re-enabled.
                        try {
                            val bleCtrl = activity.bleController
                            bleCtrl?.disconnect()
                            activity.bleSession?.removeCallback(callback)
                        } catch (e3: Exception) {
                            // best-effort cleanup
                        }
                        activity.setConfirmEnabled(true)
                    }
                }

                19 -> {
                    val wrapper = target as ConnectRequest
                    val activity = wrapper.target as DeviceConfigActivity
                    activity.updateWeakPasswordWarning()
                }

                20 -> {
                    val callback = target as SyncCallback
                    val activity = callback.target as DeviceConfigActivity
                    // Unlike kind 21, a null name is passed to setText as is instead of being
                    // replaced by an empty string.
                    activity.nameInput.setText(activity.device.name)
                    activity.openTimeText.setText(activity.device.openTime.toString())
                    activity.waitTimeText.setText(activity.device.waitTime.toString())
                    activity.closeTimeText.setText(activity.device.closeTime.toString())
                    // The switch is checked only when attribute equals 1; any other value leaves
                    // it unchecked.
                    activity.attributeSwitch.isChecked = activity.device.attribute == 1
                }

                21 -> {
                    val wrapper = target as ResponseHandler
                    val activity = wrapper.target as DeviceConfigActivity
                    activity.nameInput.setText(activity.device.name ?: "")
                    activity.openTimeText.setText(activity.device.openTime.toString())
                    activity.waitTimeText.setText(activity.device.waitTime.toString())
                    activity.closeTimeText.setText(activity.device.closeTime.toString())
                    activity.attributeSwitch.isChecked = activity.device.attribute == 1
                }

                22 -> {
                    (target as MainViewUpdater).activity.deviceAdapter.refresh()
                }

                23 -> {
                    val observer = target as BooleanObserver
                    val act = observer.activity
                    // A sync already in progress is not started twice.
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
                    val stateMachine = activity.sensitiveFeature.state as AtomicReference<LockSyncState>
                    // The state is checked again at run time because it may have changed since
                    // this delayed callback was posted. Only READY_TO_SYNC starts the scan; any
                    // other state is just logged.
                    if (stateMachine.get() == LockSyncState.READY_TO_SYNC) {
                        val scanManager = activity.syncScanManagerState
                        if (scanManager == null) {
                            android.util.Log.e("MainActivity", "SyncScanManager未初始化，无法启动同步扫描")
                        } else {
                            scanManager.startSyncScan()
                        }
                    } else {
                        android.util.Log.w("MainActivity", "状态机：延迟回调时状态已改变，当前状态: ${stateMachine.get()}")
                    }
                }

                26 -> {
                    val refreshReceiver = target as ForegroundHolder
                    val mainAct = refreshReceiver.activity as MainActivity
                    mainAct.deviceAdapter.refresh()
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
                        // An item not yet attached has no parent, and its layout is left
                        // unchanged.
                        val parent = view.parent as RecyclerView?
                        if (parent != null) {
                            // The margin is clamped at 0 so an item taller than its parent gets no
                            // negative margin. Example: parent 1000, item 300 gives 350 above and
                            // 350 below.
                            val margin = Math.max(0, (parent.height - view.height) / 2)
                            val params = view.layoutParams as HolderLayoutParams
                            params.topMargin = margin
                            params.bottomMargin = margin
                            view.layoutParams = params
                        }
                    } catch (ignored: Exception) {}
                }
            }
        }
    }
