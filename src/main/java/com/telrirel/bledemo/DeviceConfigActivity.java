/*
 * Drives the lock configuration screen: it looks up a lock record by the address passed in the
 * intent, shows the lock's name, timings, attribute and battery level, and decides whether the
 * current user owns the lock. Ownership starts false and the screen starts locked down. isOwner is
 * then set from the local shared flag, or a server permission query is submitted with this
 * activity passed along. Password and setting changes go to the server through LockApi and
 * ApiRequester, or over Bluetooth through BleConnectionState and DeviceOperation. The public
 * fields are the shared state that the listener and callback objects built here receive along with
 * this activity.
 */
package com.telrirel.bledemo;

import app.foreground.ClickRepeater;

import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.LockApi;
import app.api.LockSettingsUpdateTask;
import app.api.PermissionManager;

import app.bluetooth.BleConnectionState;
import app.bluetooth.BleDeviceListener;

import app.lock.PermissionRequestTask;
import app.lock.RunnableClickListener;

import app.activity.ActivityBridge;
import androidx.lifecycle.ViewModelProvider;

import app.dispatch.PermissionTaskRunnable;

import app.sync.ConnectRequest;
import app.sync.SyncCallback;
import app.sync.PermissionCheckCallback;

import app.password.PasswordSyncCallback;

import app.lock.sync.ResponseHandler;

import app.ui.chip.ChipCheckedDispatcher;

import app.storage.DeviceListManager;

import app.device2.DeviceRepositoryViewModel;

import app.device3.EditTextHelper;

import session.SessionManager;

import app.lock.callback.DeviceConfigAdjuster;
import app.lock.callback.DeviceConfigButtonClick;
import app.lock.callback.EditTextTouchListener;
import app.lock.callback.BackspaceKeyListener;
import app.lock.callback.LongPressRepeater;
import app.lock.callback.RemotePasswordCallback;
import app.lock.callback.PasswordWriteCallback;
import app.lock.callback.PasswordInputWatcher;
import app.lock.callback.TouchCancelListener;
import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;

import settings.LockCallback;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.LogUtil;

import app.battery.BatteryUtil;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.model.DeviceState;
import com.telrirel.bledemo.ui.LoginActivity;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;

/**
 * 门锁配置页面
 */
public class DeviceConfigActivity extends AppCompatActivity {

    /**
     * Log tag for almost every log call here; one call in updateOwnerUi repeats the literal
     * instead.
     */
    private static final String TAG = "DeviceConfigActivity";
    public static final int DEFAULT_STATE = 0;

    public EditText nameInput;
    /**
     * Six single-character boxes that together hold the six-digit lock password. Code always walks
     * them in this order, so index 0 is the first digit.
     */
    public EditText digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6;
    public TextView weakPasswordWarning;
    public Switch attributeSwitch;
    public Switch enabledSwitch;
    public LinearLayout ownerSection;
    public TextView batteryText;
    public TextView openTimeText;
    public TextView waitTimeText;
    public TextView closeTimeText;
    public Button openTimeButton;
    public Button waitTimeButton;
    public Button closeTimeButton;
    public Button attributeButton;
    public Button passwordButton;
    public Button shareButton;
    public Button confirmButton;
    public Button cancelButton;
    public Button deleteButton;

    /**
     * Obtained in onCreate from DeviceManager.getInstance and used there for the local lookup by
     * address.
     */
    public DeviceManager deviceRepository;
    /**
     * Created anew by each changePasswordViaBle call around that call's bleSession; null until the
     * first call.
     */
    public DeviceOperation bleController;
    /**
     * The lock's local record. updateOwnerUi, loadPasswordFields and fillPasswordFields return or
     * clear when it is null. The password and settings methods dereference it directly and expect
     * it to be set.
     */
    public BluetoothDevice device;
    /**
     * Null when ViewModelProvider throws; the battery lookup and live observation are then
     * skipped.
     */
    public DeviceRepositoryViewModel mainViewModel;
    /**
     * Branched on by updateOwnerUi, loadPasswordFields and updateWeakPasswordWarning. onCreate
     * assigns it from the local shared flag only when no server query is made.
     */
    public boolean isOwner = false;
    /**
     * Set true just before the server permission query is submitted; nothing in this class clears
     * it.
     */
    public boolean ownerCheckPending = false;

    /**
     * Replaced on every changePasswordViaBle call, so only the latest session is kept.
     */
    public BleConnectionState bleSession;
    /**
     * Null means unknown; otherwise a level from 1 to 5, taken from the intent extra or, failing
     * that, the ViewModel's map.
     */
    public Integer batteryLevel = null;

