package app.timeout;

import android.os.Handler;

import app.activity.ActivityHolder;
import app.device3.DeviceAdapter;
import app.dispatch.PermissionTaskRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 混合开锁超时保护：到时仍未收到开锁结果时结束开锁流程，
 * 并在主线程清除按钮加载状态、提示超时（PermissionTaskRunnable 16）。
 */
public final class MixedUnlockTimeout implements Runnable {
    /** The unlock handler: its handler and the ToastHelper in unlockCallback. */
    public final ActivityHolder holder;
    /** Set by whichever of the unlock result and this timeout comes first. */
    public final AtomicBoolean unlockLocked;
    public final String sessionId;
    public final String deviceAddress;
    public final DeviceAdapter adapter;
    public final int kind;

    public MixedUnlockTimeout(ActivityHolder holder, AtomicBoolean unlockLocked, String sessionId,
            String deviceAddress, DeviceAdapter adapter, int kind) {
        this.holder = holder;
        this.unlockLocked = unlockLocked;
        this.sessionId = sessionId;
        this.deviceAddress = deviceAddress;
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A result that arrived first has already set the flag; then there is nothing to undo.
        if (!unlockLocked.compareAndSet(false, true)) {
            return;
        }
        ActivityHolder.getInstance().logStep(sessionId, "开锁超时");
        ActivityHolder.getInstance().endFlow(sessionId, "开锁流程");
        ((Handler) holder.handler).post(new PermissionTaskRunnable(this, deviceAddress, adapter, 16));
    }
}
