/*
 * Handles the two buttons of the privacy dialog. Type 0 records consent, asks the application to
 * start its sensitive features and schedules a delayed notice to the main screen. Any other type
 * records refusal and builds the main activity's local-only state by hand. The dialog supplies the
 * preference store and the callback that leads to the activity, and it is dismissed at the end of
 * both paths. In the refusal path, managers are created before the adapter and view models, and
 * saved devices are loaded only after the adapter is attached.
 */
package app.privacy;

import app.lock.MainViewUpdater;
import app.lock.RunnableClickListener;

import app.sync.ConnectStateMachine;
import androidx.appcompat.app.ActionBar;

import app.bluetooth.BleConnectionState;

import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.lock.callback.UiRefresher;

import app.activity.MainActivityTask;

import app.device3.DeviceAdapter;

import app.foreground.ClickRepeater;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.YiLaApplication;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public final class PrivacyPolicyClickListener implements View.OnClickListener {

    public final PrivacyPolicyDialog dialog;

    /**
     * 0 selects the accept path; every other value, including the 1 the dialog passes, selects the
     * refusal path.
     */
    public final int type;

    public PrivacyPolicyClickListener(PrivacyPolicyDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        PrivacyPolicyDialog alertDialog = dialog;
        switch (type) {
            case 0:
                // 保存用户同意状态
                alertDialog.setPrivacyAccepted(true);

                // 触发敏感功能初始化（通知Application）
                try {
                    // The static application instance may be unset; that case is only logged, and
                    // any exception from initialisation is caught so the dialog still closes.
                    YiLaApplication app = YiLaApplication.instance;
                    if (app != null) {
                        app.initSensitiveFeatures();
                    } else {
                        Log.w("PrivacyPolicyDialog", "YiLaApplication实例为null，无法触发初始化");
                    }
                } catch (Exception e) {
                    Log.e("PrivacyPolicyDialog", "触发敏感功能初始化失败", e);
                }

                // 延迟 500ms 通知主界面
                if (alertDialog.callback != null) {
                    // Each click gets its own one-element array starting at 0, handed to the
                    // runnable together with the callback.
                    int[] countHolder = {0};
                    ClickRepeater initDelayedRunnable = new ClickRepeater(alertDialog.callback, 13, countHolder);
                    // Posted on the main looper 500 ms later, so it runs after the dialog has been
                    // dismissed below.
                    new Handler(Looper.getMainLooper()).postDelayed(initDelayedRunnable, 500);
                }

                alertDialog.dismiss();
                break;

            default:
                // 用户选择不同意，保存状态
                alertDialog.setPrivacyAccepted(false);
                // Without a callback there is no activity to set up, so refusal then only saves
                // the flag and dismisses.
                MainViewUpdater callback = alertDialog.callback;
                if (callback != null) {
                    MainActivity activity = callback.activity;
                    // 提示用户本地功能仍可使用
                    Toast.makeText(activity, "您可以继续使用本地功能，远程功能需要同意隐私政策", Toast.LENGTH_LONG).show();
                    // 初始化本地功能
                    int defaultInt = MainActivity.DEFAULT_INT;
                    // Everything below shares one try block: the first failure skips the remaining
                    // steps, logs the error and shows a restart hint.
                    try {
                        activity.sensitiveFeature = new ConnectStateMachine();
                        activity.sensitiveFeature.owner = new UiRefresher(activity);

                        // 初始化BLE和API管理器
                        if (activity.gatewayManager == null) {
                            // Existing managers are kept. The API manager is built on the gateway
                            // manager, so the gateway one must exist first, and initManagers runs
                            // only after both are set.
                            activity.gatewayManager = new BleConnectionState(activity);
                        }
                        if (activity.apiManager == null) {
                            activity.apiManager = new DeviceOperation(activity.gatewayManager);
                        }
                        activity.initManagers();

                        // 初始化ActionBar
                        try {
                            // A failure here is caught on its own, so the rest of the local setup
                            // still runs.
                            ActionBar actionBar = activity.getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setDisplayHomeAsUpEnabled(false);
                                actionBar.setDisplayShowTitleEnabled(false);
                                actionBar.setDisplayShowCustomEnabled(true);
                                View titleView = activity.getLayoutInflater().inflate(R.layout.action_bar_main, null);
                                TextView title = titleView.findViewById(R.id.action_bar_title);
                                title.setText(activity.getString(R.string.app_name));
                                ImageButton backButton = titleView.findViewById(R.id.action_bar_back_button);
                                // The custom title's back button runs this activity task through a
                                // click listener wrapper.
                                MainActivityTask backTask = new MainActivityTask(activity, 16);
                                if (backButton != null) {
                                    backButton.setOnClickListener(new RunnableClickListener(backTask, 0));
                                }
                                actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "初始化ActionBar失败", e);
                        }

                        // 初始化Device管理器
                        activity.deviceManager = DeviceManager.getInstance(activity.getApplicationContext());

                        // 初始化UI控件
                        activity.titleView = activity.findViewById(R.id.title);
                        activity.scanButton = activity.findViewById(R.id.scan_button);
                        activity.locationIndicatorButton = activity.findViewById(R.id.location_indicator_button);
                        // The field named backButton is bound to the remote button view, which is
                        // disabled further down.
                        activity.backButton = activity.findViewById(R.id.remote_button);
                        activity.swipeRefreshLayout = activity.findViewById(R.id.swipe_refresh_layout);
                        activity.deviceRecyclerView = activity.findViewById(R.id.device_recycler_view);

                        // 初始化设备列表适配器
                        ArrayList dm = activity.devices;
                        // The adapter wraps the activity's own devices list, so filling that list
                        // later changes what the adapter shows; the UI manager is pointed at the
                        // same adapter instance.
                        activity.deviceAdapter = new DeviceAdapter(dm, activity);
                        // The UI manager pushes status updates into this same adapter.
                        activity.uiManager.deviceAdapter = activity.deviceAdapter;
                        activity.updateLayoutManager();
                        try {
                            // Any exception from this call is ignored and setup continues.
                            activity.deviceRecyclerView.setHasFixedSize(true);
                        } catch (Exception e) {
                        }
                        activity.deviceRecyclerView.setAdapter(activity.deviceAdapter);

                        // 初始化ViewModels
                        activity.initViewModels();

                        // 加载本地保存的设备数据
                        if (activity.deviceManager != null) {
                            List deviceManagerDevices = activity.deviceManager.getDevices();
                            // An empty saved list leaves the current contents of devices
                            // untouched; otherwise they are replaced in place and the adapter is
                            // asked to refresh.
                            if (!deviceManagerDevices.isEmpty()) {
                                dm.clear();
                                dm.addAll(deviceManagerDevices);
                                activity.updateLayoutManager();
                                activity.deviceAdapter.refreshList();
                                dm.size();
                            }
                        }

                        // 禁用远程功能相关UI
                        if (activity.backButton != null) {
                            // The remote button is disabled and drawn at half opacity to show it
                            // cannot be used.
                            activity.backButton.setEnabled(false);
                            activity.backButton.setAlpha(0.5f);
                        }

                        // 更新标题
                        if (activity.titleView != null) {
                            activity.titleView.setText("本地模式：远程功能不可用");
                        }

                    } catch (Exception e) {
                        Log.e("MainActivity", "【隐私合规】初始化本地功能失败", e);
                        Toast.makeText(activity, "初始化失败，请重启应用", Toast.LENGTH_LONG).show();
                    }
                }
                // Reached whether or not a callback existed and whether or not the setup above
                // succeeded.
                alertDialog.dismiss();
                break;
        }
    }
}