    /**
     * Binds views, resolves the lock by the intent's address and fills the form, then wires input
     * listeners and starts the owner check. The order matters: listener wiring and the owner check
     * run only after a local record is found, because the missing-record branch returns after
     * asking the server for the lock detail.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_config);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.config_title));
        }

        // 初始化UI组件
        nameInput = findViewById(R.id.name_input);
        digitInput1 = findViewById(R.id.digit_input_1);
        digitInput2 = findViewById(R.id.digit_input_2);
        digitInput3 = findViewById(R.id.digit_input_3);
        digitInput4 = findViewById(R.id.digit_input_4);
        digitInput5 = findViewById(R.id.digit_input_5);
        digitInput6 = findViewById(R.id.digit_input_6);
        weakPasswordWarning = findViewById(R.id.weak_password_warning);
        attributeSwitch = findViewById(R.id.attribute_switch);
        enabledSwitch = findViewById(R.id.enabled_switch);
        ownerSection = findViewById(R.id.owner_section);
        batteryText = findViewById(R.id.battery_text);
        openTimeText = findViewById(R.id.open_time_text);
        waitTimeText = findViewById(R.id.wait_time_text);
        closeTimeText = findViewById(R.id.close_time_text);
        openTimeButton = findViewById(R.id.open_time_button);
        waitTimeButton = findViewById(R.id.wait_time_button);
        closeTimeButton = findViewById(R.id.close_time_button);
        attributeButton = findViewById(R.id.attribute_button);
        passwordButton = findViewById(R.id.password_button);
        shareButton = findViewById(R.id.share_button);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        deleteButton = findViewById(R.id.delete_button);

        deviceRepository = DeviceManager.getInstance(getApplicationContext());

        // 获取ViewModel用于获取电量信息
        try {
            // Scoped to this activity. Any failure leaves mainViewModel null rather than ending
            // the screen.
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);
            mainViewModel = (DeviceRepositoryViewModel) viewModelProvider.get(DeviceRepositoryViewModel.class);
        } catch (Exception e) {
            Log.w(TAG, "获取ViewModel失败", e);
            mainViewModel = null;
        }

        // 获取设备地址
        String address = null;
        // A missing intent, or a missing or empty address extra, ends the screen with a toast
        // before any lookup.
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }

        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, "门锁地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 从本地数据库查询设备
        device = deviceRepository.getDevice(address);

        // 【调试】检查查询到的设备对象
        Log.e(TAG, LogUtil.builder("【调试】从数据库查询device: address=", address, ", device=").append(device != null ?
            "存在, name=" + device.getName() +
            ", open=" + device.getOpenTime() +
            ", wait=" + device.getWaitTime() +
            ", close=" + device.getCloseTime() +
            ", attr=" + device.getAttribute() : "null").toString());

        // No local record: the server is asked for the lock detail through SyncCallback, and the
        // method returns without wiring listeners or the owner check. A missing login or
        // ApiClient, or any exception, finishes the activity instead.
        if (device == null) {
            // 如果本地数据库中没有设备信息，尝试从服务器获取
            LogUtil.log("【警告】数据库中没有找到设备，尝试从服务器获取: ", address, TAG);
            try {
                String userId = (String) SessionManager.getInstance().userId;
                if (!TextUtils.isEmpty(userId)) {
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient == null) {
                        Toast.makeText(this, "系统错误：API客户端未初始化", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    LockApi lockApi = new LockApi(apiClient);
                    lockApi.getLockDetail(address, userId, new SyncCallback(7, this, address));
                } else {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "从服务器加载设备信息异常", e);
                Toast.makeText(this, "加载设备信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Also reached after the server request is submitted, so the remaining setup never
            // runs against a null device.
            return;
        } else {
            // 设备存在，正常设置UI
            nameInput.setText(device.getName());

            // 显示时间和属性
            openTimeText.setText(String.valueOf(device.getOpenTime()));
            waitTimeText.setText(String.valueOf(device.getWaitTime()));
            closeTimeText.setText(String.valueOf(device.getCloseTime()));
            // Only attribute 1 checks the switch; any other stored value, 0 included, shows it
            // unchecked.
            attributeSwitch.setChecked(device.getAttribute() == 1);

            // 获取锁的MAC地址（用于后续使用）
            String lockMac = address != null ? address.toUpperCase() : null;

            // 优先从Intent获取电量信息（如果首页传递了）
            Integer batteryFromIntent = null;
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("battery")) {
                // A missing extra yields -1. Only 1 to 5 is accepted: 3 is kept, while 0, 6 or -1
                // leave batteryLevel null so the ViewModel is tried next.
                int batteryValue = intent.getIntExtra("battery", -1);
                if (batteryValue > 0 && batteryValue <= 5) {
                    batteryFromIntent = batteryValue;
                    batteryLevel = batteryFromIntent;
                }
            }

            // 如果Intent中没有，从ViewModel获取电量信息
            if (batteryLevel == null && mainViewModel != null && lockMac != null) {
                // The map is read with the upper-cased address. A value outside 1 to 5 is logged
                // and dropped, so 7 becomes null. Any exception only logs and leaves the level as
                // it was.
                try {
                    // 从ViewModel获取电量Map
                    Map<String, Integer> batteryMap = BatteryUtil.getBatteryMap(mainViewModel);
                    if (!batteryMap.isEmpty()) {
                        batteryLevel = batteryMap.get(lockMac);
                        batteryMap.size();
                        Objects.toString(batteryMap.keySet());
                        if (batteryLevel != null && (batteryLevel < 1 || batteryLevel > 5)) {
                            Log.w(TAG, "【电量】电量值无效: " + batteryLevel);
                            batteryLevel = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "【电量】从ViewModel获取电量失败", e);
                }
            } else {
                // 调试：检查为什么没有尝试获取电量
                if (batteryLevel == null) {
                    if (mainViewModel == null) {
                        Log.w(TAG, "【电量】mainViewModel为null，无法获取电量");
                    } else if (lockMac == null) {
                        Log.w(TAG, "【电量】lockMacUpper为null，无法获取电量");
                    }
                }
            }

            // 更新电量显示
            if (batteryText != null) {
                // formatLevel receives null when no valid level was found.
                String batteryDisplay = BatteryUtil.formatLevel(batteryLevel);
                batteryText.setText(batteryDisplay);
            }

            // 观察ViewModel中的电量变化（实时更新）
            if (mainViewModel != null && lockMac != null) {
                // Gets later changes to batteryLevels; the observer is given this activity, the
                // upper-cased address and its integer code.
                mainViewModel.batteryLevels.observe(this, new PermissionRequestTask(this, lockMac, 3));
            }
        }

        // Each box is linked to its neighbours. next is null for the last box and prev is null for
        // the first, so box 0 has no prev and box 5 has no next.
        EditText[] digitInputs = {digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6};
        for (int i = 0; i < digitInputs.length; i++) {
            final EditText current = digitInputs[i];
            final EditText next = (i < digitInputs.length - 1) ? digitInputs[i + 1] : null;
            final EditText prev = (i > 0) ? digitInputs[i - 1] : null;

            current.setSelectAllOnFocus(false); // 禁用全选
            current.setOnTouchListener(new EditTextTouchListener(0));

            // One flag per box, kept in a one-element array so that box's text watcher and key
            // listener share and can change the same value.
            final boolean[] isProgrammaticSetText = new boolean[]{false};

            current.addTextChangedListener(new PasswordInputWatcher(this, isProgrammaticSetText, next, current));
            current.setOnKeyListener(new BackspaceKeyListener(prev, isProgrammaticSetText));
        }

        enabledSwitch.setOnCheckedChangeListener(new ChipCheckedDispatcher(this, 3));

        // 绑定单击与长按连续调整
        bindRepeatClick(openTimeButton, new DeviceConfigAdjuster(this, 9));
        // Each adjuster gets this activity and its own integer code. bindRepeatClick makes a tap
        // run it once and a long press repeat it.
        bindRepeatClick(waitTimeButton, new DeviceConfigAdjuster(this, 10));
        bindRepeatClick(closeTimeButton, new DeviceConfigAdjuster(this, 0));
        bindRepeatClick(attributeButton, new DeviceConfigAdjuster(this, 1));
        bindRepeatClick(passwordButton, new DeviceConfigAdjuster(this, 2));
        bindRepeatClick(shareButton, new DeviceConfigAdjuster(this, 3));

        // The three bottom buttons share one listener class, told apart by the integer passed with
        // this activity.
        confirmButton.setOnClickListener(new DeviceConfigButtonClick(this, 0));
        cancelButton.setOnClickListener(new DeviceConfigButtonClick(this, 1));
        deleteButton.setOnClickListener(new DeviceConfigButtonClick(this, 2));

        // 初始化状态为非管理员，等待从服务器获取权限状态
        isOwner = false;  // 默认非管理员

        // 先更新UI为非管理员状态（隐藏确认按钮）
        updateOwnerUi();

        // 默认禁用确认按钮，等待服务器权限状态
        setConfirmEnabled(false);

        // 检查服务器权限状态
        String userId = (String) SessionManager.getInstance().userId;
        // Ownership falls back to the local record whenever the server cannot be asked: no login,
        // no lock address, or no ApiClient. A lock not marked shared counts as owned, so
        // isShared() false gives isOwner true.
        if (TextUtils.isEmpty(userId)) {
            // 用户未登录时，根据本地记录判断
            isOwner = !(device != null && device.isShared());
            runOnUiThread(new DeviceConfigAdjuster(this, 4));
        } else {
            String lockMac = (device != null ? device.getAddress() : null);
            if (TextUtils.isEmpty(lockMac)) {
                // 如果设备地址为空，根据本地记录判断
                isOwner = !(device != null && device.isShared());
                runOnUiThread(new DeviceConfigAdjuster(this, 5));
            } else {
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient == null) {
                    // API客户端未初始化，根据本地记录临时判断
                    isOwner = !(device != null && device.isShared());
                    runOnUiThread(new DeviceConfigAdjuster(this, 6));
                } else {
                    // 标记正在查询权限状态
                    ownerCheckPending = true;

                    // Only this branch leaves isOwner false and confirm disabled until
                    // PermissionCheckCallback, given this activity and userId, handles the reply.
                    ApiRequester apiPoster = new ApiRequester(apiClient);
                    apiPoster.submitTask(lockMac, userId, new PermissionCheckCallback(7, this, userId));
                }
            }
        }

        // Runs with the current isOwner, so the warning stays hidden while ownership is false or
        // still being queried.
        updateWeakPasswordWarning();

        // 预取服务器端锁详情
        try {
            // A separate prefetch of the lock detail, handled by ResponseHandler. Any exception is
            // swallowed so it cannot end the screen.
            String currentUserId = (String) SessionManager.getInstance().userId;
            if (!TextUtils.isEmpty(currentUserId) && device != null && !TextUtils.isEmpty(device.getAddress())) {
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient != null) {
                    new LockApi(apiClient).getLockDetail(device.getAddress(), currentUserId, new ResponseHandler(28, this));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 根据是否为管理员更新界面
     *
     * 非管理员：隐藏“门锁密码：”和密码输入行及确认按钮，禁用编辑，
     * “删除门锁”按钮改为“删除我的权限”。
     */
    public final void updateOwnerUi() {
        // Does nothing without a local record, so an ownership change before a record exists
        // leaves the UI untouched.
        if (device == null) return;

        // Non-owner: every editor and adjust button is disabled, the password boxes and their
        // title row are hidden, and deleting the user's own permission is the only action left.
        if (!isOwner) {
            // 门锁名称不可编辑
            nameInput.setEnabled(false);

            // 隐藏密码输入（门锁密码：/ ****** 以及六个数字框）
            EditText[] digits = new EditText[]{digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6};
            for (EditText input : digits) {
                input.setEnabled(false);
                input.setFocusable(false);
                input.setFocusableInTouchMode(false);
                input.setVisibility(View.GONE);
            }
            // Hides the whole row that contains the password title, not just the title view.
            View passwordTitle = findViewById(R.id.password_title);
            if (passwordTitle != null) {
                View parent = (View) passwordTitle.getParent();
                if (parent != null) parent.setVisibility(View.GONE);
            }

            // 常开/常闭开关不可编辑
            attributeSwitch.setEnabled(false);
            enabledSwitch.setEnabled(false);
            // Forced on for non-owners whatever the stored state. If the state changes, this fires
            // the checked listener set in onCreate.
            enabledSwitch.setChecked(true);
            ownerSection.setVisibility(View.VISIBLE);

            // 按钮：非管理员禁用所有调整按钮
            openTimeButton.setEnabled(false);
            waitTimeButton.setEnabled(false);
            closeTimeButton.setEnabled(false);
            attributeButton.setEnabled(false);
            passwordButton.setEnabled(false);
            shareButton.setEnabled(false);

            Log.e(TAG, "【UI更新】非owner，隐藏确认按钮！isOwnerFromServer=" + isOwner);
            confirmButton.setVisibility(View.GONE);  // 非管理员不显示确认按钮
            // 非管理员只允许“删除我的权限”
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setText("删除我的权限");

            // 显示提示
            TextView warning = findViewById(R.id.non_owner_tip);
            if (warning != null) {
                warning.setVisibility(View.VISIBLE);
                warning.setText("您不是门锁管理员，如果需要修改信息，请联系门锁管理员");
            }
            TextView recordsBtn = findViewById(R.id.records_button);
            if (recordsBtn != null) recordsBtn.setVisibility(View.GONE);
            // Returns early so the owner settings below are never applied to a non-owner.
            return;
        }

        // 管理员：显示所有功能
        nameInput.setEnabled(true);

        // 显示所有输入框
        EditText[] allDigitInputs = new EditText[]{digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6};
        // Owner: restores everything the non-owner branch turned off, so calling this after
        // ownership flips either way leaves a consistent screen.
        for (EditText input : allDigitInputs) {
            input.setEnabled(true);
            input.setVisibility(View.VISIBLE);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
        }

        // 显示标题
        View passwordTitle = findViewById(R.id.password_title);
        if (passwordTitle != null) {
            View parent = (View) passwordTitle.getParent();
            if (parent != null) parent.setVisibility(View.VISIBLE);
            // Both the row and the title view itself are made visible.
            passwordTitle.setVisibility(View.VISIBLE);
        }

        // 启用所有功能
        attributeSwitch.setEnabled(true);
        enabledSwitch.setEnabled(true);
        openTimeButton.setEnabled(true);
        waitTimeButton.setEnabled(true);
        closeTimeButton.setEnabled(true);
        attributeButton.setEnabled(true);
        passwordButton.setEnabled(true);
        shareButton.setEnabled(true);

        Log.e("DeviceConfigActivity", "【UI更新】是owner，显示确认按钮！isOwnerFromServer=" + isOwner);
        confirmButton.setVisibility(View.VISIBLE);  // 管理员显示确认按钮
        // 管理员保持“删除门锁”
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setText("删除门锁");

        // 隐藏提示
        TextView warning = findViewById(R.id.non_owner_tip);
        if (warning != null) warning.setVisibility(View.GONE);

        // The records button is hidden for owners and non-owners alike.
        TextView recordsBtn = findViewById(R.id.records_button);
        if (recordsBtn != null) recordsBtn.setVisibility(View.GONE);
    }

