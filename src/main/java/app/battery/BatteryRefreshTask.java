/*
 * Runs one of two unrelated background jobs chosen by taskType. Type 0 refreshes a lock's battery
 * through a BatteryInfoManager. It runs BatteryFetchTask type 0 and then type 1 on the default
 * async pool, blocking on each with get(). On the first valid answer it sets the source code,
 * stores the reading in the manager's cache and pushes the level to the main view model. Otherwise
 * it returns cached data with an error callback, or it reports a timeout diagnostic, signals an
 * error and returns null. Any other type sends an SMS code for a LoginViewModel, with lockId
 * holding the phone number.
 */
package app.battery;

import app.device.cache.BatteryCache;
import app.crash.DiagnosticContext;
import app.device2.DeviceRepositoryViewModel;
import app.diagnostics.DiagnosticManager;
import app.lock.MainViewUpdater;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.login.LoginViewModel;
import app.login.SmsCodeResult;
import app.util.LogUtil;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * 异步任务
 * 
 * 类型0：刷新电池信息，依次尝试蓝牙直连、服务器API和缓存回退三级策略
 * 其他类型：为登录页面发送短信验证码
 */
public final class BatteryRefreshTask implements Supplier {
    // 设备ID（发送验证码时为手机号）
    public final String lockId;

    // 任务类型
    public final int taskType;
    // 任务所属对象（BatteryInfoManager 或 LoginViewModel）
    public final Object owner;
    
    /**
     * 构造函数
     * 
     * @param taskType 任务类型
     * @param owner 任务所属对象
     * @param lockId 设备锁ID或手机号
     */
    public BatteryRefreshTask(int taskType, Object owner, String lockId) {
        this.lockId = lockId;
        this.owner = owner;
        this.taskType = taskType;
    }
    
