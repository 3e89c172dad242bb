package app.sync;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.C_2;
import androidx.fragment.app.o_2;
import androidx.work.impl.WorkDatabase_Impl;

import app.activity.ActivityHolder;
import app.activity.ActivityHolder2;
import app.api.LockApiCallback;
import app.dispatch.PermissionTaskRunnable;
import app.foreground.ClickRepeater;
import app.foreground.ErrorPoster;
import app.lock.DispatchRunnable;
import app.lock.UnlockAllManager;
import app.lock.callback.UiRefresher;
import app.lock.sync.LockSyncState;
import app.memory.EnhancedPermissionChecker;

import app.lock.callback.DeviceOperation;
import com.telrirel.bledemo.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * `kind` selects the role: 0 queries work tags, 1 posts sync results through a Handler, 2 is the
 * lock-sync state machine, 5 forwards fragment dispatches, and 6 formats toString. Kind 3 and the
 * default role come from the three-argument constructor. The casts on holder and owner only hold
 * for the matching role.
 */
public final class ConnectStateMachine implements DeviceOperation.OperationCallback, LockApiCallback {
    public final int kind;
    public Object holder;
    public Object owner;

    public ConnectStateMachine(Object owner, int kind, Object holder) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
    }

    /**
     * The state machine starts in INIT. owner stays null here, which is why setState checks the
     * callback for null before using it.
     */
    public ConnectStateMachine() {
        kind = 2;
        holder = new AtomicReference<>(LockSyncState.INIT);
    }

    public ConnectStateMachine(final WorkDatabase_Impl workDatabase_Impl) {
        this.kind = 0;
        this.holder = workDatabase_Impl;
        this.owner = new InsertAdapter(workDatabase_Impl, 6);
        new WorkQueryAdapter(workDatabase_Impl, 15);
    }

    public ConnectStateMachine(q.d_2 dataHolder) {
        kind = 6;
        owner = dataHolder;
    }

    public ConnectStateMachine(ActivityHolder2 activityHolder2, Handler handler) {
        kind = 1;
        holder = activityHolder2;
        owner = handler;
    }

    public ConnectStateMachine(C_2 fragment) {
        kind = 5;
        holder = new CopyOnWriteArrayList<>();
        owner = fragment;
    }

    /**
     * Kind 3 hands the error to the UI thread of the MainActivity held by the checker. Every other
     * kind only logs the lock MAC, the gateway id and the error.
     */
    @Override
    public void onCommand(String error) {
        switch (this.kind) {
            case 3:
                f.f_2 dialogHolder = (f.f_2) holder;
                EnhancedPermissionChecker checker = (EnhancedPermissionChecker) owner;
                ((MainActivity) checker.holder).runOnUiThread(new PermissionTaskRunnable(11, this, dialogHolder, error));
                break;
            default:
                Log.w("DeviceManager",
                        "取消关联失败(忽略继续删除): lockMac="
                        + (String) ((ActivityHolder) owner).lockMac + ", gatewayId=" + (String) holder + ", error=" + error);
                break;
        }
    }

    @Override
    public void onResult(String error) {
        // Any response containing "OK", ignoring case, counts as success, for example "ok" or
        // "Ok:done". A null error throws before the device is reported.
        boolean success = error.toUpperCase().contains("OK");
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, success);
    }

    /**
     * Errors and failures also reach onDeviceFinished, with false, so every outcome for this
     * device is reported.
     */
    @Override
    public void onError(String error) {
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, false);
    }

    @Override
    public void onSuccess2(Object response) {
        Object lockMac = ((ActivityHolder) owner).lockMac;
    }

    @Override
    public void onFailure() {
        ((UnlockAllManager) owner).onDeviceFinished((String) holder, false);
    }

    // Forwards to the parent's dispatcher; any registered callback entry cannot be handled here.
    public void dispatchF(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.f(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Each dispatch method from here on follows dispatchF's pattern and differs only in which
     * parent dispatcher method is called with true.
     */
    public void dispatchG(boolean rssi) {
        C_2 f = (C_2) owner;
        f.g ah = f.n.c;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.g(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchH(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.h(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchI(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.i(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchJ(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.j(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchK(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.k(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchL(boolean rssi) {
        C_2 f = (C_2) owner;
        f.g ah = f.n.c;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.l(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchM(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.m(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchN(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.n(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchO(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.o(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchP(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.p(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchQ(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.q(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchR(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.r(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchS(boolean rssi) {
        C_2 f = (C_2) owner;
        o_2 fragmentManager = f.p;
        if (fragmentManager != null) {
            fragmentManager.k().k.s(true);
        }

        Iterator<?> iterator = ((CopyOnWriteArrayList<?>) holder).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (rssi) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * Returns each distinct tag for one work spec id. A null id is bound as NULL, and
     * `work_spec_id=NULL` matches no row in SQLite, so the result is an empty list.
     */
    public ArrayList queryTags(String string) {
        androidx.room.q_2 acquire = androidx.room.q_2.a(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?");
        if (string == null) {
            acquire.q(1);
        } else {
            acquire.l(1, string);
        }
        WorkDatabase_Impl database = (WorkDatabase_Impl) holder;
        // Room's requirement that this blocking query not run inside a suspending transaction is
        // checked first.
        database.assertNotSuspendingTransaction();
        Cursor query = database.query(acquire, null);
        try {
            // The list is pre-sized from the row count.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String str = null;
                // A NULL tag column is kept as a null entry rather than skipped.
                if (!query.isNull(0)) {
                    str = query.getString(0);
                }
                arrayList.add(str);
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query released even when reading throws.
            query.close();
            acquire.s();
        }
    }

    @Override
    public String toString() {
        // Only kind 6 has a custom format; every other kind uses the default Object text.
        if (this.kind != 6) {
            return super.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        q.f_2 sessionState = (q.f_2) holder;
        if (sessionState != null) {
            // Exactly nine entries of h are printed, so h must have at least nine elements.
            for (int i = 0; i < 9; i++) {
                q.f_2 sessionState2 = (q.f_2) holder;
                sb.append(sessionState2.h[i]).append(" ");
            }
        }
        sb.append("] ");
        sb.append((q.f_2) holder);
        return sb.toString();
    }

    /**
     * The only move allowed here is SYNCING to SYNC_COMPLETED. From any other state a warning is
     * logged and the state is left as is.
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

    public void postResult(J.e_2 syncResult) {
        int operationType = syncResult.b;
        Handler handler = (Handler) this.owner;
        ActivityHolder2 activityHolder = (ActivityHolder2) this.holder;
        // Operation type 0 posts the result's `a` value to ClickRepeater. Any other type posts
        // ErrorPoster with that type code.
        if (operationType == 0) {
            handler.post(new ClickRepeater(activityHolder, syncResult.a, 3, false));
        } else {
            handler.post(new ErrorPoster(operationType, 1, activityHolder));
        }
    }

    /**
     * Syncing may start only from READY_TO_SYNC. Any other state logs a warning and does nothing.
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

    public void setState(LockSyncState newState) {
        // getAndSet returns the previous state, so setting the current state again triggers
        // nothing.
        LockSyncState old = (LockSyncState) ((AtomicReference) holder).getAndSet(newState);
        if (old != newState) {
            Objects.toString(old);
            Objects.toString(newState);

            // Only entering READY_TO_SYNC schedules a notification. With no UiRefresher as owner,
            // nothing is posted.
            UiRefresher callback = (UiRefresher) this.owner;
            if (callback != null) {
                Objects.toString(old);
                Objects.toString(newState);
            }

            // 延迟 300ms 通知回调
            if (newState == LockSyncState.READY_TO_SYNC) {
                UiRefresher uiCallback = (UiRefresher) this.owner;
                if (uiCallback != null) {
                    uiCallback.host.handler.postDelayed(new DispatchRunnable(25, uiCallback), 300L);
                }
            }
        }
    }
}
