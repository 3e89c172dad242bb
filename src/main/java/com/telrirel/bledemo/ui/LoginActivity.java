/*
 * Drives the login screen's startup. onCreate sets up crash reporting, memory management, the
 * device compatibility check and the API client, then chooses a layout from the memory status and
 * blocks on a privacy dialog on first run. After that it reads the launching intent and either
 * sends an already logged-in user to MainActivity or builds the UI manager and view model,
 * attaches observers and click listeners, and starts memory monitoring. Helper listeners and
 * callbacks are built with this activity, and the static result handlers take it as a parameter,
 * so the public fields act as state shared with them. parseIntent has to run before
 * initComponents, because both the redirect choice and the UI setup read returnResult and fromNfc.
 */
package com.telrirel.bledemo.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.core.content.ContextCompat;
import app.activity.CompatibilityReport;
import app.activity.DeviceCompatibilityManager;
import app.activity.BatteryUploadCallback;
import app.activity.MemorySnapshot;
import app.activity.MemoryManager;
import app.api.ApiClient;
import app.crash.CrashHandler;
import app.crash.ErrorLogger;
import app.lock.AgreementLinkSpan;
import app.lock.LoginCallbackHandler;
import app.lock.LoginClickListener;
import app.lock.LoginDialogClickListener;
import app.lock.LoginMemoryListener;
import app.lock.MultiCallback;
import app.lock.VerificationCodeCallback;
import app.lock.sync.ResponseHandler;
import app.login.BracketedText;
import app.login.LoginResult;
import app.login.LoginUIManager;
import app.login.LoginViewModel;
import app.login.SmsCodeResult;
import app.login.ToastTask;
import app.permission.share.PermissionShareManager;
import session.SessionManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.push.PushManager;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 登录 Activity
 * 职责：仅处理页面启动、权限检查、组件初始化和事件分发
 * 业务逻辑由 LoginViewModel 处理，UI操作由 LoginUIManager 处理
 */
public class LoginActivity extends AppCompatActivity {
    
    public static final int IDLE = 0;

    /**
     * Created in initUiManager only after the UI manager succeeds, and released and cleared in
     * onDestroy. Until then it is null, and observeViewModel and bindEventListeners both return
     * early while it is missing.
     */
    public LoginViewModel viewModel;
    /**
     * Holds the login views. initUiManager rebuilds it on each of up to three attempts.
     * checkLoginAndRedirect also creates it, only to post the NFC status. While it is null,
     * showErrorAndExit falls back to a Toast.
     */
    public LoginUIManager uiManager;
    /**
     * Assigned in initInfrastructure and installed there as the default uncaught exception
     * handler. onDestroy clears only this field, which is why several handlers check it for null
     * before reporting.
     */
    public CrashHandler crashReporter;
    
    /**
     * Set from the return_result extra. When true, a logged-in user is not redirected, and a
     * successful login or the Up button finishes with a result instead of opening MainActivity.
     */
    public boolean returnResult = false;
    /**
     * True when the intent action is one of the three NFC discovery actions or the referrer is the
     * NFC system app. It selects goToMainFromNfc over goToMain and adds NFC status text.
     */
    public boolean fromNfc = false;
    /**
     * Cached result of hasBluetoothPermission. onResume refreshes it while it is false, and the
     * result for request code 1001 overwrites it.
     */
    public boolean permissionsGranted = false;
    public MemoryManager memoryManager;
    /**
     * Set as soon as the layout is in place, before the privacy gate. onResume only rechecks
     * permissions after this point.
     */
    public boolean startupDone = false;

