/*
 * Screen where a lock's owner grants another user time-limited Bluetooth and/or gateway unlock
 * rights for one lock, identified by the MAC passed in the launch intent. onCreate inflates the
 * layout, reads the intent extras, builds the API clients and result launchers, sets up the views
 * and listeners, and then fills in controller data, either from the gateway or from the local
 * controller store. It then decides whether the share button may be shown, from the session user
 * and the lock's owner. The start/end NumberPickers, the gateway/local checkboxes and the fields
 * controllerId, bound and bindingCode are shared state, read later by refreshGatewayStatus and the
 * click listeners, which end in sendPermission running the share request on a background thread.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.LockApi;
import app.api.SharePermissionTask2;

import app.sync.PermissionCheckCallback;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.ui.chip.ChipCheckedDispatcher;

import app.lock.FocusSelectListener;
import app.lock.InputTouchListener;
import app.lock.LockPermissionPickerListener;
import app.lock.LockPermissionShareListener;
import app.lock.LockPermissionShareTask;
import app.lock.MultiCallback;
import app.lock.PickerValueChangeListener;
import app.lock.RadioVisibilityListener;
import app.lock.ShareClickListener;

import app.lock.callback.DeviceManager;

import app.lock.sync.ResponseHandler;

import app.device3.EditTextHelper;


import session.SessionManager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.Calendar;

// 需要在 AndroidManifest.xml 中添加此 Activity
public class LockPermissionShareActivity extends AppCompatActivity {

    private static final String TAG = "LockPermissionShare";

    // UI 组件
    public TextView nameView, macView;
    public EditText userInput, remarkInput;
    public MaterialButton saveButton;
    public RadioGroup modeGroup;
    public CheckBox boundCheck, localCheck;
    public Button shareButton;
    public TextView statusText, tipText;
    
    // NumberPicker 组件
    public NumberPicker startYearPicker, startMonthPicker, startDayPicker, 
                          startHourPicker, startMinutePicker;
    public NumberPicker endYearPicker, endMonthPicker, endDayPicker, 
                          endHourPicker, endMinutePicker;
    
    public RadioButton modeOption;

    public LinearLayout optionLayout, timeLayout;
    public CheckBox exclusiveCheck;


    // 业务数据
    public String lockMac;
    public String lockName;
    public long controllerId;
    public int lockIndex;
    public boolean bound = false;

    public ApiRequester permissionApi;
    public String bindingCode;

    /**
     * Bound to the main looper, so tasks posted here, such as the delayed status refresh from
     * initViews, run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    // Result Launchers
    public ActivityResultLauncher resultLauncher;
    public ActivityResultLauncher secondResultLauncher;

    public LockApi accessApi;
    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Layout inflation comes first; if it throws, the activity shows the error and closes
        // before any field or view is touched.
        super.onCreate(savedInstanceState);
        
        try {
            setContentView(R.layout.activity_lock_permission_share);
        } catch (Exception e) {
            String errorMsg = EditTextHelper.logErrorAndCreateBuilder(e, TAG, "设置布局失败", "页面加载失败: ").append(e.getMessage()).toString();
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 获取传递的参数
        lockMac = getIntent().getStringExtra("lock_mac");
        lockName = getIntent().getStringExtra("lock_name");
        // Missing extras leave controllerId and lockIndex at -1, which later code treats as "not
        // supplied": controllerId <= 0 triggers a lookup and lockIndex < 0 lets loadDeviceInfo
        // take the index from the controller.
        controllerId = getIntent().getLongExtra("controller_id", -1);
        lockIndex = getIntent().getIntExtra("lock_index", -1);
        getIntent().getIntExtra("permission_type", 0);

        // The lock MAC is the only required extra; without it there is nothing to share and the
        // screen closes at once.
        if (TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化 API 客户端
        initApiClients();

        // 初始化 Result Launchers
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new LockPermissionShareListener(this, 0));
        // Both launchers are registered here inside onCreate because AndroidX requires
        // registerForActivityResult to be called before the activity reaches the STARTED state.
        secondResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new LockPermissionShareListener(this, 1));

        // 初始化视图（必须在 loadDeviceInfo 之前）
        try {
            // Views must exist before the lookups below, because the permission checks write to
            // shareButton, userInput and tipText, and loadDeviceInfo posts a UI refresh.
            initViews();
        bindListeners();
        } catch (Exception e) {
            String errorMsg = EditTextHelper.logErrorAndCreateBuilder(e, TAG, "初始化视图失败", "初始化失败: ").append(e.getMessage()).toString();
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 加载设备信息（在 initViews 之后）
        if (controllerId <= 0) {
            // The gateway path is taken whenever accessApi was built; the local store is only a
            // fallback when API setup failed.
            if (accessApi != null && !TextUtils.isEmpty(lockMac)) {
                // 从网关获取设备信息
                String userNum = (String) SessionManager.getInstance().userId;
                // Without a logged-in user the request is keyed by the device's ANDROID_ID, and by
                // "guest" if that is null or the lookup throws.
                if (TextUtils.isEmpty(userNum)) {
                    try {
                        userNum = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        if (userNum == null) userNum = "guest";
                    } catch (Exception e) {
                        userNum = "guest";
                    }
                }
                accessApi.getLockDetail(lockMac, userNum, new ResponseHandler(12, this));
            } else {
                // 从本地数据库加载
                loadDeviceInfo();
            }
        }

        // 检查分享权限：只有管理员才能分享权限
        String currentUserNum = (String) SessionManager.getInstance().userId;
        // The share decision goes in order: no session user hides sharing; a locally stored shared
        // lock allows it only when its ownerId equals the current user; a stored non-shared lock
        // allows it; with no local record, permissionApi is asked remotely and sharing stays
        // hidden if that client is missing.
        if (TextUtils.isEmpty(currentUserNum)) {
            // 未登录，隐藏分享按钮
            shareButton.setVisibility(android.view.View.GONE);
            userInput.setEnabled(false);
            tipText.setText("请先登录才能分享权限");
        } else {
            // 从本地数据库查询门锁的 ownerId 来判断是否是管理员
            BluetoothDevice deviceData = DeviceManager.getInstance(this).getDevice(lockMac);
            
            if (deviceData != null) {
                // 如果是共享设备，检查是否是 owner（管理员）
                if (deviceData.isShared()) {
                    // 检查当前用户是否是管理员
                    String ownerId = deviceData.getOwnerId();
                    // An empty ownerId never matches, so a shared lock with no recorded owner is
                    // treated as not administered by this user.
                    boolean isAdmin = !TextUtils.isEmpty(ownerId) && ownerId.equals(currentUserNum);
                    if (!isAdmin) {
                        // 成员不能分享权限
                        shareButton.setVisibility(android.view.View.GONE);
                        userInput.setEnabled(false);
                        tipText.setText("只有管理员可以分享权限");
                    } else {
                        // 管理员，显示分享按钮
                        shareButton.setVisibility(android.view.View.VISIBLE);
                        userInput.setEnabled(true);
                    }
                } else {
                    // 非共享设备，显示分享按钮
                    shareButton.setVisibility(android.view.View.VISIBLE);
                    userInput.setEnabled(true);
                }
            } else {
                // 如果本地数据库没有数据，从网关查询
                if (permissionApi != null && !TextUtils.isEmpty(lockMac)) {
                    permissionApi.submitTask(lockMac, currentUserNum, new PermissionCheckCallback(3, this, currentUserNum));
                } else {
                    // 无法验证权限，默认隐藏分享按钮
                    shareButton.setVisibility(android.view.View.GONE);
                    userInput.setEnabled(false);
                    tipText.setText("无法验证权限，请稍后重试");
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar up arrow enabled in initViews; it simply closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds all views, fills lock name and MAC, seeds the start pickers with the current time and
     * the end pickers with the same time one day later, and attaches the picker, refresh and touch
     * handlers.
     */
    public final void initViews() {
        // 设置 Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("门锁权限分享");
        }

        // 门锁信息
        nameView = findViewById(R.id.nameView);
        macView = findViewById(R.id.macView);

        // 用户和备注
        userInput = findViewById(R.id.userInput);
        remarkInput = findViewById(R.id.remarkInput);
        saveButton = findViewById(R.id.saveButton);

    
        modeGroup = findViewById(R.id.modeGroup);
        RadioButton alwaysOption = findViewById(R.id.btnTypeNoEndTime);
        modeOption = findViewById(R.id.timeOption);
        optionLayout = findViewById(R.id.optionLayout);
        exclusiveCheck = findViewById(R.id.exclusiveCheck);
        timeLayout = findViewById(R.id.timeLayout);

        // NumberPicker 初始化（开始时间）
        startYearPicker = findViewById(R.id.startYearPicker);
        startMonthPicker = findViewById(R.id.startMonthPicker);
        startDayPicker = findViewById(R.id.startDayPicker);
        startHourPicker = findViewById(R.id.startHourPicker);
        startMinutePicker = findViewById(R.id.startMinutePicker);
        LinearLayout startTimeLayout = findViewById(R.id.startTimeLayout);

        // NumberPicker 初始化（结束时间）
        endYearPicker = findViewById(R.id.endYearPicker);
        endMonthPicker = findViewById(R.id.endMonthPicker);
        endDayPicker = findViewById(R.id.endDayPicker);
        endHourPicker = findViewById(R.id.endHourPicker);
        endMinutePicker = findViewById(R.id.endMinutePicker);

        // 设备模式
        statusText = findViewById(R.id.statusText);
        boundCheck = findViewById(R.id.boundCheck);
        localCheck = findViewById(R.id.localCheck);
        shareButton = findViewById(R.id.shareButton);
        tipText = findViewById(R.id.tipText);

        // Falls back to showing the MAC as the title when no lock name was passed.
        nameView.setText(lockName != null ? lockName : lockMac);
        macView.setText("MAC: " + lockMac);

        // 默认状态
        boundCheck.setChecked(false);
        localCheck.setChecked(false);

        // 获取当前时间并设置默认值
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, e.g. Dec 31 plus one day gives Jan 1
        // of the next year, so the end pickers always get a valid date.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        // 开始时间选择器
        startYearPicker.setMinValue(2024);
        startYearPicker.setMaxValue(2099);
        startYearPicker.setValue(now.get(Calendar.YEAR));

        startMonthPicker.setMinValue(1);
        startMonthPicker.setMaxValue(12);
        // Calendar months are 0-based, while the pickers use 1 to 12, hence the +1 here and the
        // month - 1 in updateDayRange.
        startMonthPicker.setValue(now.get(Calendar.MONTH) + 1);

        startDayPicker.setMinValue(1);
        startDayPicker.setMaxValue(31);
        startDayPicker.setValue(now.get(Calendar.DAY_OF_MONTH));

        startHourPicker.setMinValue(0);
        startHourPicker.setMaxValue(23);
        startHourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));

        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(59);
        startMinutePicker.setValue(now.get(Calendar.MINUTE));

        // 结束时间选择器
        endYearPicker.setMinValue(2024);
        endYearPicker.setMaxValue(2099);
        endYearPicker.setValue(tomorrow.get(Calendar.YEAR));

        endMonthPicker.setMinValue(1);
        endMonthPicker.setMaxValue(12);
        endMonthPicker.setValue(tomorrow.get(Calendar.MONTH) + 1);

        endDayPicker.setMinValue(1);
        endDayPicker.setMaxValue(31);
        endDayPicker.setValue(tomorrow.get(Calendar.DAY_OF_MONTH));

        endHourPicker.setMinValue(0);
        endHourPicker.setMaxValue(23);
        endHourPicker.setValue(tomorrow.get(Calendar.HOUR_OF_DAY));

        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
        endMinutePicker.setValue(tomorrow.get(Calendar.MINUTE));

        // 设置月份显示（去掉前导0）
        String[] months = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        startMonthPicker.setDisplayedValues(months);
        endMonthPicker.setDisplayedValues(months);

        // 添加年月变化的监听器，自动调整日期
        startYearPicker.setOnValueChangedListener(new LockPermissionPickerListener(this, 1));
        startMonthPicker.setOnValueChangedListener(new LockPermissionPickerListener(this, 0));
        endYearPicker.setOnValueChangedListener(new LockPermissionPickerListener(this, 3));
        endMonthPicker.setOnValueChangedListener(new LockPermissionPickerListener(this, 2));

        // 初始化日期范围
        updateDayRange(startMonthPicker, startYearPicker, startDayPicker);
        updateDayRange(endMonthPicker, endYearPicker, endDayPicker);

        // 日期和时间选择器的值变化监听
        NumberPicker[] valuePickers = {startDayPicker, startHourPicker, startMinutePicker,
                                       endDayPicker, endHourPicker, endMinutePicker};
        for (NumberPicker picker : valuePickers) {
            picker.setOnValueChangedListener(new PickerValueChangeListener(this, picker));
        }

        // 延迟刷新状态
        mainHandler.postDelayed(new LockPermissionShareTask(this, 0), 100);

        // Runs the client setup a second time, so accessApi and permissionApi are replaced by new
        // instances built on the same ApiClient singleton.
        initApiClients();

        // 点击空白区域清除输入框焦点
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // The touch listener goes on the activity's content root, so taps that no child view
            // consumes reach it.
            rootView.setOnTouchListener(new InputTouchListener(0, this));
        }
    }

    /**
     * 从本地数据库加载设备信息
     */
    public final void loadDeviceInfo() {
        // 从远程控制器管理器获取控制器信息
        RemoteControllerManager remoteManager = RemoteControllerManager.getInstance();
        // The manager singleton is initialised with this context before any lookup.
        remoteManager.init(this);

        RemoteController controller = remoteManager.findControllerByLockMac(lockMac);

        if (controller != null) {
            // A matching controller marks the lock as bound and supplies controllerId and
            // bindingCode, which refreshGatewayStatus uses to choose gateway mode.
            controllerId = controller.controllerId;

            // 如果 lockIndex 是从 extra 传入的（>= 0），就优先用 extra 的值
            // 否则才从 controller 中查找
            if (lockIndex < 0) {
                lockIndex = controller.getLockIndex(lockMac);
            }

            bound = true;
            bindingCode = controller.deviceId;
        } else {
            // 如果本地也没有找到，不应该影响用户操作
            bound = false;
            Log.w(TAG, "本地也未找到关联的遥控器: lockMac=" + lockMac);
        }

        // The view refresh goes through runOnUiThread, so it also runs correctly when this method
        // is called off the main thread.
        runOnUiThread(new LockPermissionShareTask(this, 1));
    }

    /**
     * Must run after initViews, since every listener is attached to a view found there.
     */
    public final void bindListeners() {
        // 时间选项选择变化时显示/隐藏时间选择器
        modeGroup.setOnCheckedChangeListener(new RadioVisibilityListener(this, 0));

        exclusiveCheck.setOnCheckedChangeListener(new ChipCheckedDispatcher(this, 1));

        // 分享用户输入框焦点变化时全选文本
        userInput.setOnFocusChangeListener(new FocusSelectListener(0));

        saveButton.setOnClickListener(new ShareClickListener(this, 0));

        shareButton.setOnClickListener(new ShareClickListener(this, 1));
    }

    /**
     * 根据月份和年份更新日期选择器的范围
     */
    public static void updateDayRange(NumberPicker monthPicker, NumberPicker yearPicker, NumberPicker dayPicker) {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();

        Calendar calendar = Calendar.getInstance();
        // Day 1 is used so that setting the year and month never overflows into the next month
        // before the maximum is read.
        calendar.set(year, month - 1, 1);

        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMaxValue(maxDay);

        // 如果当前值超过最大值，调整当前值
        if (dayPicker.getValue() > maxDay) {
            dayPicker.setValue(maxDay);
        }
    }

    /**
     * 使用反射设置 NumberPicker 中间数字加粗，失败时遍历子视图设置
     */
    public static void applyBoldToPicker(NumberPicker picker) {
        int i = 0;
        try {
            Method getChildAtMethod = picker.getClass().getDeclaredMethod("getChildAt", int.class);
            getChildAtMethod.setAccessible(true);
            View middleView = (View) getChildAtMethod.invoke(picker, 1);
            if (middleView instanceof TextView) {
                ((TextView) middleView).setTypeface(null, android.graphics.Typeface.BOLD);
            }
        } catch (Exception e) {
            try {
                for (; i < picker.getChildCount(); i++) {
                    View child = picker.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        if (i == 1) {
                            textView.setTypeface(null, android.graphics.Typeface.BOLD);
                        }
                    } else if (child instanceof ViewGroup) {
                        applyBoldToGroup((ViewGroup) child);
                    }
                }
            } catch (Exception ex) {
                // A failure here is only logged, so the picker keeps its normal typeface.
                Log.w(TAG, "设置 NumberPicker 文本加粗失败", ex);
            }
        }
    }

    /**
     * 应用到整个容器
     */
    public static void applyBoldToGroup(ViewGroup group) {
        // Recurses depth-first; in each group only a TextView sitting at index 1 is bolded, so
        // TextViews at other positions are left unchanged.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // 在 3 个数字的 Picker 中，中间位置（索引 1）是当前值
                if (i == 1) {
                    textView.setTypeface(null, android.graphics.Typeface.BOLD);
                }
            } else if (child instanceof ViewGroup) {
                applyBoldToGroup((ViewGroup) child);
            }
        }
    }

    /**
     * 刷新网关连接状态
     */
    public final void refreshGatewayStatus() {
        // 检查是否有关联的网关或 controllerId
        boolean hasGateway = bound || !TextUtils.isEmpty(bindingCode) || controllerId > 0;

        // With no gateway, only the local checkbox is shown and it is forced on, so a share can
        // only grant Bluetooth access.
        if (!hasGateway) {
            // 没有关联的网关，默认为本地模式（蓝牙权限分享）
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("网关状态：未绑定蓝牙网关（只能分享本地蓝牙开锁权限）");
            statusText.setTextColor(Color.parseColor("#FF9800"));

            boundCheck.setVisibility(View.GONE);
            boundCheck.setChecked(false);

            localCheck.setVisibility(View.VISIBLE);
            localCheck.setChecked(true);
        } else {
            // 有关联的网关，是网关模式
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("网关状态：已绑定蓝牙网关");

            statusText.setTextColor(Color.parseColor("#4CAF50"));

            // In gateway mode both options are shown and the gateway option is preselected; the
            // local checkbox keeps whatever checked state it already had.
            boundCheck.setVisibility(View.VISIBLE);
            localCheck.setVisibility(View.VISIBLE);

            // 默认选中网关模式
            boundCheck.setChecked(true);
        }
    }

    /**
     * 执行权限分享
     */
    public final void sendPermission( String targetUserNum, boolean bleAllowed, long expiresAt, long startsAt, boolean remoteAllowed) {
        // Without a requester or a lock MAC, the failure is reported on the UI thread and no
        // request is sent.
        if (permissionApi == null || TextUtils.isEmpty(lockMac)) {
            runOnUiThread(new LockPermissionShareTask(this, 2));
            return;
        }

        // 获取当前用户信息
        String operatorId = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(operatorId)) {
            // Without a session user, the operator is identified by ANDROID_ID, mirroring the
            // lookup fallback in onCreate but without the "guest" default.
            operatorId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        // 目标用户信息
        String targetUserName = EditTextHelper.getTrimmedText(remarkInput);
        // A blank remark makes the target's user number double as the display name.
        if (TextUtils.isEmpty(targetUserName)) {
            targetUserName = targetUserNum;
        }

        // 调用网关 API 分享权限
        new Thread(new SharePermissionTask2(permissionApi, new MultiCallback(10, this), lockMac,
                                            targetUserNum, operatorId, targetUserName,
                                            expiresAt, startsAt, bleAllowed, remoteAllowed)).start();
    }

    /**
     * Builds both API wrappers on the shared ApiClient; if init throws, the error is logged and
     * any client not yet built stays null, which the null checks in onCreate and sendPermission
     * rely on.
     */
    public final void initApiClients() {
        try {
            ApiClient client = ApiClient.getInstance();
            client.init(this);
            accessApi = new LockApi(client);
            permissionApi = new ApiRequester(client);
        } catch (Exception e) {
            Log.e(TAG, "API客户端初始化失败", e);
        }
    }

}
