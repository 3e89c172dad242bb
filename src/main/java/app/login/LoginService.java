/*
 * Runs phone-number login and SMS-code requests with validation, retries and a shutdown guard, and
 * through its second constructor also holds the state of one remote unlock request. In login mode
 * the first constructor builds the API objects from the shared ApiClient; login and sendSmsCode
 * pass checkReady, validate input, count themselves in activeRequests, confirm isApiAvailable and
 * then go through callWithRetry. release sets destroyed under the lock and waits for
 * activeRequests to drain. In unlock mode onUnlockResponse registers an MQTT responder under the
 * server's message id, and onUnlockFailed finishes the request once, guarded by a shared
 * AtomicBoolean.
 */
package app.login;

import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.DeviceApi;
import app.crash.CrashHandler;
import app.crash.ErrorLogger;
import app.dispatch.MqttManager;
import app.unlock.HybridUnlockManager;
import app.unlock.RemoteUnlockResponder;
import app.unlock.UnlockCallback;
import com.telrirel.bledemo.ui.LoginActivity;
import session.SessionManager;

import android.os.Handler;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Fields are typed Object or Serializable because the two constructors store different kinds of
 * values in them; each method casts a field to what its own mode stores.
 */
public final class LoginService {
    /**
     * Login mode: the LoginActivity. Unlock mode: the object whose monitor guards the completion
     * flag.
     */
    public Object activity;
    /**
     * Login mode: the CrashHandler. Unlock mode: the UnlockCallback told of failure.
     */
    public Object callback;
    /**
     * Login mode: the ReentrantLock shared by release and isApiAvailable. Unlock mode: a
     * one-element String array whose slot receives the msgId.
     */
    public final Serializable lock;
    /**
     * Login mode: set only after both API objects are built. Unlock mode: the completion flag
     * passed in by the caller, so both sides see the same value.
     */
    public final AtomicBoolean initialized;
    /**
     * Login mode: the ApiRequester. Unlock mode: the device id string.
     */
    public Object authApi;
    /**
     * Login mode: the DeviceApi. Unlock mode: the lock MAC string, also used as the pending key.
     */
    public Object smsApi;
    /**
     * Login mode: set by release. Unlock mode: a one-element Runnable array whose entry is removed
     * from the main handler on completion.
     */
    public final Serializable destroyed;
    /**
     * Login mode: the count of login and sendSmsCode calls in progress. Unlock mode: the owning
     * HybridUnlockManager.
     */
    public final Object activeRequests;

