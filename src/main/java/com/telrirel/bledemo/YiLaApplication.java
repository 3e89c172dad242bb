/*
 * Starts the application and runs its setup in phases, each isolated so that one failing step is
 * logged without stopping the rest. onCreate stores the static instance and calls
 * initAppComponents, which runs three phases in order: infrastructure, core features, then
 * sensitive features. The last phase runs only when "privacy_policy_accepted" in the "app_config"
 * preferences is true. Before each phase a start time is put into startupTracker.cache under the
 * phase name, and logInitDuration is called afterwards with the same name. initInfrastructure sets
 * infrastructureManager, which the memory and terminate callbacks read, and each of them checks it
 * for null first.
 */
package com.telrirel.bledemo;

import app.activity.MemoryManager;
import app.api.ApiClient;
import app.crash.CrashHandler;
import app.diagnostics.DiagnosticManager;
import app.dispatch.MqttConfig;
import app.dispatch.MqttManager;
import app.dispatch.SortOrderManager;
import app.flags.FlagHolder;
import app.flags.InfrastructureManager;
import app.memory.ApiResult;
import app.memory.AppPrefs;
import app.memory.EnhancedPermissionChecker;
import session.SessionManager;
import app.permission.share.RemoteControllerManager;
import app.device.cache.BatteryCache;
import app.unlock.HybridUnlockManager;
import com.telrirel.bledemo.push.PushManager;
import com.telrirel.bledemo.push.PushMessageHandler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 应用程序入口
 * 
 * 按阶段初始化基础设施、核心功能和敏感功能，通过 FlagHolder 控制各内部模块。
 */
public class YiLaApplication extends Application {

    // 全局实例
    public static YiLaApplication instance;
    
    // 基础设施管理器实例
    public InfrastructureManager infrastructureManager;
    
    // 应用启动时间追踪器
    public BatteryCache startupTracker;

    // 是否已初始化敏感功能、安全敏感的功能
    public boolean sensitiveFeaturesReady = false;

    /**
     * 初始化核心功能组件
     */
    public final void initCoreFeatures() {
        // This outer catch takes both the rethrown ApiClient failure and any Error, so
        // initCoreFeatures returns normally in every case and initAppComponents goes on to the
        // next phase.
        try {
            // 初始化用户管理器
            try {
                // Each step has its own try, so a failing session setup does not keep the API
                // client or the later steps from running.
                SessionManager.getInstance().init(this);
            } catch (Exception e) {
                Log.e("YiLaApplication", "用户管理器初始化失败", e);
            }
            
            // 初始化统一的API客户端 - 核心依赖，使用专门的异常处理
            RuntimeException apiClientFailure = null;
            try {
                // init must run before connect. If either call fails, the exception is rethrown as
                // fatal after the remaining core steps run, and the outer Throwable handler catches
                // and logs it.
                ApiClient apiClient = ApiClient.getInstance();
                apiClient.init(this);
                apiClient.connect();
            } catch (Exception e) {
                Log.e("YiLaApplication", "API客户端初始化失败", e);
                // The original exception is kept as the cause, so the log entry at the outer catch
                // still shows where init or connect failed.
                apiClientFailure = new RuntimeException("核心组件 ApiClient 初始化失败，应用无法运行", e);
            }
            
            // 初始化远程控制器管理器
            try {
                RemoteControllerManager.getInstance().init(this);
            } catch (Exception e) {
                Log.e("YiLaApplication", "远程控制器管理器初始化失败", e);
            }
            
            // 初始化增强权限检查器
            try {
                // Only a field is assigned here; no init method is called on the checker.
                EnhancedPermissionChecker.getInstance().context = getApplicationContext();
            } catch (Exception e) {
                Log.e("YiLaApplication", "增强权限检查器初始化失败", e);
            }
            
            // 初始化权限请求管理器
            try {
                ApiResult.getInstance();
                // The returned preferences object is not kept; the call is made for its effect of
                // opening the "permission_request_manager" preferences file.
                getApplicationContext().getSharedPreferences("permission_request_manager", Context.MODE_PRIVATE);
            } catch (Exception e) {
                Log.e("YiLaApplication", "权限请求管理器初始化失败", e);
            }

            // The throw is inside the outer try, so it lands in the Throwable catch below and is
            // logged there, not passed to the caller.
            if (apiClientFailure != null) {
                throw apiClientFailure;
            }
            
        } catch (Throwable e) {
            Log.e("YiLaApplication", "核心功能初始化发生严重错误", e);
        }
    }
    
