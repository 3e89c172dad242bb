/*
 * Drives the login screen's views for a LoginActivity: it looks up and checks the widgets, sets
 * their initial state, validates the phone number and verification code typed by the user, and
 * shows errors, success messages and status text. initUi must run first, since it fills the view
 * fields through findViews; the other methods check those fields for null and skip or log when
 * they are missing. Work from any thread goes through runOnUiThread, which runs at once on the
 * main thread and otherwise posts to mainHandler. releaseResources clears every view field, the
 * activity and the handler, after which work from worker threads is dropped with a warning.
 */
package app.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ui.LoginActivity;
import com.telrirel.bledemo.ui.WebViewActivity;

import app.activity.BatteryUploadCallback;
import app.activity.MemoryManager;
import app.activity.MemorySnapshot;
import app.crash.CrashHandler;
import app.crash.ErrorLogger;
import app.diagnostics.DiagnosticManager;

/**
 * UI管理类，负责登录界面的UI操作
 */
public final class LoginUIManager {
    private static final String TAG = "LoginUIManager";

    // UI组件引用
    public EditText phoneInput;
    public EditText codeInput;
    public Button loginButton;
    public Button sendCodeButton;
    public TextView statusText;
    public TextView registerHintView;
    public TextView agreementHintView;
    public CheckBox agreeCheckBox;
    public TextView agreementText;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;

    // UI状态标记
    public boolean uiConfigured = false;
    /**
     * Set by checkMemoryStatus when the memory level is 2, 3 or 4; while true, releaseResources
     * requests an extra GC before clearing references.
     */
    public boolean lowMemoryMode = false;
    /**
     * Time of the last memory check in ms; the initial 0 lets the first checkMemoryStatus call run
     * at once.
     */
    public long lastMemoryCheckTime = 0L;

    // WebView打开状态
    public long lastWebViewOpenTime = 0L;

    // 主线程Handler
    public Handler mainHandler;

    // 内存管理器
    public MemoryManager memoryMonitor;

    // 父Activity引用
    public LoginActivity activity;

    /**
     * The handler is bound to the main looper so posts from worker threads reach the UI thread; if
     * the MemoryManager lookup throws, memoryMonitor stays null and checkMemoryStatus skips its
     * work.
     */
    public LoginUIManager(LoginActivity activity) {
        this.activity = activity;

        // 初始化主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());

        // 初始化内存监控
        try {
            this.memoryMonitor = MemoryManager.getInstance(activity);
        } catch (Exception e) {
            Log.e(TAG, "初始化内存管理器失败", e);
        }
    }

