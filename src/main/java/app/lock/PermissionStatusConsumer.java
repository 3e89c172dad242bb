/*
 * A Consumer whose kind decides both what its input is and which activity its target must be.
 * Kinds 0 to 4 take a Boolean result, cast the target to SharedPermissionsManageActivity and post
 * a SharedPermissionsRunnable to its UI thread. Any other kind treats the input as an Intent and
 * the target as MainActivity. It then reloads devices, opens the permission center, or only clears
 * the navigationPending flag. A target of the wrong type fails with ClassCastException.
 */
package app.lock;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.activity.MainActivityTask;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class PermissionStatusConsumer implements Consumer {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity target;

    public PermissionStatusConsumer(androidx.appcompat.app.AppCompatActivity holder, int i) {
        this.kind = i;
        this.target = holder;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            // Kinds are remapped, not passed through: kind 0 posts runnable kind 2, 1 posts 3, 2
            // posts 1, 3 posts 4, and 4 posts 0.
            case 0: {
                Boolean result = (Boolean) obj;
                SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) this.target;
                activity.runOnUiThread(new SharedPermissionsRunnable(activity, result, 2));
                return;
            }
            case 1: {
                Boolean result = (Boolean) obj;
                SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) this.target;
                activity.runOnUiThread(new SharedPermissionsRunnable(activity, result, 3));
                return;
            }
            case 2: {
                Boolean result = (Boolean) obj;
                SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) this.target;
                activity.runOnUiThread(new SharedPermissionsRunnable(activity, result, 1));
                return;
            }
            case 3: {
                Boolean result = (Boolean) obj;
                SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) this.target;
                activity.runOnUiThread(new SharedPermissionsRunnable(activity, result, 4));
                return;
            }
            case 4: {
                Boolean result = (Boolean) obj;
                SharedPermissionsManageActivity activity = (SharedPermissionsManageActivity) this.target;
                activity.runOnUiThread(new SharedPermissionsRunnable(activity, result, 0));
                return;
            }
            default:
                Intent intent = (Intent) obj;
                MainActivity mainActivity = (MainActivity) this.target;
                AtomicBoolean atomicBoolean = mainActivity.navigationPending;
                // Three outcomes: a null intent clears navigationPending; an intent with a
                // gateway_id or disassociated extra reloads devices and clears it; any other
                // intent opens LockPermissionCenterActivity.
                if (intent == null || (!intent.hasExtra("gateway_id") && !intent.hasExtra("disassociated"))) {
                    if (intent == null) {
                        atomicBoolean.set(false);
                        return;
                    }
                    mainActivity.startActivity(new Intent(mainActivity, LockPermissionCenterActivity.class));
                    // This branch leaves navigationPending set and posts MainActivityTask kind 27
                    // to the main looper 500 ms later.
                    new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(mainActivity, 27), 500);
                    return;
                }
                mainActivity.reloadDevices();
                atomicBoolean.set(false);
                return;
        }
    }
}