    /**
     * Runs the startup steps in a fixed order and stops at the first failing step. Because
     * startupDone is set before the privacy gate, it is already true when the dialog cuts onCreate
     * short. Any Throwable, including Errors, ends in showErrorAndExit with the exception's simple
     * class name appended, for example "NullPointerException".
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        long startTime = System.currentTimeMillis();
        String deviceBrand = Build.BRAND;
        String deviceModel = Build.MODEL;
        
        try {
            if (!initInfrastructure()) {
                Log.e("LoginActivity", "基础设施初始化失败");
                showErrorAndExit("应用初始化失败");
                return;
            }
            
            checkMemoryStatus();
            
            if (!setupLayout()) {
                Log.e("LoginActivity", "布局设置失败");
                showErrorAndExit("界面加载失败");
                return;
            }
            
            startupDone = true;
            
            // A false result means the dialog was shown. This call then returns without parsing
            // the intent or building components.
            if (!showPrivacyPolicyIfNeeded()) {
                return;
            }
            
            parseIntent();
            
            initComponents();
            
            long duration = System.currentTimeMillis() - startTime;
            
        } catch (Throwable e) {
            Log.e("LoginActivity", "LoginActivity onCreate发生严重错误", e);
            // crashReporter can still be null here if initInfrastructure threw before assigning
            // it.
            if (crashReporter != null) {
                crashReporter.reportHandledException("LoginActivity.onCreate", e);
            }
            String errorMsg = "应用启动失败: " + e.getClass().getSimpleName();
            showErrorAndExit(errorMsg);
        }
    }
    
    /**
     * 检查登录状态并跳转
     * @return 是否已跳转（如果已跳转，调用者应立即返回）
     */
    public final boolean checkLoginAndRedirect() {
        // A user counts as logged in when the session singleton exists and hasPhone() returns
        // true. Callers that asked for a result are never redirected here and go on to the login
        // UI.
        try {
            SessionManager sessionMgr = SessionManager.getInstance();
            boolean isLoggedIn = sessionMgr != null && sessionMgr.hasPhone();
            
            if (isLoggedIn && !returnResult) {
                if (fromNfc) {
                    // 检测到NFC标签，正在打开设备
                    uiManager = new LoginUIManager(LoginActivity.this);
                    // The UI manager is built here only to post this message before leaving.
                    // initComponents returns before initUiManager on this path.
                    uiManager.postStatus("检测到NFC标签，正在为您打开设备");
                    
                    goToMainFromNfc();
                } else {
                    goToMain();
                }
                
                // The activity finishes right after starting MainActivity. The transition override
                // comes after finish so that the close has no animation. API 34 and above go
                // through overrideActivityTransition; older versions use overridePendingTransition(0, 0).
                finish();
                
                try {
                    if (Build.VERSION.SDK_INT >= 34) {
                        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                    } else {
                        overridePendingTransition(0, 0);
                    }
                } catch (Exception e) {
                    Log.w("LoginActivity", "设置过渡动画失败", e);
                }
                // true tells initComponents to skip all UI setup, because the activity is already
                // finishing.
                return true;
            } else if (fromNfc) {
                // Logged-out NFC launches fall through to the login UI, where initUiManager posts
                // a prompt to log in first.
                Log.w("LoginActivity", "NFC触发但用户未登录，需要先登录");
            }
            return false;
        } catch (Exception e) {
            Log.e("LoginActivity", "检查登录状态失败", e);
            
            ErrorLogger errorLogger = ErrorLogger.getInstance(this);
            if (errorLogger != null) {
                errorLogger.log(7,
                    "检查登录状态失败: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Sets up process-wide services and returns false for the failures that should abort startup.
     * A missing memory manager or ApiClient, or an exception from ApiClient.init, returns false. A
     * false quick compatibility check only logs and may show a warning; it does not fail startup.
     */
    public final boolean initInfrastructure() {
        try {
            crashReporter = CrashHandler.getInstance(this);
            // Set before the other services so that failures during the rest of startup reach the
            // crash handler. The handler is process-wide and also receives uncaught exceptions
            // from other threads.
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
            crashReporter.callback = new VerificationCodeCallback(this);
            
            memoryManager = MemoryManager.getInstance(this);
            if (memoryManager == null) {
                Log.e("LoginActivity", "内存管理器初始化失败");
                return false;
            }
            
            memoryManager.listener = new LoginMemoryListener(this);
            
            boolean compatible = DeviceCompatibilityManager.isQuicklyCompatible();
            if (!compatible) {
                Log.w("LoginActivity", "设备兼容性检查失败，但允许继续运行");
                try {
                    CompatibilityReport report = 
                        DeviceCompatibilityManager.getInstance(this).buildReport();
                    Log.w("LoginActivity", "兼容性问题详情: " + report.severeIssues);
                    // The warning appears only when the detailed report lists severe issues.
                    // Failures while building the report are logged and startup continues.
                    if (!report.severeIssues.isEmpty()) {
                        showCompatibilityWarning(report);
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "获取详细兼容性信息失败", e);
                }
            }
            
            try {
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient != null) {
                    apiClient.init(this);
                } else {
                    Log.e("LoginActivity", "ApiClient实例为null");
                    return false;
                }
            } catch (Exception e) {
                Log.e("LoginActivity", "API客户端初始化失败", e);
                crashReporter.reportHandledException("API客户端初始化", e);
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Log.e("LoginActivity", "基础设施初始化失败", e);
            ErrorLogger errorLogger = ErrorLogger.getInstance(this);
            if (errorLogger != null) {
                errorLogger.log(7, 
                    "基础设施初始化失败: " + e.getMessage());
            }
            if (crashReporter != null) {
                crashReporter.reportHandledException("基础设施初始化", e);
            }
            return false;
        }
    }
    
    /**
     * Reads the memory status once at startup and logs its warnings. When the status's battery
     * field is 2, 3 or 4 (the same values setupLayout uses to choose the optimized layout), it
     * runs the manager's cleanup and requests a GC. Exceptions are reported and swallowed, so
     * onCreate always continues.
     */
    public final void checkMemoryStatus() {
        try {
            if (memoryManager == null) {
                Log.w("LoginActivity", "内存管理器未初始化，跳过内存检查");
                return;
            }
            
            BatteryUploadCallback result = memoryManager.getMemoryStatus();
            
            // lockMac is cast to MemorySnapshot, and usageRatio is scaled to a percentage: 0.734
            // becomes "73.4%".
            String memoryPercentStr = String.format("%.1f%%", ((MemorySnapshot) result.lockMac).usageRatio * 100.0);
            
            if (result.battery == 2 ||
                result.battery == 3 ||
                result.battery == 4) {
                
                Log.w("LoginActivity", "内存紧张，执行优化措施");
                
                try {
                    if (memoryManager != null) {
                        memoryManager.cleanup();
                    }
                    // System.gc only requests a collection; the runtime may ignore it.
                    System.gc();
                } catch (Exception cleanupEx) {
                    Log.e("LoginActivity", "执行内存优化失败", cleanupEx);
                    if (crashReporter != null) {
                        crashReporter.reportHandledException("内存优化", cleanupEx);
                    }
                }
            }
            
            if (!result.warnings.isEmpty()) {
                for (String warning : result.warnings) {
                    Log.w("LoginActivity", "内存警告: " + warning);
                }
            }
            
            if (!result.suggestions.isEmpty()) {
                for (String suggestion : result.suggestions) {
                }
            }
            
        } catch (Exception e) {
            Log.e("LoginActivity", "检查内存状态失败", e);
            if (crashReporter != null) {
                crashReporter.reportHandledException("内存检查", e);
            }
        }
    }
    
    /**
     * Reads the memory status again to choose between the normal and optimized layout, and turns
     * failures into a fallback screen. Even when the fallback is shown, the method returns false,
     * so onCreate still treats the layout as failed and calls showErrorAndExit.
     */
    public final boolean setupLayout() {
        try {
            // A finishing or destroyed activity cannot take a content view, so startup aborts
            // here.
            if (isFinishing() || isDestroyed()) {
                Log.w("LoginActivity", "Activity状态异常，无法设置布局");
                return false;
            }
            
            if (memoryManager != null) {
                BatteryUploadCallback memoryResult = memoryManager.getMemoryStatus();
                if (memoryResult.battery == 2 ||
                    memoryResult.battery == 3 ||
                    memoryResult.battery == 4) {
                    return setOptimizedLayout();
                }
            }
            
            return setNormalLayout();
            
        } catch (Resources.NotFoundException e) {
            Log.e("LoginActivity", "布局文件未找到", e);
            if (crashReporter != null) {
                crashReporter.reportHandledException("布局文件加载", e);
            }
            showFallbackLayout();
            return false;
            
        } catch (OutOfMemoryError e) {
            Log.e("LoginActivity", "内存不足，无法加载布局", e);
            if (crashReporter != null) {
                crashReporter.reportHandledException("布局内存分配", e);
            }
            emergencyMemoryCleanup();
            try {
                return setOptimizedLayout();
            } catch (Exception retryEx) {
                Log.e("LoginActivity", "重试加载布局也失败", retryEx);
                showFallbackLayout();
                return false;
            }
            
        } catch (Exception e) {
            Log.e("LoginActivity", "加载布局文件失败", e);
            if (crashReporter != null) {
                crashReporter.reportHandledException("布局设置", e);
            }
            showFallbackLayout();
            return false;
        }
    }
    
    /**
     * Inflates the login layout. If inflation throws an Exception, it hands over to
     * setOptimizedLayout, which inflates the same resource again. Errors such as OutOfMemoryError
     * are not caught here and reach setupLayout's OutOfMemoryError handler.
     */
    public final boolean setNormalLayout() {
        try {
            setContentView(R.layout.login_layout);
            return true;
        } catch (Exception e) {
            Log.e("LoginActivity", "正常布局加载失败", e);
            return setOptimizedLayout();
        }
    }

    
    /**
     * Uses the same layout resource as setNormalLayout. The only difference is the emergency
     * cleanup posted to the decor view, which runs later on the main thread rather than during
     * inflation.
     */
    public final boolean setOptimizedLayout() {
        try {
            setContentView(R.layout.login_layout);
            
            try {
                getWindow().getDecorView().post(() -> {
                    try {
                        emergencyMemoryCleanup();
                    } catch (Exception e) {
                        Log.w("LoginActivity", "布局加载后清理内存失败", e);
                    }
                });
            } catch (Exception e) {
                Log.e("LoginActivity", "为低内存优化布局失败", e);
            }
            
            return true;
        } catch (Exception e) {
            Log.e("LoginActivity", "优化布局加载失败", e);
            showFallbackLayout();
            return false;
        }
    }
    
    /**
     * Builds a small view tree in code, so it does not depend on any layout resource. Retry
     * finishes this instance and starts a new one with the same intent, which reruns onCreate from
     * the beginning.
     */
    public final void showFallbackLayout() {
        try {
            Log.w("LoginActivity", "创建备用布局");
            
            LinearLayout fallbackLayout = new LinearLayout(this);
            fallbackLayout.setOrientation(LinearLayout.VERTICAL);
            fallbackLayout.setGravity(Gravity.CENTER);
            // These padding values are raw pixels, not dp.
            fallbackLayout.setPadding(50, 50, 50, 50);
            fallbackLayout.setBackgroundColor(0xFFFFFFFF);
            
            TextView errorText = new TextView(this);
            String errorMessage = "界面加载失败，请重启应用";
            errorText.setText(errorMessage);
            errorText.setTextSize(16);
            errorText.setTextColor(0xFF333333);
            errorText.setGravity(Gravity.CENTER);
            errorText.setPadding(20, 20, 20, 20);
            fallbackLayout.addView(errorText);
            
            Button retryButton = new Button(this);
            retryButton.setText("重试");
            retryButton.setOnClickListener(v -> {
                try {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("LoginActivity", "重试失败", e);
                    finish();
                }
            });
            fallbackLayout.addView(retryButton);
            
            setContentView(fallbackLayout);
            Log.w("LoginActivity", "备用布局创建成功");
            
        } catch (Exception e) {
            Log.e("LoginActivity", "创建备用布局也失败", e);
            crashReporter.reportHandledException("备用布局创建", e);
        }
    }
    
    /**
     * Second half of startup, run after the intent has been parsed. A logged-in user is redirected
     * and nothing else is built. Otherwise the UI manager and view model are created, observers
     * are attached before the click listeners are bound, and monitoring starts.
     * onRequestPermissionsResult also calls this method.
     */
    public final void initComponents() {
        if (checkLoginAndRedirect()) {
            return;
        }
        
        if (!initUiManager()) {
            Log.e("LoginActivity", "组件初始化失败");
            showErrorAndExit("界面初始化失败");
            return;
        }
        
        observeViewModel();
        
        bindEventListeners();
        
        startMemoryMonitor();
        
        // Permission state is only read here. No permission request is made from this path.
        permissionsGranted = hasBluetoothPermission();
    }
    
    /**
     * Gates startup on the privacy_policy_accepted flag in the app_config preferences. While the
     * flag is false, it shows a non-cancelable dialog with two clickable agreement spans and
     * returns false. This method never writes the flag. When the flag is true, it returns true
     * without showing any UI.
     */
    public final boolean showPrivacyPolicyIfNeeded() {
        SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
        boolean accepted = sp.getBoolean("privacy_policy_accepted", false);
        
        if (!accepted) {
            String privacyMessage = "欢迎使用易拉开门！\n\n" +
                "我们非常重视您的隐私保护和个人信息安全。在使用本应用前，请您务必仔细阅读并理解《用户服务协议》和《隐私政策》。\n\n" +
                "我们会收集您的手机号码用于账号注册与登录；收集设备MAC地址用于蓝牙门锁连接与控制；在您使用权限分享功能时，经授权后读取通讯录以方便选择联系人。\n\n" +
                "我们将严格采取安全措施保护您的信息安全。点击“同意”即表示您已阅读并接受全部条款。";
            
            SpannableString ss = new SpannableString(privacyMessage);
            
            // 设置服务协议链接
            int start1 = privacyMessage.indexOf("《用户服务协议》");
            // The span ends after the whole title, book-title brackets included: this title is 8
            // characters long, so the range is [start1, start1 + 8).
            int end1 = start1 + "《用户服务协议》".length();
            // The same span class serves both documents: 0 marks the service agreement here and 1
            // the privacy policy below.
            ss.setSpan(new AgreementLinkSpan(this, 0), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // 设置隐私政策链接
            int start2 = privacyMessage.indexOf("《隐私政策》");
            // The privacy policy title is 6 characters, brackets included.
            int end2 = start2 + "《隐私政策》".length();
            ss.setSpan(new AgreementLinkSpan(this, 1), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            TextView messageView = new TextView(this);
            messageView.setText(ss);
            // Without LinkMovementMethod, taps on the spans would not reach their click handlers.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            // Converts dp to pixels with the display density. At density 3.0, the 24 dp side
            // padding becomes 72 px and the 16 dp top padding 48 px.
            int padding = (int)(24 * getResources().getDisplayMetrics().density);
            messageView.setPadding(padding, (int)(16 * getResources().getDisplayMetrics().density), padding, 0);
            messageView.setTextSize(16);
            messageView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            messageView.setLineSpacing(0, 1.2f);
            
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("服务协议与隐私政策");
            builder.setView(messageView);
            // Back presses and taps outside cannot dismiss the dialog, so the user has to press
            // one of the two buttons.
            builder.setCancelable(false);
            // One listener class serves both buttons: it is built with 0 for the positive button
            // and 1 for the negative one.
            builder.setPositiveButton("同意", new LoginDialogClickListener(this, 0));
            builder.setNegativeButton("不同意", new LoginDialogClickListener(this, 1));
            builder.create().show();
                   
            return false;
        }
        return true;
    }

    
    /**
     * Creates the UI manager with up to three attempts, then configures it, creates the view model
     * and posts the NFC prompt. A new LoginUIManager is built on each attempt. Apart from
     * unexpected exceptions, only an initialization failure or a view-model failure returns false.
     * A configureUi failure is reported and ignored.
     */
    public final boolean initUiManager() {
        try {
            if (isFinishing() || isDestroyed()) {
                Log.w("LoginActivity", "Activity状态异常，无法初始化组件");
                return false;
            }
            
            int maxRetries = 3;
            boolean initialized = false;
            // With maxRetries 3, attempts run for i = 0, 1 and 2. A 100 ms main-thread sleep
            // follows only i = 0 and i = 1, so the worst case blocks for 200 ms.
            for (int i = 0; i < maxRetries; i++) {
                try {
                    uiManager = new LoginUIManager(LoginActivity.this);
                    if (uiManager.initUi()) {
                        initialized = true;
                        break;
                    } else {
                        Log.w("LoginActivity", "UI管理器初始化失败，重试第" + (i+1) + "次");
                        if (i < maxRetries - 1) {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    Log.e("LoginActivity", "UI管理器初始化异常，重试第" + (i+1) + "次", e);
                    crashReporter.reportHandledException("UI管理器初始化重试" + (i+1), e);
                    if (i < maxRetries - 1) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and stops retrying. initialized stays
                            // false, so the method returns false.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            
            if (!initialized) {
                Log.e("LoginActivity", "UI管理器初始化失败，已重试" + maxRetries + "次");
                return false;
            }
            
            try {
                // returnResult has already been set by parseIntent at this point.
                uiManager.configureUi(returnResult);
            } catch (Exception e) {
                Log.e("LoginActivity", "UI配置失败", e);
                crashReporter.reportHandledException("UI配置", e);
            }
            
            try {
                // The view model is created only after a UI manager exists, and observeViewModel
                // and bindEventListeners need both.
                viewModel = new LoginViewModel(LoginActivity.this);
            } catch (Exception e) {
                Log.e("LoginActivity", "ViewModel初始化失败", e);
                crashReporter.reportHandledException("ViewModel初始化", e);
                return false;
            }
            
            // Logged-in NFC launches were already redirected before this method runs, unless
            // returnResult is set.
            if (fromNfc && uiManager != null) {
                try {
                    uiManager.postStatus("检测到NFC标签，请先登录");
                } catch (Exception e) {
                    Log.w("LoginActivity", "显示NFC提示失败", e);
                }
            }
            
            return true;
            
        } catch (Exception e) {
            Log.e("LoginActivity", "组件初始化失败", e);
            ErrorLogger errorLogger = ErrorLogger.getInstance(this);
            if (errorLogger != null) {
                errorLogger.log(7, 
                    "组件初始化失败: " + e.getMessage());
            }
            crashReporter.reportHandledException("组件初始化", e);
            return false;
        }
    }

    
    /**
     * Both buttons share one listener class, built with 1 for the send-code button and 2 for the
     * login button. If either component is missing, the method returns early and the buttons stay
     * unbound.
     */
    public final void bindEventListeners() {
        if (uiManager == null || viewModel == null) {
            Log.e("LoginActivity", "组件未初始化，无法设置事件监听");
            return;
        }
        
        try {
            uiManager.sendCodeButton.setOnClickListener(new LoginClickListener(this, 1));
            
            uiManager.loginButton.setOnClickListener(new LoginClickListener(this, 2));
        } catch (Exception e) {
            Log.e("LoginActivity", "设置事件监听失败", e);
            ErrorLogger errorLogger = ErrorLogger.getInstance(this);
            if (errorLogger != null) {
                errorLogger.log(7, 
                    "设置事件监听失败: " + e.getMessage());
            }
            crashReporter.reportHandledException("事件监听设置", e);
        }
    }
    
    /**
     * Registers one observer on each of five view-model fields and passes this activity as the
     * owner. Helper classes built with this activity handle the observed values.
     */
    public final void observeViewModel() {
        if (viewModel == null || uiManager == null) {
            Log.e("LoginActivity", "组件未初始化，无法设置观察者");
            return;
        }
        
        try {
            viewModel.loginInProgress.observe(this, new ResponseHandler(13, this));
            
            viewModel.codeSending.observe(this, new MultiCallback(11, this));
            
            viewModel.loginResult.observe(this, new LoginCallbackHandler(this));
            
            viewModel.smsResult.observe(this, new VerificationCodeCallback(this));
            
            viewModel.countdown.observe(this, new LoginMemoryListener(this));
            
        } catch (Exception e) {
            Log.e("LoginActivity", "设置观察者失败", e);
            ErrorLogger errorLogger = ErrorLogger.getInstance(this);
            if (errorLogger != null) {
                errorLogger.log(7, 
                    "设置观察者失败: " + e.getMessage());
            }
            crashReporter.reportHandledException("观察者设置", e);
        }
    }
    
    /**
     * Shows the message through the UI manager when one exists, otherwise as a long Toast. It then
     * finishes the activity two seconds later on the main looper, so the message has time to
     * appear. If showing the message throws, the activity finishes at once.
     */
    public final void showErrorAndExit(String message) {
        try {
            if (uiManager != null) {
                uiManager.showError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finish();
            }, 2000);
        } catch (Exception e) {
            Log.e("LoginActivity", "错误结束Activity失败", e);
            finish();
        }
    }
    
    /**
     * Started only at the end of initComponents and stopped in onDestroy. A failure here is
     * reported but does not affect startup.
     */
    public final void startMemoryMonitor() {
        try {
            if (memoryManager != null) {
                memoryManager.startMonitoring();
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "启动内存监控失败", e);
            if (crashReporter != null) {
                crashReporter.reportHandledException("启动内存监控", e);
            }
        }
    }
    
    /**
     * Asks the memory manager to clean up, then requests garbage collection three times with 100
     * ms pauses. It runs on the calling thread: from onCreate, the posted layout task,
     * onTrimMemory or onLowMemory, it blocks the main thread for about 300 ms. An interrupt ends
     * the loop early and restores the interrupt flag.
     */
    public final void emergencyMemoryCleanup() {
        try {
            Log.w("LoginActivity", "执行紧急内存清理...");
            
            if (memoryManager != null) {
                memoryManager.cleanup();
            }
            
            for (int i = 0; i < 3; i++) {
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            Log.w("LoginActivity", "紧急内存清理完成");
        } catch (Exception e) {
            Log.e("LoginActivity", "紧急内存清理失败", e);
        }
    }

    /**
     * Scales the response to the trim level. RUNNING_MODERATE only requests a GC. RUNNING_LOW runs
     * the manager's cleanup, RUNNING_CRITICAL runs the full emergency cleanup, and the three
     * background levels run the manager's cleanup. Any other level, such as TRIM_MEMORY_UI_HIDDEN,
     * does nothing.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        try {
            switch (level) {
                case TRIM_MEMORY_RUNNING_MODERATE:
                    System.gc();
                    break;
                    
                case TRIM_MEMORY_RUNNING_LOW:
                    Log.w("LoginActivity", "内存不足（运行中）");
                    if (memoryManager != null) {
                        memoryManager.cleanup();
                    }
                    break;
                    
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    Log.w("LoginActivity", "内存严重不足（运行中）");
                    emergencyMemoryCleanup();
                    break;
                    
                case TRIM_MEMORY_BACKGROUND:
                case TRIM_MEMORY_MODERATE:
                case TRIM_MEMORY_COMPLETE:
                    if (memoryManager != null) {
                        memoryManager.cleanup();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "处理内存修剪请求失败", e);
        }
    }
    
    /**
     * Runs the full emergency cleanup and, once the UI exists, asks the user to close other apps.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        try {
            Log.w("LoginActivity", "收到低内存警告");
            emergencyMemoryCleanup();
            if (uiManager != null) {
                uiManager.showError("内存不足，请关闭其他应用");
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "处理低内存警告失败", e);
        }
    }

    /**
     * Derives returnResult and fromNfc from the launching intent, and has to run before
     * initComponents, which reads both. A null intent is replaced by an empty one, so both fields
     * end up false.
     */
    public final void parseIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                Log.w("LoginActivity", "Intent为null，使用默认值");
                intent = new Intent();
            }
            
            returnResult = intent.getBooleanExtra("return_result", false);
            
            String action = intent.getAction();
            // These strings are the standard platform actions for NDEF, tag and tech discovery.
            fromNfc = ("android.nfc.action.NDEF_DISCOVERED".equals(action) ||
                      "android.nfc.action.TAG_DISCOVERED".equals(action) ||
                      "android.nfc.action.TECH_DISCOVERED".equals(action));
            
            if (!fromNfc) {
                try {
                    Uri referrer = getReferrer();
                    String referrerStr = referrer != null ? referrer.toString() : null;
                    fromNfc = referrerStr != null && referrerStr.equals("android-app://com.android.nfc");
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "解析Intent参数失败", e);
        }
    }

    /**
     * On API 31 (S) and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT must both be granted. Below
     * that, fine location is the only permission checked. Any exception counts as not granted.
     */
    public final boolean hasBluetoothPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+
                boolean hasScanPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                boolean hasConnectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                return hasScanPermission && hasConnectPermission;
            } else {
                // Android 11及以下
                return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "❌ 检查权限状态失败", e);
            return false;
        }
    }
    
    public final void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task and
        // removes the existing task's activities, so back does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    
    /**
     * Uses the same flags as goToMain and adds the unlock_all and from_nfc extras for MainActivity
     * to read.
     */
    public final void goToMainFromNfc() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("unlock_all", true);
        intent.putExtra("from_nfc", true);
        startActivity(intent);
    }

    /**
     * Static handler that receives the activity explicitly and needs its uiManager to be non-null.
     * On success it posts a status, notifies the push and permission-share managers with
     * result.data, and then either returns RESULT_OK to a caller waiting for a result or continues
     * in completeLogin. On failure it shows result.message. Exceptions are wrapped in
     * BracketedText and shown through ToastTask on the UI thread.
     */
    public static void handleLoginResult(LoginActivity activity, LoginResult result) {
        try {
            String message = result.message;
            if (result.success) {
                activity.uiManager.postStatus("登录成功");
                PushManager.getInstance().onUserLogin();
                PermissionShareManager.getInstance().init(activity, result.data);
                if (activity.returnResult) {
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    return;
                }
                activity.completeLogin();
                return;
            }
            Log.w("LoginActivity", "登录失败: " + message);
            activity.uiManager.showError(message);
        } catch (Exception e) {
            Log.e("LoginActivity", "处理登录结果失败", e);
            LoginUIManager ui = activity.uiManager;
            BracketedText info = BracketedText.fromException("处理登录结果", e);
            ui.runOnUiThread(new ToastTask(ui, info, 0));
        }
    }

    /**
     * On success, the result's own message is posted as status text. On failure, the message is
     * shown as an error and postSendCodeState is called with the send-code label and true.
     */
    public static void handleSmsResult(LoginActivity activity, SmsCodeResult result) {
        try {
            String message = result.message;
            if (result.success) {
                activity.uiManager.postStatus(result.message);
                return;
            }
            Log.w("LoginActivity", "验证码发送失败: " + message);
            activity.uiManager.showError(message);
            activity.uiManager.postSendCodeState("发送验证码", true);
        } catch (Exception e) {
            Log.e("LoginActivity", "处理发送验证码结果失败", e);
            LoginUIManager ui = activity.uiManager;
            BracketedText info = BracketedText.fromException("处理发送验证码结果", e);
            ui.runOnUiThread(new ToastTask(ui, info, 0));
        }
    }

    /**
     * Records just_logged_in and the current time in the login_state preferences with apply(),
     * which writes asynchronously. It then starts permission sync with a callback bound to this
     * activity. On the success path this method does not navigate itself. If anything throws, it
     * shows the error, goes to MainActivity directly (the NFC variant when fromNfc is set) and
     * finishes.
     */
    public final void completeLogin() {
        try {
            String phone = SessionManager.getInstance().userPhone;
            
            SharedPreferences prefs = getSharedPreferences("login_state", MODE_PRIVATE);
            prefs.edit()
                .putBoolean("just_logged_in", true)
                .putLong("login_time", System.currentTimeMillis())
                .apply();
            
            PermissionShareManager.getInstance().syncPermissions(
                new LoginCallbackHandler(LoginActivity.this));
            
        } catch (Exception e) {
            Log.e("LoginActivity", "同步权限失败", e);
            LoginUIManager ui = uiManager;
            BracketedText info = BracketedText.fromException("同步权限", e);
            ui.runOnUiThread(new ToastTask(ui, info, 0));
            
            if (fromNfc) {
                goToMainFromNfc();
            } else {
                goToMain();
            }
            finish();
        }
    }

    /**
     * The Up button acts as a cancel: a caller waiting for a result receives RESULT_CANCELED
     * before the activity finishes. Other items go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (returnResult) {
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only request code 1001 and logs any other code. It counts granted entries and treats
     * a missing grantResults entry as denied: three permissions with results [GRANTED, DENIED]
     * give 1 of 3. Only when every permission is granted is permissionsGranted set true; otherwise
     * it is set false and a warning is shown.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode == 1001) {
                int totalPermissions = permissions.length;
                int grantedCount = 0;
                
                for (int i = 0; i < totalPermissions; i++) {
                    String permission = permissions[i];
                    boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    
                    String shortName = permission.substring(permission.lastIndexOf('.') + 1);
                    
                    if (isGranted) {
                        grantedCount++;
                    }
                }
                
                if (grantedCount == totalPermissions) {
                    
                    permissionsGranted = true;
                    
                    Toast.makeText(this, "权限授权成功", Toast.LENGTH_SHORT).show();
                    
                    // The UI counts as built only when uiManager and viewModel both exist.
                    // Otherwise initComponents runs again from the login check.
                    boolean uiInit = (uiManager != null && viewModel != null);
                    if (!uiInit) {
                        initComponents();
                    }
                } else {
                    Log.w("LoginActivity", "⚠️ 部分权限被拒绝，但允许继续使用");
                    
                    permissionsGranted = false;
                    
                    showPermissionWarning();
                    
                    boolean uiInit = (uiManager != null && viewModel != null);
                    if (!uiInit) {
                        initComponents();
                    }
                }
            } else {
                Log.w("LoginActivity", "收到未知的权限请求结果: requestCode=" + requestCode);
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "❌ 处理权限请求结果失败", e);
            Toast.makeText(this, "处理权限结果失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            permissionsGranted = false;
            initComponents();
        }
    }
    

    /**
     * Joins the report's severe issues and suggestions into one bulleted message and shows it as a
     * long Toast; with no severe issues it shows nothing. For issues [A] and suggestions [B], the
     * message is the header, a blank line, "• A", a blank line, the suggestion header and "• B".
     */
    public final void showCompatibilityWarning(CompatibilityReport report) {
        try {
            List<String> warnings = report.severeIssues;
            List<String> suggestions = report.suggestions;
            
            if (warnings.isEmpty()) {
                return;
            }
            
            StringBuilder message = new StringBuilder();
            message.append("检测到设备兼容性问题，但应用仍可继续使用：\n\n");
            for (String warning : warnings) {
                message.append("• ").append(warning).append("\n");
            }
            if (!suggestions.isEmpty()) {
                message.append("\n建议：\n");
                for (String suggestion : suggestions) {
                    message.append("• ").append(suggestion).append("\n");
                }
            }
            
            Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
            Log.w("LoginActivity", "显示兼容性警告: " + message.toString());
        } catch (Exception e) {
            Log.e("LoginActivity", "显示兼容性警告失败", e);
        }
    }
    
    /**
     * 显示权限警告提示
     */
    public final void showPermissionWarning() {
        try {
            String message;
            
            // Uses the same API 31 split as hasBluetoothPermission: Bluetooth wording from S
            // onward and location wording below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                message = "⚠️ 蓝牙权限未完全授权\n\n" +
                         "部分功能可能受限：\n" +
                         "• 无法扫描蓝牙设备\n" +
                         "• 无法连接门锁\n\n" +
                         "您可以在 设置 > 应用权限 中手动授权";
            } else {
                message = "⚠️ 位置权限未授权\n\n" +
                         "部分功能可能受限：\n" +
                         "• 无法扫描附近的蓝牙设备\n" +
                         "• 无法自动发现门锁\n\n" +
                         "您可以在 设置 > 应用权限 中手动授权";
            }
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            
            // Newlines are replaced with spaces so the log entry stays on one line.
            Log.w("LoginActivity", "⚠️ 显示权限警告: " + message.replace("\n", " "));
            
        } catch (Exception e) {
            Log.e("LoginActivity", "❌ 显示权限警告失败", e);
        }
    }


    /**
     * After startup, each resume rechecks Bluetooth permission while it is still false. This picks
     * up grants made in system settings while the activity was in the background.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        try {
            if (memoryManager != null) {
                BatteryUploadCallback memoryResult = memoryManager.getMemoryStatus();
            }
            
            if (startupDone && !permissionsGranted) {
                permissionsGranted = hasBluetoothPermission();
            }
            
        } catch (Exception e) {
            Log.e("LoginActivity", "onResume内存检查失败", e);
        }
    }

    /**
     * Stops memory monitoring, releases and nulls the view model and UI manager, then drops the
     * crash handler and memory manager references. The crash handler stays installed as the
     * default uncaught exception handler; only this field is cleared. The static result handlers
     * read uiManager, so they need it to be non-null.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (memoryManager != null) {
                memoryManager.stopMonitoring();
            }
            
            if (viewModel != null) {
                viewModel.release();
                viewModel = null;
            }
            
            if (uiManager != null) {
                uiManager.releaseResources();
                uiManager = null;
            }
            
            crashReporter = null;
            memoryManager = null;
            System.gc();
            
            long destroyTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            Log.e("LoginActivity", "清理资源失败", e);
        }
    }
}