    /**
     * 执行任务
     * 
     * @return 类型0返回BatteryInfo（失败返回null），其他类型返回SmsCodeResult
     */
    @Override
    public Object get() {
        switch(this.taskType){
            case 0:
                String lockId = this.lockId;
                // owner is cast to BatteryInfoManager here and to LoginViewModel in the other
                // branch. Both casts sit outside the try blocks, so an owner that does not match
                // taskType throws ClassCastException from get().
                BatteryInfoManager manager = (BatteryInfoManager) this.owner;
                
                try {
                    // A null store skips strategies 1 and 2 and goes straight to the cache lookup.
                    DeviceStore dataStore = manager.store;
                    BatteryCache cache = manager.cache;
                    
                    // 策略1: 从蓝牙直接读取电量
                    if (dataStore != null) {
                        try {
                            // supplyAsync without an executor runs on ForkJoinPool.commonPool, and
                            // get() waits with no time limit. A failure inside the task arrives as
                            // ExecutionException and is caught below.
                            CompletableFuture<BatteryInfo> bleFuture = CompletableFuture.supplyAsync(
                                new BatteryFetchTask(dataStore, lockId, 0));
                            
                            BatteryInfo bleBatteryInfo = bleFuture.get();
                            // BatteryFetchTask type 0 returns null in every path, so this test
                            // fails and control passes to strategy 2.
                            if (bleBatteryInfo != null && bleBatteryInfo.valid) {
                                BatteryInfo info = bleBatteryInfo;
                                info.source = 1; // BLE
                                // 更新缓存
                                cache.put(lockId, info);
                                
                                // 通知界面更新电量
                                MultiCallback callbacks = manager.callbacks;
                                if (callbacks != null) {
                                    int level = info.batteryLevel;
                                    // The view model is reached through callbacks.target cast to
                                    // DiagnosticManager, then its activityHolder cast to
                                    // MainViewUpdater. A null holder or view model skips the UI
                                    // update but still returns the reading.
                                    MainViewUpdater holder = (MainViewUpdater) ((DiagnosticManager) callbacks.target).activityHolder;
                                    if (holder != null) {
                                        DeviceRepositoryViewModel viewModel = holder.activity.mainViewModel;
                                        if (viewModel != null && lockId != null) {
                                            viewModel.updateBattery(level, lockId);
                                        }
                                    }
                                }
                                return info;
                            }
                        } catch (Exception bleError) {
                            Log.w("BatteryInfoManager", "从蓝牙获取电量信息失败，尝试服务器: lockId=" + lockId, bleError);
                        }
                        
                        // 策略2: 如果蓝牙读取失败，调用服务器API刷新数据
                        try {
                            DeviceStore finalDataStore = manager.store;
                            // 不设置超时，等待服务器返回结果
                            CompletableFuture<BatteryInfo> apiFuture = CompletableFuture.supplyAsync(
                                new BatteryFetchTask(finalDataStore, lockId, 1));
                            // Blocks until BatteryFetchTask type 1 returns, which includes its own
                            // wait of up to five seconds for the server plus the database lookup.
                            BatteryInfo serverBattery = apiFuture.get();
                            if (serverBattery != null && serverBattery.valid) {
                                BatteryInfo info = serverBattery;
                                // Any valid result from type 1 is labelled 3 here, including one
                                // built from the local database with source 2.
                                info.source = 3; // SERVER
                                // 更新缓存
                                cache.put(lockId, info);
                                
                                // 通知界面更新电量
                                MultiCallback callbacks = manager.callbacks;
                                if (callbacks != null) {
                                    int level = info.batteryLevel;
                                    MainViewUpdater holder = (MainViewUpdater) ((DiagnosticManager) callbacks.target).activityHolder;
                                    if (holder != null) {
                                        DeviceRepositoryViewModel viewModel = holder.activity.mainViewModel;
                                        if (viewModel != null && lockId != null) {
                                            viewModel.updateBattery(level, lockId);
                                        }
                                    }
                                }
                                return info;
                            }
                        } catch (Exception apiError) {
                            Log.e("BatteryInfoManager", "从服务器获取电量信息失败: lockId=" + lockId, apiError);
                        }
                    }
                    
                    // 策略3: 如果都失败，尝试返回缓存数据（即使已过期）
                    BatteryInfo cachedBatteryInfo = cache.get(lockId);
                    // The cached reading is returned even though the refresh failed, and the error
                    // callback still fires alongside it.
                    if (cachedBatteryInfo != null) {
                        Log.w("BatteryInfoManager", "刷新失败，返回缓存数据: lockId=" + lockId + 
                                ", battery=" + cachedBatteryInfo.batteryLevel + "%, age=" + cachedBatteryInfo.getAge() + "ms");
                        
                        if (manager.callbacks != null) {
                            manager.callbacks.onBatteryError(lockId, "刷新失败，显示缓存数据");
                        }
                        return cachedBatteryInfo;
                    }
                    
                    Log.e("BatteryInfoManager", "电量信息刷新完全失败: lockId=" + lockId);
                    
                    // 上报电量信息获取失败
                    try {
                        // manager.callbacks is cast to Context for DiagnosticContext. A failed
                        // cast or lookup is only logged, so the error callback below still runs.
                        DiagnosticContext ctx = DiagnosticContext.getInstance((Context) (Object) manager.callbacks);
                        if (ctx != null) {
                            ctx.logTimeoutError(
                                "BATTERY_INFO",
                                lockId
                            );
                        }
                    } catch (Exception e) {
                        Log.w("BatteryInfoManager", "报告超时错误失败", e);
                    }
                    
                    // Reached only when there is no live reading and no cached entry, so the
                    // caller gets null after this callback.
                    if (manager.callbacks != null) {
                        manager.callbacks.onBatteryError(lockId, "无法获取电量信息");
                    }
                    return null;
                    
                } catch (Exception e) {
                    // Catches failures from the cache or callbacks themselves and passes
                    // e.getMessage() to onBatteryError. A null message appears as the text null.
                    LogUtil.logError(e, "刷新电量信息异常: lockId=", lockId, "BatteryInfoManager");
                    if (manager.callbacks != null) {
                        manager.callbacks.onBatteryError(lockId, "刷新异常: " + e.getMessage());
                    }
                    return null;
                }
            default:
                LoginViewModel loginViewModel = (LoginViewModel) this.owner;
                String phone = this.lockId;
                
                try {
                    // 检查是否已取消
                    if (Thread.currentThread().isInterrupted() || loginViewModel.destroyed) {
                        // Either an interrupted thread or a destroyed view model cancels the send
                        // before any network call.
                        return SmsCodeResult.failure("发送已取消");
                    }
                    
                    // 调用Repository发送验证码
                    SmsCodeResult result = loginViewModel.loginRepository.sendSmsCode(phone);
                    
                    // 如果发送失败，记录日志
                    if (!result.success) {
                        // A failed send is still returned to the caller, and only the log differs.
                        Log.w("LoginViewModel", "验证码发送失败: " + result.message);
                    }
                    
                    return result;
                    
                } catch (Exception e) {
                    // 处理异常
                    Log.e("LoginViewModel", "发送验证码异常", e);
                    
                    // 判断是否是取消操作
                    if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                        // Sets the interrupt flag again so it stays visible after this method
                        // returns, then reports cancellation the same way as the pre-check.
                        Thread.currentThread().interrupt();
                        return SmsCodeResult.failure("发送已取消");
                    }
                    
                    // 将异常转换为用户提示信息
                    String friendlyMessage = app.login.BracketedText.fromException("发送验证码", e).text;
                    // Other exceptions become a failure result whose text comes from
                    // BracketedText.fromException, given the send-code action name and the
                    // exception.
                    return SmsCodeResult.failure(friendlyMessage);
                }
        }
    }
}
