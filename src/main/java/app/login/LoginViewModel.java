/*
 * Coordinates login and verification-code requests for the login screen: it validates input, runs
 * the work on a small private thread pool and publishes progress and results through LiveData
 * fields. Each request kind has an AtomicBoolean guard so only one of that kind runs at a time,
 * and an AtomicReference to its Future so it can be cancelled. Completion goes to a
 * LoginTaskCallback built with the future. release marks the model destroyed, cancels both tasks
 * and the countdown, shuts the pool down and releases the login service; afterwards login,
 * sendCode and startCountdown start nothing.
 */
package app.login;

import app.battery.BatteryRefreshTask;
import app.lock.VerificationCountdownTimer;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.telrirel.bledemo.ui.LoginActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 登录界面的ViewModel
 * 负责管理登录数据与业务逻辑.
 */
public final class LoginViewModel {

    /**
     * Replaced on each startCountdown and cleared by release, both under lock.
     */
    public VerificationCountdownTimer countdownTimer;

    public final MutableLiveData loginInProgress = new MutableLiveData(Boolean.FALSE);
    public final MutableLiveData codeSending = new MutableLiveData(Boolean.FALSE);
    public final MutableLiveData loginResult = new MutableLiveData();
    public final MutableLiveData smsResult = new MutableLiveData();
    public final MutableLiveData countdown = new MutableLiveData(0);

    // 原子标记记录任务运行状态
    public final AtomicBoolean loginRunning = new AtomicBoolean(false);
    public final AtomicBoolean codeRunning = new AtomicBoolean(false);
    /**
     * Volatile so pool threads running LoginOrSyncTask see the write made by release.
     */
    public volatile boolean destroyed = false;

    public LoginService loginRepository;
    public final ThreadPoolExecutor executor;

    // 持有Future，用于取消任务
    public final AtomicReference<Future<?>> loginFuture = new AtomicReference<>();
    public final AtomicReference<Future<?>> codeFuture = new AtomicReference<>();
    public final ReentrantLock lock = new ReentrantLock();

    public LoginViewModel(LoginActivity activity) {
        // 初始化线程池
        this.executor = new ThreadPoolExecutor(
                1, 3, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10),
                new LoginThreadFactory(),
                new MainThreadRejectionHandler(this)
        );
        // Lets even the single core thread exit after 60 seconds idle.
        executor.allowCoreThreadTimeOut(true);

