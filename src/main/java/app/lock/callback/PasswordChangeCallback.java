package app.lock.callback;

import app.dispatch.MqttManager;
import app.lock.DispatchRunnable;
import app.lock.UiTaskRunnable;
import app.util.LogUtil;

import android.os.Handler;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * Resolves a gateway password change exactly once, whichever of success or failure arrives first.
 */
public final class PasswordChangeCallback {
    public final String address;
    public final RemotePasswordCallback state;

    public PasswordChangeCallback(RemotePasswordCallback state, String address) {
        this.state = state;
        this.address = address;
    }

    public final void applyPasswordChange() {
        RemotePasswordCallback state = this.state;
        boolean[] handled = (boolean[]) state.flags;
        // The shared handled flag makes success and failure mutually exclusive; a later response
        // after either one is ignored.
        if (!handled[0]) {
            handled[0] = true;
            ((Handler) state.handler).removeCallbacksAndMessages((Object)null);
            // Unregisters this address so no further gateway responses are routed to this
            // callback.
            MqttManager.getInstance().passwordCallbacks.remove(this.address);
            DeviceConfigActivity activity = state.activity;
            // The local record is updated before the upload, so the stored password already
            // matches the new one when the config is sent. In the remote flow the state's address
            // holds the new password, newPassword the lock name, and attribute, openTime, waitTime
            // and closeTime the open, wait and close times and the attribute, in that order.
            activity.device.setPassword(state.address);
            activity.deviceRepository.updateDevice(activity.device);
            DeviceConfigActivity.syncPasswordToServer(state.activity, state.address, state.newPassword, state.attribute, state.openTime, state.waitTime, state.closeTime);
            DispatchRunnable task = new DispatchRunnable(17, this);
            activity.runOnUiThread(task);
        }
    }

    /**
     * Failure path; it shares the handled flag with applyPasswordChange, so only the first
     * response has any effect.
     */
    public final void changeFailed(String message) {
        LogUtil.log("收到网关changePassword_response: 修改密码失败: ", message, "DeviceConfigActivity");
        RemotePasswordCallback state = this.state;
        boolean[] handled = (boolean[]) state.flags;
        if (!handled[0]) {
            handled[0] = true;
            ((Handler) state.handler).removeCallbacksAndMessages((Object)null);
            MqttManager.getInstance().passwordCallbacks.remove(this.address);
            UiTaskRunnable task = new UiTaskRunnable(this, 21, message);
            DeviceConfigActivity activity = state.activity;
            activity.runOnUiThread(task);
        }
    }
}