    // 加载密码（从数据库或服务器）
    public final void loadPasswordFields() {
        // Owner with login and phone: ConnectRequest gets the boxes and the lock address for the
        // server-detail reply. No login, no phone or no ApiClient fills from the local record
        // instead. Non-owner: no login or no ApiClient blanks and disables the boxes; otherwise
        // ActivityBridge handles the permission reply.
        if (device == null) return;

        EditText[] digitInputs = new EditText[]{digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6};

        if (isOwner) {
            // 管理员：从服务器获取密码，无法请求时使用数据库中的密码
            String lockMac = device.getAddress();
            String userId = (String) SessionManager.getInstance().userId;
            // The server path needs both a user id and hasPhone(); if either is missing, the
            // stored password is used.
            if (!TextUtils.isEmpty(userId) && SessionManager.getInstance().hasPhone()) {
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient == null) {
                    // API客户端未初始化，直接从数据库获取密码
                    fillPasswordFields(digitInputs);
                    return;
                }
                LockApi lockApi = new LockApi(apiClient);
                lockApi.getLockDetail(lockMac, userId, new ConnectRequest(this, lockMac, digitInputs));
            } else {
                // 如果未登录，使用数据库中的密码
                fillPasswordFields(digitInputs);
            }
        } else {
            // 非管理员：从服务器获取密码（如果可获取），否则显示空白
            String userId = (String) SessionManager.getInstance().userId;
            // Non-owners only need a user id, not a phone, to query the server.
            if (TextUtils.isEmpty(userId)) {
                for (EditText eb : digitInputs) {
                    eb.setText("");
                    eb.setEnabled(false);
                }
                return;
            }
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                // API客户端未初始化，禁用输入框
                for (EditText eb : digitInputs) {
                    eb.setText("");
                    eb.setEnabled(false);
                }
                return;
            }
            ApiRequester apiPoster = new ApiRequester(apiClient);
            apiPoster.submitTask(device.getAddress(), userId, new ActivityBridge(this, userId, digitInputs, 25));
        }
    }

    /**
     * 用数据库中的密码填充密码字段（管理员使用）
     */
    public final void fillPasswordFields(EditText[] digitInputs) {
        // An empty stored password clears the boxes so the owner can set a new one. The
        // weak-password warning is refreshed in both branches.
        if (device == null || TextUtils.isEmpty(device.getPassword())) {
            // 【异常】Owner门锁密码为空，这是异常情况
            Log.w(TAG, "【异常】Owner门锁密码为空: " + (device != null ? device.getAddress() : "null") +
                  "，这不应该发生。可能是数据库读取异常或密码未正确保存。");

            // 设置为空，让用户重新设置
            for (EditText eb : digitInputs) {
                eb.setText("");
            }
        } else {
            String pwd = device.getPassword();
            // 只填充6位明文密码，32位MD5不填充
            if ((pwd.length() != 32 || !pwd.matches("[0-9a-fA-F]{32}")) && pwd.length() == 6) {
                for (int i = 0; i < Math.min(pwd.length(), digitInputs.length); i++) {
                    try {
                        digitInputs[i].setText(String.valueOf(pwd.charAt(i)));
                        // Puts the cursor after the single character in each box.
                        digitInputs[i].setSelection(digitInputs[i].getText().length());
                    } catch (Exception ignored) {}
                }
            }
        }
        updateWeakPasswordWarning();
    }

    /**
     * 设置确认按钮状态（启用/禁用）
     */
    public final void setConfirmEnabled(boolean enabled) {
        // Disabling also dims the button to half opacity. The null check covers calls made before
        // views are bound.
        if (confirmButton != null) {
            confirmButton.setEnabled(enabled);
            confirmButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow, enabled in onCreate, just closes the screen.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 将6位密码的MD5摘要和门锁参数同步到服务器
     */
    public static void syncPasswordToServer(DeviceConfigActivity activity, String password, String name, int openTime, int waitTime, int closeTime, int attribute) {
        // Quietly skips when not logged in or without a phone. It logs and skips when there is no
        // ApiClient, or when the password is anything but exactly six ASCII digits, such as
        // "12a456" or "12345".
        String userId = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(userId) || !SessionManager.getInstance().hasPhone()) {
            return;
        }
        ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) {
            Log.w(TAG, "API客户端未初始化，跳过密码同步到服务器");
            return;
        }
        if (password == null || password.length() != 6 || !password.matches("^[0-9]{6}$")) {
            Log.e(TAG, "同步密码到服务器失败: 密码格式错误, length=" + (password != null ? password.length() : 0));
            return;
        }
        String lockMac = activity.device.getAddress();
        // Two guards per lock address: canExecute(3000L, key) rejects calls inside that window,
        // and tryStartRequest rejects a call while an identical request is running. The throttle
        // and key are passed on to PasswordSyncCallback.
        PermissionManager throttle = PermissionManager.getInstance();
        String requestKey = PermissionManager.joinKeys("syncPasswordToServer", new String[]{lockMac});
        if (!throttle.canExecute(3000L, requestKey)) {
            Log.w(TAG, "syncPasswordToServer请求被防抖，跳过本次调用: lockMac=" + lockMac + "（可能同时有多个同步请求）");
            return;
        }
        if (!throttle.tryStartRequest(requestKey)) {
            LogUtil.log("syncPasswordToServer请求已有相同请求在进行，跳过本次调用: lockMac=", lockMac, TAG);
            return;
        }

        // 取MD5十六进制串的第8~23位
        String passwordHash = null;
        // The 16-byte digest becomes 32 lowercase hex characters, and substring(8, 24) keeps the
        // middle 16 of them. On failure, passwordHash stays null and is still passed to the
        // callback.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            String hexString = hex.toString();
            if (hexString.length() >= 24) {
                passwordHash = hexString.substring(8, 24);
            }
        } catch (Exception e) {
            Log.w(TAG, "计算密码MD5失败", e);
        }

        // 未指定的参数使用设备当前值
        String lockName = name != null ? name : activity.device.getName() != null ? activity.device.getName() : "";
        // Sentinel values mean keep the stored value: an attribute below 0, or a time of 0 or
        // less. For example, openTime 0 sends the device's open time, while attribute 0 is sent as
        // 0. A null name becomes the device's name, or "" if that is null.
        int finalAttribute = attribute >= 0 ? attribute : activity.device.getAttribute();
        int finalOpenTime = openTime > 0 ? openTime : activity.device.getOpenTime();
        int finalWaitTime = waitTime > 0 ? waitTime : activity.device.getWaitTime();
        int finalCloseTime = closeTime > 0 ? closeTime : activity.device.getCloseTime();

        // Battery comes from the activity's level first, then from DeviceListManager's state if it
        // reports 1 to 5. Otherwise null is sent.
        Integer battery = activity.batteryLevel;
        if (battery == null) {
            try {
                DeviceState state = DeviceListManager.getInstance().findDevice(activity.device.getAddress());
                if (state != null) {
                    int level = state.getBattery();
                    if (level >= 1 && level <= 5) {
                        battery = level;
                        activity.device.getAddress();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "获取电量信息失败: " + activity.device.getAddress(), e);
            }
        }
        // The plain six-digit password goes in the request itself; passwordHash is given only to
        // the callback.
        new LockApi(apiClient).createOrUpdateLock(activity.device.getAddress(), lockName, password, finalAttribute, finalOpenTime, finalWaitTime, finalCloseTime, userId, battery,
                new PasswordSyncCallback(4, passwordHash, throttle, requestKey, lockMac));
    }

    public final void changePasswordViaBle(final String oldPassword, final String newPassword, final int openTime, final int waitTime, final int closeTime, final int attribute) {
        // Each call builds a new session and controller, replacing the fields from any earlier
        // call.
        Toast.makeText(this, "正在通过本地蓝牙修改密码...", Toast.LENGTH_SHORT).show();

        bleSession = new BleConnectionState(DeviceConfigActivity.this);
        bleController = new DeviceOperation(bleSession);
        // The flag lives in a one-element array so the timeout runnable and the listener both see
        // the same value.
        final boolean[] callbackCalled = new boolean[]{false};
        final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        // The arguments are wrapped in one-element arrays and handed to the listener as holders it
        // can read from and write to.
        final String[] passwordAtFinal = new String[]{oldPassword};
        final String[] newPasswordAtFinal = new String[]{newPassword};
        final int[] openTimeAtFinal = new int[]{openTime};
        final int[] waitTimeAtFinal = new int[]{waitTime};
        final int[] closeTimeAtFinal = new int[]{closeTime};
        final int[] attributeAtFinal = new int[]{attribute};

        final Runnable[] timeoutRef = new Runnable[]{ null };
        final BleDeviceListener[] listenerRef = new BleDeviceListener[]{ null };

        // The timeout is built first so its reference can go to the listener. listenerRef is
        // filled right after, so the timeout can reach the listener when it runs.
        timeoutRef[0] = new PermissionTaskRunnable(this, callbackCalled, listenerRef, 18);

        BleDeviceListener listener = listenerRef[0] = new PasswordWriteCallback(this, callbackCalled, timeoutRef, mainHandler, passwordAtFinal, newPasswordAtFinal, openTimeAtFinal, waitTimeAtFinal, closeTimeAtFinal, attributeAtFinal);
        // The 10-second timeout is posted on the main looper before connecting begins.
        mainHandler.postDelayed(timeoutRef[0], 10000);

        // The listener is added before connect so it is already registered for the first
        // connection event.
        bleSession.addListener(listener);
        bleController.connect(device);
    }

    public final void changePassword(final String serverPassword, final String oldPassword, final String newPassword, final int openTime, final int waitTime, final int closeTime, final int attribute) {
        // device must be set, since its address is read before any check.
        final String lockMac = device.getAddress();
        final String userId = (String) SessionManager.getInstance().userId;

        // A missing login or phone opens LoginActivity instead of changing anything.
        if (TextUtils.isEmpty(userId) || !SessionManager.getInstance().hasPhone()) {
            Toast.makeText(this, "请先登录后再修改密码", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // The network counts as available only when the active network reports both INTERNET and
        // VALIDATED. No active network, a null ConnectivityManager or an exception leaves it
        // false, and the change is refused.
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    android.net.NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        boolean hasInternet = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        boolean isValidated = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        isNetworkAvailable = hasInternet && isValidated;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查网络连接失败", e);
        }

        if (!isNetworkAvailable) {
            Toast.makeText(this, "修改密码需要网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }

        // Bluetooth is used only when online but without an ApiClient. Otherwise
        // RemotePasswordCallback carries on from the server's lock detail with every argument,
        // serverPassword included.
        ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) {
            Log.w(TAG, "API客户端未初始化，降级到蓝牙修改密码");
            changePasswordViaBle(oldPassword, newPassword, openTime, waitTime, closeTime, attribute);
            return;
        }

        LockApi lockApi = new LockApi(apiClient);
        final String finalPassword = serverPassword;
        final String finalOldPassword = oldPassword;
        final String finalNewPassword = newPassword;
        final int finalOpenTime = openTime;
        final int finalWaitTime = waitTime;
        final int finalCloseTime = closeTime;
        final int finalAttribute = attribute;
        lockApi.getLockDetail(lockMac, userId, new RemotePasswordCallback(this, lockMac, userId, finalPassword, finalOldPassword, finalNewPassword, finalOpenTime, finalWaitTime, finalCloseTime, finalAttribute));
    }

    /**
     * 更新门锁设置（在后台线程提交到服务器）
     * @param openTime 开锁时间
     * @param attribute 门锁属性
     */
    public final void updateDeviceSettings(String lockMac, int openTime, int waitTime, int closeTime, int attribute) {
        // Each early exit re-enables the confirm button so the user can press it again.
        String userId = (String) SessionManager.getInstance().userId;

        if (TextUtils.isEmpty(userId) || !SessionManager.getInstance().hasPhone()) {
            Toast.makeText(this, "请先登录后再修改设置", Toast.LENGTH_SHORT).show();
            setConfirmEnabled(true);
            return;
        }

        // 获取 LockApi 实例
        ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) {
            Toast.makeText(this, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
            setConfirmEnabled(true);
            return;
        }
        LockApi lockApi = new LockApi(apiClient);

        // 获取锁的MAC地址
        final String finalLockMac = device.getAddress(); // 使用device的成员变量

        // 创建回调
        final String finalLockMac2 = lockMac;
        final int finalOpenTime = openTime;
        final int finalWaitTime = waitTime;
        final int finalCloseTime = closeTime;
        final int finalAttribute = attribute;
        // The callback gets the lockMac argument, while the task gets both the device's own
        // address and that argument.
        LockCallback callback = new LockCallback(this, finalLockMac2, finalOpenTime, finalWaitTime, finalCloseTime, finalAttribute);

        // 在后台线程执行网络请求
        final String userIdFinal = userId;
        // The request runs on a new plain thread so the network call stays off the main thread;
        // the callback built here goes with it.
        new Thread(new LockSettingsUpdateTask(lockApi, finalLockMac, lockMac, finalAttribute, finalOpenTime, finalWaitTime, finalCloseTime, userIdFinal, callback)).start();
    }

    /**
     * 更新密码输入框的弱密码警告显示状态
     */
    public final void updateWeakPasswordWarning() {
        // Returns when the warning view is absent.
        if (weakPasswordWarning == null) {
            return;
        }

        // 如果不是owner，不显示弱密码提示
        if (!isOwner) {
            weakPasswordWarning.setVisibility(View.GONE);
            return;
        }
        EditText[] digitInputs = new EditText[]{digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6};
        StringBuilder passwordBuilder = new StringBuilder();
        // Reads the visible boxes in order and stops at the first empty, masked or non-digit
        // entry, so only an unbroken run of digits from the first box counts.
        for (EditText eb : digitInputs) {
            // 只检查可见的输入框
            if (eb == null || eb.getVisibility() != View.VISIBLE) {
                continue;
            }

            String digit = "";
            if (eb.getText() != null) {
                digit = EditTextHelper.getTrimmedText(eb);
            }
            if (!digit.isEmpty()) {
                // 忽略掩码字符
                if (digit.charAt(0) == '*' || !Character.isDigit(digit.charAt(0))) {
                    break;
                }
                passwordBuilder.append(digit.charAt(0));
            } else {
                break;
            }
        }

        // The warning shows only for exactly "123456". Boxes 1,2,3,4,5,6 show it; boxes 1,2, then
        // an empty box stop at length 2 and hide it.
        if (passwordBuilder.length() == 6) {
            String password = passwordBuilder.toString();
            if ("123456".equals(password)) {
                weakPasswordWarning.setVisibility(View.VISIBLE);
            } else {
                weakPasswordWarning.setVisibility(View.GONE);
            }
        } else {
            weakPasswordWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Clamp value to valid range
     */
    public static int clamp(int val) {
        // Bounds the value to 0..10000 inclusive: -5 gives 0, 12000 gives 10000, and 500 stays
        // 500.
        if (val < 0) return 0;
        if (val > 10000) return 10000;
        return val;
    }

    /**
     * 绑定重复点击功能
     */
    public static void bindRepeatClick(Button button, Runnable task) {
        // One main-looper handler and one ClickRepeater are shared by the long-press and touch
        // listeners, so both act on the same repeater.
        Handler handler = new Handler(Looper.getMainLooper());
        ClickRepeater repeater = new ClickRepeater(task, handler, 12, false);
        // A tap runs task once through RunnableClickListener.
        button.setOnClickListener(new RunnableClickListener(task, 1));
        button.setOnLongClickListener(new LongPressRepeater(task, handler, repeater));
        button.setOnTouchListener(new TouchCancelListener(handler, repeater));
    }

    /** Fills the digits with the lock's stored password when the server's cannot be fetched. */
    public final void useLocalPassword(EditText[] digitInputs) {
        // Same as fillPasswordFields, including the warning refresh.
        fillPasswordFields(digitInputs);
    }
}
