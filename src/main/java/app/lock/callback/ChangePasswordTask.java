/*
 * Starts a password change through a remote gateway from the main thread. It checks the activity
 * is still alive and shows a toast. It then schedules a 10-second timeout (PermissionTaskRunnable)
 * and builds a RemotePasswordCallback; both share the same completedFlag, originMsgId and Handler.
 * The network work (app.api.ChangePasswordTask) runs on a new thread and reports back through that
 * callback.
 */
package app.lock.callback;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiHolder;
import app.dispatch.PermissionTaskRunnable;
import com.telrirel.bledemo.DeviceConfigActivity;

// 远程修改密码任务
public final class ChangePasswordTask implements Runnable {

    /**
     * Reaches the DeviceConfigActivity; the timing and attribute fields are passed unchanged to
     * the new callback.
     */
    public final RemotePasswordCallback owner;
    public final String lockMac;
    public final String gatewayId;
    public final String userId;
    public final String lockPassword;
    public final String oldPassword;
    public final String newPassword;
    public final int attribute;
    public final int openTime;
    public final int waitTime;
    public final int closeTime;

    public ChangePasswordTask(RemotePasswordCallback owner, String lockMac, String gatewayId,
                              String userId, String lockPassword, String oldPassword, String newPassword,
                              int attribute, int openTime, int waitTime, int closeTime) {
        this.owner = owner;
        this.lockMac = lockMac;
        this.gatewayId = gatewayId;
        this.userId = userId;
        this.lockPassword = lockPassword;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.attribute = attribute;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
    }

    @Override
    public void run() {
        DeviceConfigActivity a = this.owner.activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        if (a.isFinishing() || a.isDestroyed()) return;
        Toast.makeText(a, "正在通过远程网关修改密码...", Toast.LENGTH_SHORT).show();
        ApiClient apiClient = ApiClient.getInstance();
        ApiHolder holder = new ApiHolder();
        holder.client = apiClient;
        // One-element arrays give the timeout runnable and the callback shared, mutable state that
        // both can read and write.
        boolean[] completedFlag = new boolean[]{false};
        // Bound to the main looper, so the timeout runs on the UI thread; the same handler goes to
        // the callback.
        Handler handler = new Handler(Looper.getMainLooper());
        String[] originMsgId = new String[]{null};
        Runnable timeoutRunnable = new PermissionTaskRunnable(a, completedFlag, originMsgId, 20);
        // The timeout fires 10000 ms after the request is started.
        handler.postDelayed(timeoutRunnable, 10000L);
        RemotePasswordCallback remoteCallback = new RemotePasswordCallback(a, completedFlag,
                handler, originMsgId, oldPassword, newPassword, attribute, openTime, waitTime, closeTime);
        // Qualified with its package because it has the same simple name as this class.
        app.api.ChangePasswordTask changeTask = new app.api.ChangePasswordTask(holder, lockMac, gatewayId, userId,
                lockPassword, oldPassword, remoteCallback);
        // Runs the request off the UI thread.
        new Thread(changeTask).start();
    }
}
