/*
 * Handles clicks on a device row for two adapters, chosen by constructor. In mode 0 a click
 * inverts the device's checkbox, using the address-keyed selection map that DeviceCheckListener
 * writes. In mode 1 it plays a press animation on the cloud button and starts an unlock. It opens
 * a session with ActivityHolder, refreshes the device from DeviceManager and sets the row loading.
 * It then posts a 10-second MixedUnlockTimeout and hands the device to HybridUnlockManager with a
 * DiagnosticContext sharing that timeout.
 */
package app.lock.callback;

import app.activity.ActivityHolder;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import app.crash.DiagnosticContext;
import app.device3.DeviceAdapter;
import app.lock.MainViewUpdater;
import app.lock.MultiTypeAdapter;
import app.timeout.MixedUnlockTimeout;
import app.unlock.HybridUnlockManager;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 解锁点击监听器
 */
public final class UnlockClickListener implements View.OnClickListener {
    public final BluetoothDevice device;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    /**
     * This is 0 for the MultiTypeAdapter constructor and 1 for the DeviceAdapter one, and onClick
     * casts adapter and holder according to this value.
     */
    public final int mode;

    public UnlockClickListener(MultiTypeAdapter adapter, BluetoothDevice device, DeviceViewHolder holder) {
        this.mode = 0;
        this.adapter = adapter;
        this.device = device;
        this.holder = holder;
    }

    public UnlockClickListener(DeviceAdapter adapter, app.device3.DeviceViewHolder holder, BluetoothDevice device) {
        this.mode = 1;
        this.adapter = adapter;
        this.holder = holder;
        this.device = device;
    }