    /**
     * If ApiClient has no instance or construction throws, the failure is reported and logged and
     * initialized stays false, so every later login or sendSmsCode call returns a failure from
     * checkReady.
     */
    public LoginService(LoginActivity loginActivity) {
        lock = new ReentrantLock();
        initialized = new AtomicBoolean(false);
        destroyed = new AtomicBoolean(false);
        activeRequests = new AtomicInteger(0);
        activity = loginActivity;
        // callback is set before the try so that the catch block can report through CrashHandler.
        callback = CrashHandler.getInstance(loginActivity);
        try {
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                throw new IllegalStateException("ApiClient\u5b9e\u4f8b\u4e3anull");
            }
            authApi = new ApiRequester(apiClient);
            smsApi = new DeviceApi(apiClient);
            initialized.set(true);
        } catch (Exception e) {
            Log.e("LoginService", "LoginService\u521d\u59cb\u5316\u5931\u8d25", e);
            CrashHandler crashHandler = (CrashHandler) callback;
            if (crashHandler != null) {
                crashHandler.reportHandledException("LoginService\u521d\u59cb\u5316", e);
            }
            logError("LoginService\u521d\u59cb\u5316\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Holds the lock for the whole drain, so isApiAvailable calls wait until release ends. Setting
     * destroyed first makes new login and sendSmsCode calls fail checkReady, while calls already
     * counted get up to 50 polls of 100 ms, about 5 s, to finish; after that, or on interrupt, the
     * references are cleared anyway.
     */
    public final void release() {
        ReentrantLock reentrantLock = (ReentrantLock) lock;
        reentrantLock.lock();
        try {
            ((AtomicBoolean) destroyed).set(true);
            for (int i = 0; ((AtomicInteger) activeRequests).get() > 0 && i < 50; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt status for the caller and stops waiting early.
                    Thread.currentThread().interrupt();
                    Log.w("LoginService", "\u7b49\u5f85\u6d3b\u8dc3\u8bf7\u6c42\u5b8c\u6210\u88ab\u4e2d\u65ad");
                    break;
                }
            }
            if (((AtomicInteger) activeRequests).get() > 0) {
                Log.w("LoginService", "\u4ecd\u6709 " + ((AtomicInteger) activeRequests).get() + " \u4e2a\u6d3b\u8dc3\u8bf7\u6c42\u672a\u5b8c\u6210");
            }
            authApi = null;
            smsApi = null;
            activity = null;
            callback = null;
        } catch (Exception e2) {
            Log.e("LoginService", "\u6e05\u7406\u8d44\u6e90\u5931\u8d25", e2);
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Makes up to 3 attempts. A result counts as success when it is a LoginResult or SmsCodeResult
     * with success true, or any other non-null object, and is returned at once. A failed result is
     * retried only when isRetryableError accepts it; otherwise it is returned as is. A thrown
     * exception is retried only when its class name has Network, Connect, Socket or Timeout, or
     * its lowercased message has network, connect, timeout or one of three escaped keywords;
     * otherwise the loop breaks.
     */
    public final Object callWithRetry(Callable callable, String str) {
        Exception exception = null;
        Object obj = null;
        for (int i = 1; i <= 3; i++) {
            try {
                obj = callable.call();
                boolean z = true;
                if (obj instanceof LoginResult) {
                    z = ((LoginResult) obj).success;
                } else if (obj instanceof SmsCodeResult) {
                    z = ((SmsCodeResult) obj).success;
                } else if (obj == null) {
                    z = false;
                }
                if (z) {
                    return obj;
                } else if (!isRetryableError(i, obj)) {
                    return obj;
                }
            } catch (Exception e) {
                exception = e;
                Log.w("LoginService", str + " \u7b2c" + i + "\u6b21\u5c1d\u8bd5\u5931\u8d25", exception);
                CrashHandler crashHandler = (CrashHandler) callback;
                if (crashHandler != null) {
                    crashHandler.reportHandledException(str + "\u91cd\u8bd5" + i, exception);
                }
                String simpleName = exception.getClass().getSimpleName();
                String message = exception.getMessage();
                // Only network-related exceptions are retried
                if (!simpleName.contains("Network") && !simpleName.contains("Connect")
                        && !simpleName.contains("Socket") && !simpleName.contains("Timeout")) {
                    if (message == null) {
                        break;
                    }
                    String toLowerCase = message.toLowerCase();
                    if (!toLowerCase.contains("network") && !toLowerCase.contains("connect")
                            && !toLowerCase.contains("timeout") && !toLowerCase.contains("\u7f51\u7edc")
                            && !toLowerCase.contains("\u8fde\u63a5") && !toLowerCase.contains("\u8d85\u65f6")) {
                        break;
                    }
                }
            }
            // Backoff is attempt times 1 s: 1 s after attempt 1, 2 s after attempt 2, none after
            // attempt 3, so three retryable failures add 3 s of waiting.
            if (i < 3) {
                try {
                    Thread.sleep(i * 1000);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    Log.w("LoginService", str + " \u91cd\u8bd5\u88ab\u4e2d\u65ad");
                    break;
                }
            }
        }
        // Reached when every attempt fails, an exception is not retryable, or a sleep is
        // interrupted. obj keeps the last returned result: if attempt 1 returns a retryable
        // failure and attempt 2 throws a non-network exception, attempt 1's result is returned; if
        // the first attempt throws, the result is null.
        Log.e("LoginService", str + " \u6240\u6709\u91cd\u8bd5\u90fd\u5931\u8d25");
        if (exception != null) {
            logError(str + " \u91cd\u8bd5\u5931\u8d25: " + exception.getMessage());
        }
        return obj;
    }

    /**
     * Writes at level 7 through ErrorLogger for the stored activity; any failure, including from
     * getInstance, is caught and logged, so this never throws into its caller.
     */
    public void logError(String str) {
        try {
            ErrorLogger instance = ErrorLogger.getInstance((LoginActivity) activity);
            if (instance != null) {
                instance.log(7, str);
            }
        } catch (Exception e) {
            Log.e("LoginService", "\u8bb0\u5f55\u9519\u8bef\u4fe1\u606f\u5931\u8d25", e);
        }
    }

    /**
     * destroyed is checked first because release never clears initialized; a released service
     * therefore reports itself destroyed rather than ready.
     */
    public boolean checkReady() {
        if (((AtomicBoolean) destroyed).get()) {
            Log.w("LoginService", "\u670d\u52a1\u5df2\u9500\u6bc1\uff0c\u4e0d\u53ef\u7528");
            return false;
        } else if (initialized.get()) {
            return true;
        } else {
            Log.w("LoginService", "\u670d\u52a1\u672a\u521d\u59cb\u5316\uff0c\u4e0d\u53ef\u7528");
            return false;
        }
    }

    /**
     * Takes the same lock as release, so it waits during a drain and then sees destroyed set or
     * the APIs cleared and returns false. It also returns false if ApiClient no longer has an
     * instance.
     */
    public boolean isApiAvailable() {
        ReentrantLock reentrantLock = (ReentrantLock) lock;
        reentrantLock.lock();
        boolean z;
        try {
            if (((ApiRequester) authApi) == null) {
                z = false;
            } else if (((DeviceApi) smsApi) == null) {
                z = false;
            } else if (ApiClient.getInstance() == null) {
                z = false;
            } else {
                z = !((AtomicBoolean) destroyed).get() ? true : false;
            }
            return z;
        } catch (Exception e) {
            Log.e("LoginService", "\u68c0\u67e5API\u53ef\u7528\u6027\u5931\u8d25", e);
            z = false;
            return z;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Attempt 3 is never retryable, since no attempt follows it. Only LoginResult and
     * SmsCodeResult carry a message; any other object or a null message gives false. Example:
     * attempt 1 with message "Connect Timeout" lowercases to text containing "timeout", so it
     * returns true.
     */
    public static boolean isRetryableError(int i, Object obj) {
        boolean z = false;
        if (i >= 3) {
            return false;
        }
        String str = null;
        if (obj instanceof LoginResult) {
            str = ((LoginResult) obj).message;
        } else if (obj instanceof SmsCodeResult) {
            str = ((SmsCodeResult) obj).message;
        }
        if (str == null) {
            return false;
        }
        String toLowerCase = str.toLowerCase();
        if (toLowerCase.contains("\u7f51\u7edc") || toLowerCase.contains("\u8fde\u63a5")
                || toLowerCase.contains("\u8d85\u65f6") || toLowerCase.contains("timeout")
                || toLowerCase.contains("network") || toLowerCase.contains("connect")) {
            z = true;
        }
        return z;
    }

    /**
     * Turns a raw message into text for the user. A null or blank str gives str2 with a fixed
     * suffix. A message holding any of the first three keywords is returned unchanged. The next
     * three keywords, or "network" or "timeout" in any case, give one fixed network text; a fourth
     * keyword, "server" or "500" (case-sensitive) give one fixed server text; anything else
     * becomes str2 + ": " + str. Network checks come first, so "server timeout" gives the network
     * text. With str2 "X", "bad code" becomes "X: bad code".
     */
    public static String formatErrorMessage(LoginService loginService, String str, String str2) {
        // Dereferences loginService only so that a null argument throws NullPointerException; the
        // instance is not otherwise used.
        loginService.getClass();
        if (str != null) {
            if (!str.trim().isEmpty()) {
                if (!str.contains("\u8fc7\u4e8e\u9891\u7e41")) {
                    if (!str.contains("\u6d41\u63a7")) {
                        if (!str.contains("\u6bcf\u5c0f\u65f6\u6700\u591a")) {
                            if (!str.contains("\u7f51\u7edc")) {
                                if (!str.contains("\u8fde\u63a5")) {
                                    if (!str.contains("\u8d85\u65f6")) {
                                        if (str.toLowerCase().contains("network")) {
                                            str = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                                        } else if (str.toLowerCase().contains("timeout")) {
                                            str = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                                        } else if (str.contains("\u670d\u52a1\u5668")) {
                                            str = "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                        } else if (str.contains("server")) {
                                            str = "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                        } else if (str.contains("500")) {
                                            str = "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                        } else {
                                            str = str2 + ": " + str;
                                        }
                                    } else {
                                        str = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                                    }
                                } else {
                                    str = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                                }
                            } else {
                                str = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                            }
                        }
                    }
                }
                return str;
            }
        }
        return str2.concat("\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
    }

    /**
     * str is checked as the phone number and str2 as the code. The phone must be 11 digits, a 1
     * followed by 3 to 9: "13812345678" passes and "12812345678" fails. trim is used only for the
     * empty check, so a number with surrounding spaces fails the pattern. A null argument throws
     * from trim.
     */
    public final LoginResult login(String str, String str2) {
        if (!checkReady()) {
            return LoginResult.failure("\u670d\u52a1\u4e0d\u53ef\u7528");
        }
        ((AtomicInteger) activeRequests).incrementAndGet();
        try {
            boolean z = true;
            if (str.trim().isEmpty()) {
                Log.w("LoginService", "\u624b\u673a\u53f7\u4e3a\u7a7a");
                z = false;
            } else if (!str.matches("^1[3-9]\\d{9}$")) {
                Log.w("LoginService", "\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e: ".concat(str));
                z = false;
            } else if (str2.trim().isEmpty()) {
                Log.w("LoginService", "\u9a8c\u8bc1\u7801\u4e3a\u7a7a");
                z = false;
            }
            if (!z) {
                return LoginResult.failure("\u767b\u5f55\u53c2\u6570\u9a8c\u8bc1\u5931\u8d25");
            }
            if (!isApiAvailable()) {
                return LoginResult.failure("\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            // The cast passes a null result through, so the caller can get null when the first
            // attempt throws a non-retryable exception.
            return (LoginResult) callWithRetry(new RequestCallable(this, str, str2), "\u767b\u5f55\u8bf7\u6c42");
        } finally {
            ((AtomicInteger) activeRequests).decrementAndGet();
        }
    }

    /**
     * Same flow as login without the code check; an empty or badly formed number gives a single
     * format-error result.
     */
    public final SmsCodeResult sendSmsCode(String str) {
        if (!checkReady()) {
            return SmsCodeResult.failure("\u670d\u52a1\u4e0d\u53ef\u7528");
        }
        ((AtomicInteger) activeRequests).incrementAndGet();
        try {
            boolean z = true;
            if (str.trim().isEmpty()) {
                Log.w("LoginService", "\u624b\u673a\u53f7\u4e3a\u7a7a");
                z = false;
            } else if (!str.matches("^1[3-9]\\d{9}$")) {
                Log.w("LoginService", "\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e: ".concat(str));
                z = false;
            }
            if (!z) {
                return SmsCodeResult.failure("\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e");
            }
            if (!isApiAvailable()) {
                return SmsCodeResult.failure("\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            return (SmsCodeResult) callWithRetry(new SendCodeCallable(this, str), "\u53d1\u9001\u9a8c\u8bc1\u7801\u8bf7\u6c42");
        } finally {
            ((AtomicInteger) activeRequests).decrementAndGet();
        }
    }

    /**
     * Passes str as both of the first two arguments of SessionManager.login, along with str2.
     * Returns true only when a SessionManager instance exists and login does not throw; on an
     * exception it reports to CrashHandler if one is set and to logError.
     */
    public static boolean saveUserInfo(LoginService loginService, String str, String str2) {
        loginService.getClass();
        boolean z = true;
        try {
            SessionManager instance = SessionManager.getInstance();
            if (instance != null) {
                instance.login(str, str, str2);
            } else {
                Log.e("LoginService", "UserManager\u5b9e\u4f8b\u4e3anull");
                z = false;
            }
            return z;
        } catch (Exception e) {
            Log.e("LoginService", "\u4fdd\u5b58\u7528\u6237\u4fe1\u606f\u5931\u8d25", e);
            CrashHandler crashHandler = (CrashHandler) loginService.callback;
            if (crashHandler != null) {
                crashHandler.reportHandledException("\u4fdd\u5b58\u7528\u6237\u4fe1\u606f", e);
            }
            loginService.logError("\u4fdd\u5b58\u7528\u6237\u4fe1\u606f\u5931\u8d25: " + e.getMessage());
            z = false;
            return z;
        }
    }

    // State of a single remote unlock request issued by HybridUnlockManager
    public LoginService(HybridUnlockManager hybridUnlockManager, String str, String str2, Object obj, AtomicBoolean atomicBoolean, UnlockCallback unlockCallback, String[] strArr, Runnable[] runnableArr) {
        // The one-element arrays act as shared mutable slots: strArr[0] receives the msgId once
        // the server answers, and runnableArr[0] holds the runnable that is removed from the
        // manager's main handler on completion.
        this.activeRequests = hybridUnlockManager;
        this.authApi = str;
        this.smsApi = str2;
        this.activity = obj;
        this.initialized = atomicBoolean;
        this.callback = unlockCallback;
        this.lock = strArr;
        this.destroyed = runnableArr;
    }

    /**
     * Finishes the request at most once: compareAndSet, done under obj's monitor, lets only the
     * first completion run the cleanup. The cleanup cancels the pending runnable, drops the MQTT
     * callback for a known msgId, logs a FAILED event, clears the pending entry for the lock MAC
     * and then notifies the callback. A call after completion only writes the log line.
     */
    public void onUnlockFailed(String str) {
        Log.e("HybridUnlockManager", "\u8fdc\u7a0b\u5f00\u9501\u8bf7\u6c42\u5931\u8d25(deviceId=" + ((String) authApi) + ", lockMac=" + ((String) smsApi) + "): " + str);
        Object obj = activity;
        synchronized (obj) {
            if (initialized.compareAndSet(false, true)) {
                Runnable runnable = ((Runnable[]) destroyed)[0];
                if (runnable != null) {
                    ((Handler) ((HybridUnlockManager) activeRequests).mainHandler).removeCallbacks(runnable);
                }
                // The msgId slot stays empty until onUnlockResponse stores an id, so a failure
                // before the server answers has no MQTT callback to remove.
                if (((String[]) lock)[0] != null && !((String[]) lock)[0].isEmpty()) {
                    try {
                        MqttManager.getInstance().removeUnlockCallback(((String[]) lock)[0]);
                    } catch (Exception e) {
                        Log.e("HybridUnlockManager", "\u6e05\u7406MQTT\u54cd\u5e94\u56de\u8c03\u5931\u8d25", e);
                    }
                }
                HybridUnlockManager.logUnlockEvent((HybridUnlockManager) activeRequests, (String) smsApi, (String) authApi, "REMOTE", "FAILED", str);
                ((HybridUnlockManager) activeRequests).removePending((String) smsApi);
                if (((UnlockCallback) callback) != null) {
                    ((UnlockCallback) callback).onFailure("\u8fdc\u7a0b\u5f00\u9501\u5931\u8d25: " + str);
                } else {
                    Log.e("HybridUnlockManager", "API\u8c03\u7528\u5931\u8d25\u56de\u8c03\u65f6callback\u4e3anull\uff0c\u65e0\u6cd5\u901a\u77e5\u5931\u8d25");
                }
            }
        }
    }

    /**
     * The first check returns early if the request is already complete. The monitor is then
     * released, so the failure path below checks the flag again with compareAndSet.
     */
    public void onUnlockResponse(JSONObject jSONObject) {
        Object obj = activity;
        synchronized (obj) {
            if (initialized.get()) {
                Log.w("HybridUnlockManager", "\u8fdc\u7a0b\u5f00\u9501\u8bf7\u6c42\u6210\u529f\u4f46\u5df2\u5b8c\u6210\u6807\u5fd7\u5df2\u8bbe\u7f6e\uff0c\u8df3\u8fc7\u5904\u7406");
                return;
            }
        }
        String str = null;
        // The id is taken from msgId, then msg_id, then messageId; the first non-empty one wins,
        // so {"msg_id":"a1"} gives "a1". A parsing exception is logged and leaves str as it was.
        if (jSONObject != null) {
            try {
                str = jSONObject.optString("msgId", null);
                if (str == null || str.isEmpty()) {
                    str = jSONObject.optString("msg_id", null);
                }
                if (str == null || str.isEmpty()) {
                    str = jSONObject.optString("messageId", null);
                }
                jSONObject.toString();
            } catch (Exception e) {
                Log.e("HybridUnlockManager", "\u89e3\u6790\u670d\u52a1\u5668\u54cd\u5e94\u5931\u8d25", e);
            }
        }
        // Without an id no MQTT reply can be matched to this request, so it fails at once with the
        // same once-only cleanup as onUnlockFailed, minus the MQTT removal, since nothing was
        // registered.
        if (str == null || str.isEmpty()) {
            Log.w("HybridUnlockManager", "\u670d\u52a1\u5668\u54cd\u5e94\u4e2d\u6ca1\u6709msgId\uff0c\u65e0\u6cd5\u7b49\u5f85MQTT\u54cd\u5e94\uff0c\u964d\u7ea7\u4e3a\u5931\u8d25");
            Object obj2 = activity;
            synchronized (obj2) {
                if (initialized.compareAndSet(false, true)) {
                    Runnable runnable = ((Runnable[]) destroyed)[0];
                    if (runnable != null) {
                        ((Handler) ((HybridUnlockManager) activeRequests).mainHandler).removeCallbacks(runnable);
                    }
                    HybridUnlockManager.logUnlockEvent((HybridUnlockManager) activeRequests, (String) smsApi, (String) authApi, "REMOTE", "FAILED", "\u670d\u52a1\u5668\u54cd\u5e94\u7f3a\u5c11msgId");
                    ((HybridUnlockManager) activeRequests).removePending((String) smsApi);
                    ((UnlockCallback) callback).onFailure("\u8fdc\u7a0b\u5f00\u9501\u5931\u8d25: \u670d\u52a1\u5668\u54cd\u5e94\u683c\u5f0f\u9519\u8bef");
                }
            }
            return;
        }
        ((String[]) lock)[0] = str;
        MqttManager mqttManager = MqttManager.getInstance();
        RemoteUnlockResponder remoteUnlockResponder = new RemoteUnlockResponder(this, str);
        mqttManager.getClass();
        if (str.isEmpty()) {
            Log.e("MqttClient", "\u3010\u6ce8\u518cunlock_response\u56de\u8c03\u5931\u8d25\u3011msgId=" + str + ", callback=" + remoteUnlockResponder + ", msgId\u4e3a\u7a7a\u6216callback\u4e3anull");
        } else {
            // The responder is stored under the msgId, so a later lookup by that id finds this
            // request's RemoteUnlockResponder.
            mqttManager.unlockCallbacks.put(str, remoteUnlockResponder);
            Arrays.toString(str.getBytes());
            mqttManager.unlockCallbacks.size();
            if (mqttManager.unlockCallbacks.size() > 1) {
                mqttManager.unlockCallbacks.keySet().toString();
            }
        }
    }
}
