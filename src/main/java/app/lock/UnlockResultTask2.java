/*
 * Runnable that reports one unlock result: mode 0 handles a failure, any other mode a success.
 * Both clear the loading state for the address when a DeviceAdapter is given. Both then show a
 * toast through the ToastHelper held by the ActivityHolder that is the DiagnosticContext's owner.
 * Failures build the message from source, and successes pick one of two fixed texts by whether
 * source is "remote".
 */
package app.lock;

import android.util.Log;

import app.activity.ActivityHolder;
import app.crash.DiagnosticContext;
import app.device3.DeviceAdapter;
import app.lock.callback.ToastHelper;

import com.telrirel.bledemo.MainActivity;

/**
 * 开锁结果处理任务 (Runnable)。
 */
public final class UnlockResultTask2 implements Runnable {
    public final DiagnosticContext handler;
    public final String address;
    public final DeviceAdapter listener;
    public final String source;
    public final int mode;

    public UnlockResultTask2(DiagnosticContext crashHandler, DeviceAdapter deviceAdapter, String str, String str2, int i) {
        this.mode = i;
        this.handler = crashHandler;
        this.listener = deviceAdapter;
        this.address = str;
        this.source = str2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String str2 = address;
                DiagnosticContext handler = this.handler;
                handler.getClass();
                // In the failure path an exception from setLoading is logged and ends the task, so
                // no toast is shown.
                if (listener != null) {
                    try {
                        this.listener.setLoading(str2, false);
                    } catch (Exception e) {
                        Log.e("UnlockHandler", "处理开锁失败回调失败", e);
                        return;
                    }
                }
                String str = source;
                ActivityHolder holder = (ActivityHolder) handler.owner;
                String message = str;
                try {
                    // A source containing "ERROR" in any case is replaced by a resource string, or
                    // by the literal wrong-password text if that lookup fails; "pin_error" is
                    // replaced, "timeout" is shown as is, and a null source skips the check.
                    if (str != null && str.toUpperCase().contains("ERROR")) {
                        message = "密码错误";
                        try {
                            message = ((ToastHelper) holder.unlockCallback).activity.getString(2131755161);
                        } catch (Exception e1) {
                        }
                    }
                    // If the prefixed resource lookup fails, the fallback toast uses a fixed
                    // unlock-failed prefix with the same message.
                    try {
                        ToastHelper helper = (ToastHelper) holder.unlockCallback;
                        MainActivity containerActivity = helper.activity;
                        helper.showToast(containerActivity.getString(2131755410) + ": " + message);
                    } catch (Exception e1) {
                        ToastHelper helper = (ToastHelper) holder.unlockCallback;
                        helper.showToast("开锁失败: " + message);
                    }
                } catch (Exception e) {
                    Log.e("UnlockHandler", "处理开锁失败回调失败", e);
                }
                break;
            default:
                String str22 = address;
                String str3 = source;
                DiagnosticContext handler2 = this.handler;
                handler2.getClass();
                // The success path wraps everything in one try, so a failing setLoading also skips
                // the toast.
                try {
                    if (listener != null) {
                        listener.setLoading(str22, false);
                    }
                    // Any source other than exactly "remote", null included, is reported as a
                    // local Bluetooth unlock.
                    String message2 = "remote".equals(str3) ? "远程开锁成功" : "本地蓝牙开锁成功";
                    ActivityHolder holder2 = (ActivityHolder) handler2.owner;
                    ((ToastHelper) holder2.unlockCallback).showToast(message2);

                } catch (Exception e) {
                    Log.e("UnlockHandler", "处理开锁成功回调失败", e);
                }
                break;
        }
    }
}
