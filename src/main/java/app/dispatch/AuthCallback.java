package app.dispatch;

import android.util.Log;

import app.activity.MainActivityTask;
import app.ble.tasks.BleBroadcastReceiver;
import app.memory.EnhancedPermissionChecker;
import app.sync.PermissionCheckCallback;

import com.telrirel.bledemo.MainActivity;

/**
 * One class serves several posted tasks and the token check's result callback; kind selects the
 * role and target is cast to the type that role needs.
 * Kind 5: the main screen's delayed sync check (target is the timer that posted it).
 * Kind 22: the delayed list refresh after a lock status broadcast (target is the receiver).
 * As the token check's callback (DispatchRunnable kind 1) its target is the main screen.
 */
public final class AuthCallback implements Runnable {
    public final int kind;
    public final Object target;

    public AuthCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                // The check has fired, so the timer no longer holds a pending one to cancel.
                PermissionCheckCallback timer = (PermissionCheckCallback) target;
                if (timer.pendingChecks == this) {
                    timer.pendingChecks = null;
                }
                return;
            }
            case 22: {
                MainActivity activity = (MainActivity) ((BleBroadcastReceiver) target).getTarget();
                if (activity.pendingRefresh == this) {
                    activity.pendingRefresh = null;
                }
                activity.refreshDeviceStatus();
                return;
            }
            default:
                return;
        }
    }

    /** 用户信息获取成功：Token有效 */
    public void onSuccess() {
        Log.d("TokenCheckManager", "Token检查：Token有效");
    }

    /** 用户信息获取失败 */
    public void onCheckFailed() {
        Log.w("TokenCheckManager", "Token检查失败");
    }

    /**
     * 用户信息获取失败：服务器拒绝Token（HTTP 401）即登录已过期，主界面清除会话并回到登录页。
     * Other failures (network, rate limit) keep the session.
     */
    public void onCheckFailed(String error) {
        onCheckFailed();
        if (target instanceof MainActivity && error != null && error.contains("401")) {
            MainActivity activity = (MainActivity) target;
            EnhancedPermissionChecker expired = new EnhancedPermissionChecker(activity, null);
            // Run by the login-expired handler once the session is cleared: back to the login page.
            expired.extra = new MainActivityTask(activity, 19);
            activity.runOnUiThread(new ActionDispatcher(9, expired));
        }
    }

    /** ApiClient未初始化或请求异常，本次不检查 */
    public void onCheckSkipped() {
        Log.w("TokenCheckManager", "Token检查已跳过");
    }
}