    @Override
    public final void onClick(View view) {
        BluetoothDevice hcDevice = this.device;
        RecyclerView.ViewHolder holder = this.holder;
        RecyclerView.Adapter handler = this.adapter;
        switch (this.mode) {
            case 0:
                MultiTypeAdapter selectAdapter = (MultiTypeAdapter) handler;
                // An address with no entry counts as unselected, so the first click on a row
                // checks it. setChecked then fires any change listener set on the box.
                boolean isSel = (Boolean) ((HashMap) selectAdapter.extra).getOrDefault(hcDevice.getAddress(), false);
                ((DeviceViewHolder) holder).checkBox.setChecked(!isSel);
                break;
            default:
                DeviceAdapter deviceAdapter = (DeviceAdapter) handler;
                // Without a helper the click does nothing at all, not even the animation.
                if (deviceAdapter.helper != null) {
                    app.device3.DeviceViewHolder deviceViewHolder = (app.device3.DeviceViewHolder) this.holder;

                    // For press feedback, both axes shrink to 0.9 over 100 ms and then grow back
                    // over 100 ms, about 200 ms in total.
                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(deviceViewHolder.cloudButton, "scaleX", 1.0f, 0.9f);
                    ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(deviceViewHolder.cloudButton, "scaleY", 1.0f, 0.9f);
                    scaleDownX.setDuration(100);
                    scaleDownY.setDuration(100);
                    scaleDownX.setInterpolator(new DecelerateInterpolator());
                    scaleDownY.setInterpolator(new DecelerateInterpolator());

                    ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(deviceViewHolder.cloudButton, "scaleX", 0.9f, 1.0f);
                    ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(deviceViewHolder.cloudButton, "scaleY", 0.9f, 1.0f);
                    scaleUpX.setDuration(100);
                    scaleUpY.setDuration(100);
                    scaleUpX.setInterpolator(new DecelerateInterpolator());
                    scaleUpY.setInterpolator(new DecelerateInterpolator());
                    AnimatorListenerAdapter animatorChain = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            scaleUpX.start();
                            scaleUpY.start();
                        }
                    };
                    // Only scaleDownX carries the listener. Both down animations share a duration
                    // and start together, so its end is used to start both up animations.
                    scaleDownX.addListener(animatorChain);
                    scaleDownX.start();
                    scaleDownY.start();
                    // 从deviceAdapter的helper中获取MainActivity
                    MainViewUpdater updater = (MainViewUpdater) deviceAdapter.helper.updater;
                    MainActivity mainActivity = updater.activity;
                    ActivityHolder unlockHandler = mainActivity.locationHelper;
                    if (unlockHandler != null) {
                        // Returning here leaves the press animation running, with no session
                        // started and no toast shown.
                        if ((ToastHelper) unlockHandler.unlockCallback == null) {
                            Log.e("UnlockHandler", "UnlockCallback未设置，无法处理开锁");
                            return;
                        }

                        // This is declared outside the try so the catch can tell whether the
                        // address was read. It stays null for failures before that point.
                        String deviceAddress = null;
                        try {
                            // 获取设备地址用于会话ID生成
                            BluetoothDevice device = this.device;
                            String address = device.getAddress();
                            if (address == null) {
                                ((ToastHelper) unlockHandler.unlockCallback).showToast("设备信息无效");
                                return;
                            }

                            // 保存地址引用
                            deviceAddress = address;
                            // The session ID has the form unlock_device_<address>_<current
                            // millis>, so repeated unlocks of one device get distinct IDs.
                            String sessionId = "unlock_device_" + address + "_" + System.currentTimeMillis();

                            // 开始记录开锁流程
                            ActivityHolder.getInstance().startFlow(sessionId, "开锁流程");
                            ActivityHolder.getInstance().logStep(sessionId, "开始开锁操作");

                            // 根据MAC地址从DeviceManager刷新设备参数
                            // 使用数据库里的设备信息
                            try {
                                // A failure or an absent record in this lookup is logged and the
                                // clicked device object is kept, so the unlock still proceeds.
                                DeviceManager deviceManager = DeviceManager.getInstance((MainActivity) unlockHandler.activity);
                                if (deviceManager != null) {
                                    BluetoothDevice freshDevice = deviceManager.getDevice(address);
                                    if (freshDevice != null) {
                                        // This replaces only the local variable, and the
                                        // listener's device field keeps the object given at
                                        // construction.
                                        device = freshDevice;
                                    } else {
                                        Log.w("UnlockHandler", "【开锁参数刷新】数据库中未找到设备，使用传入参数: " + address);
                                    }
                                } else {
                                    Log.w("UnlockHandler", "【开锁参数刷新】DeviceManager未初始化，使用传入参数: " + address);
                                }
                            } catch (Exception e) {
                                Log.e("UnlockHandler", "【开锁参数刷新】刷新设备参数失败，使用传入参数: " + address, e);
                            }

                            // 记录参数刷新完成
                            ActivityHolder.getInstance().logStep(sessionId, "设备参数刷新完成");

                            // 获取DeviceAdapter
                            DeviceAdapter unlockManager = ((ToastHelper) unlockHandler.unlockCallback).activity.deviceAdapter;

                            // 设置按钮状态为加载中
                            if (unlockManager != null) {
                                // setLoading keys the button state by address, and the catch below
                                // clears the same address if a later step throws.
                                unlockManager.setLoading(address, true);
                            }

                            // 显示开锁状态
                            try {
                                ((ToastHelper) unlockHandler.unlockCallback).showToast(((ToastHelper) unlockHandler.unlockCallback).activity.getString(R.string.unlocking_unlock));
                            } catch (Exception ex) {
                                // 取字符串失败时显示固定消息
                                ((ToastHelper) unlockHandler.unlockCallback).showToast("正在开锁...");
                            }

                            // UI状态更新完成
                            ActivityHolder.getInstance().logStep(sessionId, "UI状态更新完成");

                            // 超时保护
                            final String finalSessionId = sessionId;
                            final String finalDeviceAddress = deviceAddress;
                            final DeviceAdapter finalUnlockManager = unlockManager;

                            // 先锁定回调，防止并发和竞态
                            final AtomicBoolean unlockLocked = new AtomicBoolean(false);
                            // The one-element array gives a slot that both the Handler post and
                            // the DiagnosticContext read, so the unlock side holds the very
                            // Runnable that was posted.
                            final Runnable[] timeoutRunnableRef = new Runnable[1];

                            // It is posted to the holder's Handler with a 10000 ms delay, so it
                            // runs 10 seconds after the click unless it is removed from that
                            // Handler first.
                            timeoutRunnableRef[0] = new MixedUnlockTimeout(unlockHandler, unlockLocked, finalSessionId, finalDeviceAddress, finalUnlockManager, 1);
                            ((Handler) unlockHandler.handler).postDelayed(timeoutRunnableRef[0], 10000L);

                            // 开始混合开锁策略
                            ActivityHolder.getInstance().logStep(sessionId, "开始混合开锁策略");

                            // DiagnosticContext receives the same flag, timeout slot, adapter and
                            // address, which ties the unlock result to this click's timeout and
                            // loading state.
                            HybridUnlockManager.getInstance().unlockDevice(device, new DiagnosticContext(unlockHandler, finalSessionId, unlockLocked, timeoutRunnableRef, finalUnlockManager, finalDeviceAddress, 6));
                        } catch (Exception e) {
                            Log.e("UnlockHandler", "开锁操作异常", e);

                            // 记录开锁操作异常到日志
                            if (deviceAddress != null) {
                                // sessionId is scoped to the try block, so a new ID with a fresh
                                // timestamp is built to log the failure and close a flow under it.
                                String errorSessionId = "unlock_device_" + deviceAddress + "_" + System.currentTimeMillis();
                                ActivityHolder.getInstance().logStep(errorSessionId, "开锁操作异常");
                                ActivityHolder.getInstance().endFlow(errorSessionId, "开锁流程");
                            }

                            // Loading is cleared only once the address was read, since it is the
                            // key that setLoading used.
                            if (deviceAddress != null && unlockHandler.unlockCallback != null) {
                                DeviceAdapter adapter = ((ToastHelper) unlockHandler.unlockCallback).activity.deviceAdapter;
                                if (adapter != null) {
                                    adapter.setLoading(deviceAddress, false);
                                }
                            }

                            if (unlockHandler.unlockCallback != null) {
                                String errorMsg = e.getMessage();
                                // Exceptions without a message show a fixed unknown-error text.
                                if (errorMsg == null) {
                                    errorMsg = "未知错误";
                                }
                                ((ToastHelper) unlockHandler.unlockCallback).showToast("开锁失败: " + errorMsg);
                            }
                        }
                    } else {
                        // This is reached when the activity's locationHelper is null, and the user
                        // gets a short toast instead of an unlock.
                        Log.e("MainActivity", "UnlockHandler未初始化，无法处理开锁");
                        Toast.makeText(mainActivity, "开锁功能暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }
}