        this.loginRepository = new LoginService(activity);
    }

    // 取消登录任务，Future.cancel()中断线程
    public final void cancelLoginTask() {
        Future<?> future = loginFuture.get();
        // A completed future is neither cancelled nor cleared from the reference.
        if (future != null && !future.isDone()) {
            future.cancel(true);  // true = 中断正在执行的任务线程
            // Clears the reference only while it still holds the cancelled future, so a newer
            // future stored concurrently is left in place; the loop ends on success or once the
            // reference has changed.
            while(!loginFuture.compareAndSet(future, null)) {
                if(loginFuture.get() != future) break;
            }
        }
    }

    // 取消验证码任务，Future.cancel()中断线程
    public final void cancelCodeTask() {
        Future<?> future = codeFuture.get();
        if (future != null && !future.isDone()) {
            future.cancel(true);  // true = 中断正在执行的任务线程
            while(!codeFuture.compareAndSet(future, null)) {
                if(codeFuture.get() != future) break;
            }
        }
    }

    /**
     * 清理所有资源
     */
    public final void release() {
        // Holding the same lock as startCountdown means no timer can be created after destroyed is
        // set here.
        lock.lock();
        try {
            destroyed = true;
            cancelLoginTask();
            cancelCodeTask();

            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }

            // 关闭线程池
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                try {
                    // Waits up to 5 seconds, then forces shutdown and waits 2 more, so release can
                    // block the caller for about 7 seconds.
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        Log.w("LoginViewModel", "线程池未能在5秒内正常关闭，强制关闭");
                        executor.shutdownNow();

                        // 再次等待
                        if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                            Log.e("LoginViewModel", "线程池强制关闭失败");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.w("LoginViewModel", "等待线程池关闭被中断");
                    // Forces shutdown when the wait is interrupted and restores the interrupt flag
                    // for the caller.
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            // 清理仓库引用
            if (loginRepository != null) {
                loginRepository.release();
                loginRepository = null;
            }
        } catch (Exception e) {
            // Any failure is logged, and the finally block always releases the lock.
            Log.e("LoginViewModel", "清理资源失败", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 执行登录
     */
    public final void login(String phone, String code) {
        if (destroyed) {
            Log.w("LoginViewModel", "ViewModel已销毁，忽略登录请求");
            return;
        }

        // 原子检查并设置运行状态
        if (!loginRunning.compareAndSet(false, true)) {
            Log.w("LoginViewModel", "登录正在进行中，忽略重复请求");
            return;
        }

        // 取消旧任务并中断其线程
        cancelLoginTask();

        if (TextUtils.isEmpty(phone)) {
            loginResult.postValue(LoginResult.failure("请输入手机号"));
        } else if (!phone.matches("^1[3-9]\\d{9}$")) {
            loginResult.postValue(LoginResult.failure("请输入正确的手机号"));
        } else if (TextUtils.isEmpty(code)) {
            loginResult.postValue(LoginResult.failure("请输入验证码"));
        } else {
            postValue(loginInProgress, true);

            // 创建新任务并持有Future
            CompletableFuture<Object> future = CompletableFuture.supplyAsync(
                    new LoginOrSyncTask(this, phone, code, 0), executor
            );

            // 存储Future引用，用于后续取消
            loginFuture.set(future);

            future.whenComplete(new LoginTaskCallback(this, 1, future));
            return;
        }

        // 输入校验未通过，释放运行标记
        loginRunning.set(false);
    }

    /**
     * 发布LiveData值：主线程直接设置，其他线程投递到主线程
     */
    public final void postValue(MutableLiveData liveData, Object obj) {
        try {
            // After release, updates are dropped without any log.
            if (destroyed || liveData == null) return;

            // setValue is only allowed on the main thread; from other threads postValue queues the
            // value, and several posts before dispatch deliver only the last one.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                liveData.setValue(obj);
            } else {
                liveData.postValue(obj);
            }
        } catch (Exception e) {
            Log.e("LoginViewModel", "发布LiveData值失败", e);
        }
    }

    /**
     * 发送验证码
     */
    public final void sendCode(String phone) {
        if (destroyed) {
            Log.w("LoginViewModel", "ViewModel已销毁，忽略发送验证码请求");
            return;
        }

        // Same single-flight guard as login, using codeRunning.
        if (!codeRunning.compareAndSet(false, true)) {
            Log.w("LoginViewModel", "验证码发送正在进行中，忽略重复请求");
            return;
        }

        cancelCodeTask();

        if (TextUtils.isEmpty(phone)) {
            smsResult.postValue(SmsCodeResult.failure("请输入手机号"));
        } else if (!phone.matches("^1[3-9]\\d{9}$")) {
            smsResult.postValue(SmsCodeResult.failure("请输入正确的手机号"));
        } else {
            postValue(codeSending, true);

            // Runs the code request as a BatteryRefreshTask on the same pool as logins, so both
            // kinds share its thread and queue limits.
            CompletableFuture<Object> future = CompletableFuture.supplyAsync(
                    new BatteryRefreshTask(1, this, phone), executor
            );

            codeFuture.set(future);

            future.whenComplete(new LoginTaskCallback(this, 0, future));
            return;
        }

        // 输入校验未通过，释放运行标记
        codeRunning.set(false);
    }

    /**
     * 启动倒计时
     */
    public final void startCountdown() {
        lock.lock();
        try {
            // The old timer is cancelled before the destroyed check, so even a call made after
            // release stops a running timer.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            if (destroyed) {
                Log.w("LoginViewModel", "ViewModel已销毁，不启动倒计时");
                return;
            }

            countdownTimer = new VerificationCountdownTimer(1, this);
            countdownTimer.start();
        } finally {
            lock.unlock();
        }
    }
}