    /**
     * Expects the view fields filled by initUi; before that every view is null and the null checks
     * leave both branches with nothing visible to do. Failures go to ErrorLogger at level 7, the
     * same level reportError uses.
     */
    public void configureUi(boolean enabled) {
        this.uiConfigured = enabled;

        try {
            if (enabled) {
                showLoginLayout();
            } else {
                if (appBarLayout != null) appBarLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "配置UI失败", e);
            ErrorLogger logger = ErrorLogger.getInstance(null);
            if (logger != null) {
                logger.log(7, "UI配置失败: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the activity is alive and all six required views are found. Steps run
     * in order: memory check, view lookup, view check, button reset (which also installs the
     * agreement links) and a resource preload; any exception is sent to both ErrorLogger and
     * CrashHandler and yields false.
     */
    public boolean initUi() {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Log.w(TAG, "Activity状态异常，无法初始化UI");
                return false;
            }

            checkMemoryStatus();

            // 查找视图组件
            if (!findViews()) {
                Log.e(TAG, "UI组件获取失败");
                return false;
            }

            // 验证所有关键组件
            if (phoneInput == null || loginButton == null || sendCodeButton == null ||
                    codeInput == null || agreeCheckBox == null || agreementText == null) {
                Log.e(TAG, "关键UI组件初始化失败");
                reportError("UI初始化失败: 关键UI组件未找到");
                return false;
            }

            resetButtons();

            // 预加载关键资源（优化UI性能）
            try {
                try {
                    if (activity != null) {
                        activity.getString(R.string.register_url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "预加载关键资源失败", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "优化UI性能失败", e);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "UI初始化异常", e);
            reportError("UI初始化异常: " + e.getMessage());

            // 记录崩溃信息
            try {
                CrashHandler crashHandler = CrashHandler.getInstance(activity);
                if (crashHandler != null) {
                    crashHandler.reportHandledException("UI初始化", e);
                }
            } catch (Exception ex) {
                Log.e(TAG, "CrashHandler处理异常失败", ex);
            }
            return false;
        }
    }

    /**
     * Makes up to three lookup passes; a pass succeeds only when phoneInput, codeInput, both
     * buttons, agreeCheckBox and agreementText are all non-null, while statusText, the two hint
     * views, appBarLayout and toolbar may stay null.
     */
    public boolean findViews() {
        final int MAX_RETRY = 3;

        for (int i = 1; i <= MAX_RETRY; i++) {
            try {
                phoneInput = activity.findViewById(R.id.phone_input);
                codeInput = activity.findViewById(R.id.code_input);
                loginButton = activity.findViewById(R.id.login_button);
                sendCodeButton = activity.findViewById(R.id.send_code);
                statusText = activity.findViewById(R.id.status_text);
                registerHintView = activity.findViewById(R.id.register_hint);
                agreementHintView = activity.findViewById(R.id.agreement_hint);
                agreeCheckBox = activity.findViewById(R.id.agree_register);
                agreementText = activity.findViewById(R.id.agreement_text);
                appBarLayout = activity.findViewById(R.id.app_bar);
                toolbar = activity.findViewById(R.id.toolbar);

                // 基础验证
                if (phoneInput == null || loginButton == null || sendCodeButton == null
                        || codeInput == null || agreeCheckBox == null || agreementText == null) {
                    Log.w(TAG, "UI组件获取不完整，第" + i + "次尝试失败");
                    // Sleeps 50 ms only between passes, never after the third, so a lookup that
                    // fails every time blocks the calling thread for at most 100 ms.
                    if (i < MAX_RETRY) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and abandons the remaining passes, so
                            // findViews returns false.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } else {
                    return true;
                }

            } catch (Exception e) {
                Log.e(TAG, "UI组件获取第" + i + "次尝试异常", e);
                // Exceptions on earlier passes start the next pass without sleeping; one on the
                // third pass is rethrown to the caller, where initUi's catch reports it.
                if (i == MAX_RETRY) {
                    throw e;  // 最后一次尝试失败时抛出异常
                }
            }
        }

        Log.e(TAG, "UI组件获取失败，已重试" + MAX_RETRY + "次");
        return false;
    }

    /**
     * If setSupportActionBar or the action bar calls throw, the toolbar is set up directly
     * instead, with a back icon whose click finishes the activity unless it is already finishing.
     */
    public void showLoginLayout() {
        if (appBarLayout != null) appBarLayout.setVisibility(View.VISIBLE);

        if (toolbar != null && activity != null) {
            try {
                activity.setSupportActionBar(toolbar);
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle("登录");
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().show();
                }
            } catch (Exception e) {
                Log.e(TAG, "设置Toolbar失败", e);
                // 备用Toolbar配置
                if (toolbar != null) {
                    try {
                        toolbar.setTitle("登录");
                        toolbar.setNavigationIcon(R.drawable.back);
                        toolbar.setNavigationOnClickListener(v -> {
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        });
                    } catch (Exception ex) {
                        Log.e(TAG, "Toolbar备用配置也失败", ex);
                    }
                }
            }
        }

        if (registerHintView != null) registerHintView.setVisibility(View.GONE);
        if (agreementHintView != null) agreementHintView.setVisibility(View.GONE);
        if (statusText != null) statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Puts both buttons back to enabled with their default labels and hides the status line, then
     * re-applies the agreement links; each call replaces the text and its spans rather than adding
     * to them.
     */
    public void resetButtons() {
        try {
            if (loginButton != null) {
                loginButton.setEnabled(true);
                loginButton.setText("登录");
            } else {
                Log.w(TAG, "登录按钮为null，无法设置初始状态");
            }

            if (sendCodeButton != null) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("发送验证码");
            } else {
                Log.w(TAG, "发送验证码按钮为null，无法设置初始状态");
            }

            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }

            setPrivacyLinks();

        } catch (Exception e) {
            Log.e(TAG, "设置初始状态失败", e);
            reportError("设置初始状态失败: " + e.getMessage());
        }
    }

    public void setPrivacyLinks() {
        try {
            if (agreementText == null) return;

            // The span offsets below depend on this exact text: counting from 0, the first title's
            // 《 is at 7 and its 》 at 14, and the second title runs from 16 to 21, so changing the
            // wording means recomputing them.
            String fullText = "我已阅读并同意《用户服务协议》和《隐私政策》";
            SpannableString spannableString = new SpannableString(fullText);

            // 用户协议
            spannableString.setSpan(new AgreementSpan(this, 0), 7, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 隐私政策
            spannableString.setSpan(new AgreementSpan(this, 1), 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (agreementText != null) {
                agreementText.setText(spannableString);
                agreementText.setTextColor(0xFF333333);
                // LinkMovementMethod lets the clickable spans receive taps; the transparent
                // highlight hides the background shown while a link is pressed.
                agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                agreementText.setHighlightColor(Color.TRANSPARENT);
                agreementText.setClickable(true);
            }

        } catch (Exception e) {
            Log.e(TAG, "初始化隐私链接失败", e);
        }
    }

    /**
     * Ignores calls less than 1000 ms after the last accepted one: after an open at 5000 ms, a
     * call at 5600 returns early and one at 6000 proceeds, since 6000 - 5000 is not below 1000.
     * The timestamp is stored before the activity starts, so a failed start also blocks the next
     * second.
     */
    public static void openWebView(LoginUIManager manager, String title, String url) {
        long currentTime = System.currentTimeMillis();
        // 防止短时间内重复打开
        if (currentTime - manager.lastWebViewOpenTime < 1000) {
            return;
        }
        manager.lastWebViewOpenTime = currentTime;

        try {
            Intent intent = new Intent(manager.activity, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            manager.activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(manager.activity, "无法打开".concat(title), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "打开WebView失败", e);
        }
    }

    /**
     * Null or empty messages are replaced by a fixed placeholder and skip logging and diagnostics;
     * other messages are logged, recorded through DiagnosticManager when it is available, and
     * classified. The classification only reaches the log; ToastTask receives the message itself
     * either way.
     */
    public void showError(String message) {
        BracketedText errorMessage;
        if (message == null || message.isEmpty()) {
            errorMessage = new BracketedText("空错误消息", "LoginUI");
        } else {
            Log.w("LoginErrorHandler", "处理错误消息: LoginUI - ".concat(message));
            try {
                DiagnosticManager diagnostics = DiagnosticManager.getInstance(null);
                if (diagnostics != null) {
                    diagnostics.record("LoginUI错误: ".concat(message));
                }
            } catch (Exception e) {
                Log.w("LoginErrorHandler", "记录诊断信息失败", e);
            }
            Log.w("LoginErrorHandler", "错误分类: type=" + classifyErrorType(message) + ", level=" + classifyErrorLevel(message));
            errorMessage = new BracketedText(message, "LoginUI");
        }

        runOnUiThread(new ToastTask(this, errorMessage, 1));
    }

    /**
     * Checks keyword groups in a fixed order and returns the first match, so a message with both a
     * network word and an input word is type 1. For example 网络连接超时 gives 1, 请输入手机号 gives 2, and
     * UI初始化失败 gives 5 because lowering turns UI into ui. Anything unmatched is 6.
     */
    private int classifyErrorType(String message) {
        String msgLower = message.toLowerCase();

        if (msgLower.contains("网络") || msgLower.contains("连接") ||
                msgLower.contains("超时") || msgLower.contains("network") ||
                msgLower.contains("connect") || msgLower.contains("timeout")) {
            return 1;
        } else if (msgLower.contains("输入") || msgLower.contains("格式") ||
                msgLower.contains("验证") || msgLower.contains("手机号") ||
                msgLower.contains("验证码")) {
            return 2;
        } else if (msgLower.contains("登录") || msgLower.contains("认证") ||
                msgLower.contains("权限") || msgLower.contains("密码") ||
                msgLower.contains("用户")) {
            return 3;
        } else if (msgLower.contains("界面") || msgLower.contains("ui") ||
                msgLower.contains("视图") || msgLower.contains("初始化失败")) {
            return 5;
        }

        return 6;
    }

    /**
     * Same first-match rule: fatal words give 4, failure words 3 and warning words 2, and anything
     * else also gives 3, so 登录失败，请重试 and a message with no keyword both end up at level 3.
     */
    private int classifyErrorLevel(String message) {
        String msgLower = message.toLowerCase();

        if (msgLower.contains("致命") || msgLower.contains("严重") ||
                msgLower.contains("崩溃")) {
            return 4;
        } else if (msgLower.contains("失败") || msgLower.contains("错误") ||
                msgLower.contains("异常")) {
            return 3;
        } else if (msgLower.contains("警告") || msgLower.contains("注意")) {
            return 2;
        }

        return 3;
    }

    /**
     * 提示显示后调用：写入日志，便于排查用户看到的提示
     */
    public void onMessageShown(String message) {
        Log.i(TAG, "已显示提示: " + message);
    }

    /**
     * statusText is captured when the task is posted, not when it runs. If releaseResources runs
     * in between, the posted task still uses the captured view.
     */
    public void showStatus(String message) {
        final TextView view = statusText;
        if (view != null) {
            runOnUiThread(() -> {
                view.setVisibility(View.VISIBLE);
                view.setText(message);
            });
        } else {
            Log.w(TAG, "状态文本视图为null，无法显示状态");
        }
    }

    /**
     * Returns the trimmed number or null, and every null return has already shown an error, so
     * callers only need to stop. The pattern accepts exactly 11 digits starting with 1 and a
     * second digit from 3 to 9: 13812345678 passes, while 12812345678 and the 10-digit 1381234567
     * fail.
     */
    public String getPhoneNumber() {
        try {
            if (phoneInput == null) {
                showError("手机号输入框未找到");
                return null;
            }

            String phone = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                showError("请输入手机号");
                return null;
            }

            if (phone == null || !phone.matches("^1[3-9]\\d{9}$")) {
                showError("请输入正确的手机号");
                return null;
            }
            return phone;

        } catch (Exception e) {
            Log.e(TAG, "验证手机号输入失败", e);
            showError("获取手机号时发生错误");
            reportError("验证手机号输入失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks only that the trimmed value is non-empty; its length and characters are not checked
     * here, so any text is returned.
     */
    public String getVerifyCode() {
        try {
            if (codeInput == null) {
                showError("验证码输入框未找到");
                return null;
            }
            
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                showError("请输入验证码");
                return null;
            }
            return code;
        } catch (Exception e) {
            Log.e(TAG, "验证验证码输入失败", e);
            showError("获取验证码时发生错误");
            reportError("验证验证码输入失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs at most once per 30 s: after a check at 10000 ms, a call at 35000 returns at once and
     * one at 40000 proceeds. Only a change of mode acts: entering low mode stops the button
     * animations and requests a GC, leaving it just clears the flag, and staying in the same mode
     * does nothing more.
     */
    public void checkMemoryStatus() {
        try {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastMemoryCheckTime < 30000) {
                return;
            }
            lastMemoryCheckTime = currentTime;

            if (memoryMonitor != null) {
                BatteryUploadCallback memoryResult = memoryMonitor.getMemoryStatus();
                // 等级2、3、4视为内存紧张
                boolean isLow = memoryResult.battery == 2 ||
                        memoryResult.battery == 3 ||
                        memoryResult.battery == 4;

                if (isLow != lowMemoryMode) {
                    lowMemoryMode = isLow;
                    if (isLow) {
                        try {
                            try {
                                // 停止按钮动画
                                if (loginButton != null) loginButton.clearAnimation();
                                if (sendCodeButton != null) sendCodeButton.clearAnimation();
                            } catch (Exception e) {
                                Log.e(TAG, "禁用动画失败", e);
                            }

                            // 触发垃圾回收
                            try {
                                System.gc();
                            } catch (Exception e) {
                                Log.e(TAG, "清理UI缓存失败", e);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "启用低内存模式失败", e);
                        }
                    }
                }

                // The cast throws ClassCastException if lockMac is not a MemorySnapshot; the outer
                // catch logs it.
                String memText = String.format("%.1f%%", ((MemorySnapshot) memoryResult.lockMac).usageRatio * 100);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查内存状态失败", e);
        }
    }

    /**
     * After this, activity and mainHandler are null, so postStatus shows nothing, runOnUiThread
     * from a worker thread only logs a warning, and initUi returns false. lastMemoryCheckTime goes
     * back to 0, so the next checkMemoryStatus call passes the 30 s gate at once.
     */
    public void releaseResources() {
        try {
            // 清理内存缓存
            if (lowMemoryMode) {
                try {
                    System.gc();
                } catch (Exception e) {
                    Log.e(TAG, "清理UI缓存失败", e);
                }
            }

            // 清理UI组件引用（帮助GC）
            try {
                phoneInput = null;
                codeInput = null;
                loginButton = null;
                sendCodeButton = null;
                statusText = null;
                registerHintView = null;
                agreementHintView = null;
                agreeCheckBox = null;
                agreementText = null;
                appBarLayout = null;
                toolbar = null;
            } catch (Exception e) {
                Log.e(TAG, "清理UI组件引用失败", e);
            }

            // 清理其他引用
            try {
                activity = null;
                mainHandler = null;
                memoryMonitor = null;
            } catch (Exception e) {
                Log.e(TAG, "清理其他引用失败", e);
            }

            // 重置状态
            try {
                lowMemoryMode = false;
                lastMemoryCheckTime = 0L;
            } catch (Exception e) {
                Log.e(TAG, "重置状态失败", e);
            }

            // 最终的垃圾回收提示
            System.gc();

        } catch (Exception e) {
            Log.e(TAG, "清理资源失败", e);
        }
    }

    /**
     * On the main thread the action runs synchronously, so its exceptions are caught and reported
     * here; posted actions run later, outside this try, so exceptions they throw are not caught by
     * it.
     */
    public void runOnUiThread(Runnable action) {
        try {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                action.run();
            } else if (mainHandler != null) {
                mainHandler.post(action);
            } else {
                Log.w(TAG, "mainHandler为null，无法在UI线程执行");
            }
        } catch (Exception e) {
            Log.e(TAG, "在UI线程执行失败", e);
            reportError("在UI线程执行失败: " + e.getMessage());
        }
    }

    /**
     * On the UI thread, sets the send-code button's enabled flag to the sending argument as given
     * and its label to text.
     */
    public void postSendCodeState(String text, boolean sending) {
        if (sendCodeButton != null) {
            runOnUiThread(() -> {
                sendCodeButton.setEnabled(sending);
                sendCodeButton.setText(text);
            });
        } else {
            Log.w(TAG, "发送验证码按钮为null，无法设置状态");
        }
    }

    /**
     * 成功提示：短Toast
     */
    public void showSuccess(String message) {
        runOnUiThread(new UiMessageTask(this, message, 0));
    }

    /**
     * Shows a short Toast instead of updating statusText; activity is read when the task runs, so
     * nothing appears if releaseResources has cleared it by then.
     */
    public void postStatus(String message) {
        runOnUiThread(() -> {
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses no instance state, so it still works after releaseResources; each call logs at level 7
     * through ErrorLogger.getInstance(null), and if logging itself throws, the failure is only
     * written to logcat.
     */
    public static void reportError(String errorMsg) {
        try {
            ErrorLogger errorLogger = ErrorLogger.getInstance(null);
            if (errorLogger != null) {
                errorLogger.log(7, errorMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "记录错误信息失败", e);
        }
    }
}
