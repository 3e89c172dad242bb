/*
 * Serves several roles chosen by kind. The no-argument constructor builds a lock-sync state
 * machine that keeps a LockSyncState in an AtomicReference in holder. startSync, finishSync and
 * updateState each check the current state, then change it through setState. Other kinds use owner
 * and holder as the objects that the unlock, unlink and permission callbacks report to.
 */
package app.sync;

import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.activity.ActivityHolder;
import app.api.LockApiCallback;
import app.dispatch.PermissionTaskRunnable;
import app.lock.DispatchRunnable;
import app.lock.UnlockAllManager;
import app.lock.callback.UiRefresher;
import app.lock.sync.LockSyncState;
import app.memory.EnhancedPermissionChecker;

import app.lock.callback.DeviceOperation;
import com.telrirel.bledemo.MainActivity;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * `kind` selects the role: 2 is the lock-sync state machine. Kind 3 and the default role come
 * from the three-argument constructor. The casts on holder and owner only hold
 * for the matching role.
 */
public final class ConnectStateMachine implements DeviceOperation.OperationCallback, LockApiCallback {
    public final int kind;
    public Object holder;
    public Object owner;

    /**
     * Used for the callback roles; kind decides how the callbacks cast owner and holder.
     */
    public ConnectStateMachine(Object owner, int kind, Object holder) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
    }

    /**
     * Sync role: starts in INIT with owner left null, so setState posts no UI refresh until owner
     * is assigned a UiRefresher.
     */
    public ConnectStateMachine() {
        kind = 2;
        holder = new AtomicReference<>(LockSyncState.INIT);
    }

    @Override
    public void onCommand(String error) {
        switch (this.kind) {
            case 3:
                // Kind 3 gives the dialog and the error text to PermissionTaskRunnable 11, run on
                // the MainActivity held by the checker, so the dialog is handled on the UI thread.
                AlertDialog dialogHolder = (AlertDialog) holder;
                EnhancedPermissionChecker checker = (EnhancedPermissionChecker) owner;
                ((MainActivity) checker.holder).runOnUiThread(new PermissionTaskRunnable(11, this, dialogHolder, error));
                break;
            default:
                // Other kinds only log: owner's target is the lock MAC and holder the gateway id,
                // and the message says the unlink failure is ignored and deletion goes on.
                Log.w("DeviceManager",
                        "取消关联失败(忽略继续删除): lockMac="
                        + (String) ((ActivityHolder) owner).target + ", gatewayId=" + (String) holder + ", error=" + error);
                break;
        }
    }

    @Override
    public void onResult(String error) {
        // Case-insensitive check: "ok" becomes "OK" and counts as success, "timeout" does not;
        // holder is the device key the manager is told about.
        boolean success = error.toUpperCase().contains("OK");
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, success);
    }

    @Override
    public void onError(String error) {
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, false);
    }

    @Override
    public void onSuccess2(Object response) {
        Object lockMac = ((ActivityHolder) owner).target;
    }

    @Override
    public void onFailure() {
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, false);
    }

    /**
     * Only SYNCING may move to SYNC_COMPLETED; from any other state it logs a warning and the
     * state stays.
     */
    public void finishSync() {
        AtomicReference<LockSyncState> atomicRef = (AtomicReference<LockSyncState>) holder;
        LockSyncState current = atomicRef.get();
        if (current == LockSyncState.SYNCING) {
            this.setState(LockSyncState.SYNC_COMPLETED);
        } else {
            Log.w("LockSyncStateMachine", "无法从 " + current + " 转换到 SYNC_COMPLETED");
        }
    }

    /**
     * Only READY_TO_SYNC may move to SYNCING; other states log and stay as they are.
     */
    public void startSync() {
        AtomicReference atomic = (AtomicReference) this.holder;
        LockSyncState current = (LockSyncState) atomic.get();
        if (current == LockSyncState.READY_TO_SYNC) {
            this.setState(LockSyncState.SYNCING);
            return;
        }
        Log.w("LockSyncStateMachine", "无法从 " + current + " 转换到 SYNCING，当前状态不允许同步");
    }

    /**
     * Moves the sync one step on: READY_TO_SYNC to SYNCING when a sync scan starts, SYNCING to
     * SYNC_COMPLETED when it ends. Other states are left as they are.
     */
    public void updateState() {
        LockSyncState current = (LockSyncState) ((AtomicReference) this.holder).get();
        if (current == LockSyncState.READY_TO_SYNC) {
            startSync();
        } else if (current == LockSyncState.SYNCING) {
            finishSync();
        }
    }

    public void setState(LockSyncState newState) {
        // getAndSet stores the new state and returns the previous one, so setting the same state
        // again does nothing more.
        LockSyncState old = (LockSyncState) ((AtomicReference) holder).getAndSet(newState);
        if (old != newState) {
            Objects.toString(old);
            Objects.toString(newState);

            UiRefresher callback = (UiRefresher) this.owner;
            if (callback != null) {
                Objects.toString(old);
                Objects.toString(newState);
            }

            // 延迟 300ms 通知回调
            if (newState == LockSyncState.READY_TO_SYNC) {
                UiRefresher uiCallback = (UiRefresher) this.owner;
                if (uiCallback != null) {
                    // Only a change into READY_TO_SYNC reaches this, and a null owner posts
                    // nothing.
                    uiCallback.activity.mainHandler.postDelayed(new DispatchRunnable(25, uiCallback), 300L);
                }
            }
        }
    }
}