    /**
     * 初始化安全敏感的功能，用户同意了隐私协议，才进行初始化
     */
    public final void initSensitiveFeatures() {
        // Repeat calls do nothing once a full pass has set the flag. If an Error escapes to the
        // outer catch, the flag stays false and a later call retries every step.
        if (sensitiveFeaturesReady==true) {
            Log.w("YiLaApplication", "敏感功能已初始化，跳过");
            return;
        }
        
        Log.e("YiLaApplication", "=== 开始初始化敏感功能 ===");
        
        try {
            // 初始化 MQTT 客户端
            Log.e("YiLaApplication", "=== 准备加载 MQTT 配置 ===");
            try{
                // A null config is not an exception: it is logged below, MQTT setup is skipped,
                // and the later steps still run.
                MqttConfig config = MqttConfig.loadFromAssets(this);
                Log.e("YiLaApplication", "=== MQTT 配置加载结果: " + (config == null ? "NULL" : "成功") + " ===");
                if (config != null) {
                    Log.e("YiLaApplication", "=== 开始初始化 MQTT 客户端 ===");
                    MqttManager.getInstance().initialize(this, config);
                    Log.e("YiLaApplication", "=== MQTT客户端初始化完成 ===");
                } else {
                    Log.e("YiLaApplication", "MQTT配置加载失败(返回null)，无法初始化客户端");
                }
            }catch (Exception e){
                Log.e("YiLaApplication", "MQTT客户端初始化失败", e);
            }

            // 阿里云短信验证码服务
            try {
                // 初始化敏感权限请求管理器
                ApiResult.init(this);
                // 初始化阿里云短信服务
                SortOrderManager.getInstance().initSmsService(this);
            } catch (Exception e) {
                Log.e("YiLaApplication", "阿里云短信服务初始化失败", e);
            }
            
            // 初始化混合开锁管理器（需要 Context）
            try {
                // Both assignments share one try, so if the first throws, AppPrefs never receives
                // its context.
                HybridUnlockManager.getInstance().context = getApplicationContext();
                // 初始化安全偏好管理器
                AppPrefs.getInstance().context = getApplicationContext();
            } catch (Exception e) {
                Log.e("YiLaApplication", "混合开锁管理器初始化失败", e);
            }

            // 初始化推送（个推/vivo/HMS），推送Token注册到服务器
            try {
                // init runs before the callback is set; if init throws, no message handler is
                // registered.
                PushManager.getInstance().init(this);
                PushManager.getInstance().setMessageCallback(new PushMessageHandler(this));
            } catch (Exception e) {
                Log.e("YiLaApplication", "推送初始化失败", e);
            }
            
            // The flag is set even when individual steps above failed and were only logged, so
            // those steps are not retried by a later call.
            sensitiveFeaturesReady = true;
            
        } catch (Throwable e) {
            Log.e("YiLaApplication", "敏感功能初始化发生严重错误", e);
        }
    }

    /**
     * 按阶段初始化应用组件，并记录各阶段的开始时间
     */
    public final void initAppComponents() {
        // A single try covers tracker setup and all phases: if getInstance or the cast of cache
        // throws, every later phase is skipped, because this catch ends the method.
        try {
            // 初始化启动时间追踪器
            startupTracker = BatteryCache.getInstance(this);
            ((ConcurrentHashMap) startupTracker.cache).put("Infrastructure", System.currentTimeMillis());
            // 初始化基础设施组件
            initInfrastructure();
            // The key passed here must match the key stored just before the phase, or the phase's
            // start time is not paired with it.
            startupTracker.logInitDuration("Infrastructure");
            // 初始化核心功能组件
            ((ConcurrentHashMap) startupTracker.cache).put("CoreFeatures", System.currentTimeMillis());
            initCoreFeatures();
            startupTracker.logInitDuration("CoreFeatures");

            // With no stored value, didAgree is false, so on a fresh install the sensitive phase
            // and its timing entry are both skipped.
            SharedPreferences sp = getSharedPreferences("app_config",Context.MODE_PRIVATE); //本地保存
            boolean didAgree = sp.getBoolean("privacy_policy_accepted", false); //默认不同意

            //隐私协议同意后，才进行敏感功能的初始化
            if (didAgree){
                // 初始化敏感数据安全功能
                ((ConcurrentHashMap) startupTracker.cache).put("SensitiveFeatures", System.currentTimeMillis());
                initSensitiveFeatures();
                startupTracker.logInitDuration("SensitiveFeatures");
            }

        } catch (Throwable e) {
            // Any Throwable from the phases or the tracker calls is logged here and not passed on
            // to onCreate.
            Log.e("YiLaApplication", "应用初始化失败", e);
        }
    }

    /**
     * 初始化基础设施组件
     */
    public final void initInfrastructure() {
        try {
            // 获取基础设施管理器实例
            InfrastructureManager manager;
            // Creation and publishing happen under the class lock. Two threads that both use this
            // block therefore get one shared instance, and its fields are filled before instance
            // is set.
            synchronized (InfrastructureManager.class) {
                if (InfrastructureManager.instance == null) {
                    InfrastructureManager created = new InfrastructureManager();
                    created.bluetoothChecker = new AtomicBoolean(false);
                    created.lockManager = getApplicationContext();
                    InfrastructureManager.instance = created;
                }
                // instance is read inside the lock, so an instance created by another thread is
                // reused rather than replaced.
                manager = InfrastructureManager.instance;
            }
            // If anything above throws, this field stays null, and onLowMemory, onTrimMemory and
            // onTerminate skip their work.
            infrastructureManager = manager;
            
            // 配置特性开关控制各内部模块
            FlagHolder flagHolder = new FlagHolder();
            
            // 高级功能开关（默认关闭）
            flagHolder.isMemoryManagementEnabled = false;    // 内存管理功能
            // All four switches are set on a fresh holder before it reaches initialize below.
            flagHolder.isCrashLoggerEnabled = false;         // 崩溃日志功能
            
            // 基础功能开关（默认开启）
            flagHolder.isDeviceFeatureEnabled = true;        // 设备管理功能
            flagHolder.isDiagnosticEnabled = true;           // 诊断功能
            
            // 初始化基础设施
            manager.initialize(flagHolder);
            
            // 记录应用启动会话
            InfrastructureManager current = infrastructureManager;
            try {
                // The metrics field is cast at runtime; a null value skips the event, and a failed
                // cast is caught just below, so the session-start record cannot fail the
                // infrastructure phase.
                DiagnosticManager diagnosticManager = (DiagnosticManager) current.metrics;
                if (diagnosticManager != null) {
                    diagnosticManager.recordEvent(0L, "session_start");
                }
            } catch (Exception e) {
                Log.e("InfrastructureManager", "处理会话开始事件失败", e);
            }
            
        } catch (Exception e) {
            Log.e("YiLaApplication", "基础设施初始化失败", e);
        }
    }

    /**
     * 应用入口
     */
    @Override
    public final void onCreate() {
        // The superclass call comes first, before instance is set and any setup runs.
        super.onCreate();
        
        // 设置全局实例
        instance = this;
        
        // 记录应用启动开始
        Log.e("YiLaApplication", "=== YiLaApplication onCreate 开始 ===");
        
        //记录设备信息
        String brand = Build.BRAND;
        String model = Build.MODEL;
        
        // initAppComponents already catches Throwable itself, so this catch is a second layer that
        // keeps startup from crashing.
        try {
            // 初始化应用组件
            initAppComponents();
        } catch (Throwable e) {
            Log.e("YiLaApplication", "YiLaApplication onCreate发生严重错误", e);
            // 不抛出异常，避免影响应用启动
        }
    }
    
    /**
     * 低内存处理
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        try {
            Log.w("YiLaApplication", "系统内存不足，执行内存清理");
            
            // 执行内存清理
            InfrastructureManager manager = this.infrastructureManager;
            if (manager != null) {
                // Whatever cleanup cleanMemory performs is delegated entirely to the manager.
                manager.cleanMemory();
            }
            
        } catch (Exception e) {
            Log.e("YiLaApplication", "低内存处理失败", e);
        }
    }
    
    /**
     * 应用终止时的处理
     */
    @Override
    public final void onTerminate() {
        super.onTerminate();
        try {
            // 关闭基础设施
            InfrastructureManager manager = this.infrastructureManager;

            if (manager != null) {
                try {
                    // All three shutdown steps share one try, in this order: stop monitoring,
                    // release the crash handler, record the event. If an earlier step throws, the
                    // later ones are skipped. A null module is passed over without error.
                    MemoryManager memoryManager = (MemoryManager) manager.macSet;
                    if (memoryManager != null) {
                        memoryManager.stopMonitoring();
                    }
                    CrashHandler crashHandler = (CrashHandler) manager.syncTask;
                    if (crashHandler != null) {
                        crashHandler.release();
                    }
                    DiagnosticManager diagnosticManager = (DiagnosticManager) manager.metrics;
                    if (diagnosticManager != null) {
                        diagnosticManager.recordEvent(0L, "infrastructure_shutdown");
                    }
                } catch (Exception e) {
                    Log.e("InfrastructureManager", "关闭基础设施失败", e);
                }
            }
        } catch (Exception e) {
            Log.e("YiLaApplication", "关闭基础设施失败", e);
        }
    }
    
    /**
     * 内存修剪级别处理
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            InfrastructureManager manager = this.infrastructureManager;
            
            // Any level at or above TRIM_MEMORY_RUNNING_MODERATE (5) triggers cleanup. For
            // example, TRIM_MEMORY_UI_HIDDEN (20) or TRIM_MEMORY_COMPLETE (80) cleans memory,
            // while a level below 5 does nothing.
            if (manager != null && level >= TRIM_MEMORY_RUNNING_MODERATE ) {
                manager.cleanMemory();
            }
            
        } catch (Exception e) {
            Log.e("YiLaApplication", "内存修剪处理失败", e);
        }
    }
}
