/*
 * Reacts to a permission result code on an ActivityHolder. Kind 0 runs the holder's pending
 * MainActivityTask for code 101. Any other kind shows a long toast on the holder's MainActivity,
 * asking for Bluetooth permission on code 100 or location permission on 101. Other codes do
 * nothing in either branch.
 */
package app.lock;

import android.widget.Toast;

import app.activity.ActivityHolder;
import app.activity.MainActivityTask;
import com.telrirel.bledemo.MainActivity;

/**
 * Task for handling permission request results.
 */
public final class PermissionResultRunnable implements Runnable {

    public final int kind;
    public final ActivityHolder session;
    public final int code;

    public PermissionResultRunnable(ActivityHolder session, int code, int kind) {
        this.kind = kind;
        this.session = session;
        this.code = code;
    }

    @Override
    public final void run() {
        int kind = this.kind;

        switch (kind) {
            case 0: {
                final ActivityHolder session = this.session;
                final int code = this.code;

                // Throws NullPointerException if the holder is null, before the code is examined.
                session.getClass();

                if (code != 100) {
                    if (code == 101) {
                        MainActivityTask task = (MainActivityTask) session.pendingTask;
                        if (task != null) {
                            task.run();
                        }
                    }
                }

                break;
            }

            default: {
                // Throws ClassCastException if the holder's activity is not a MainActivity.
                MainActivity activity = (MainActivity) session.activity;
                final int code = this.code;

                if (code == 100) {
                    Toast.makeText(activity, "需要蓝牙权限才能使用设备功能", Toast.LENGTH_LONG).show();
                } else if (code == 101) {
                    Toast.makeText(activity, "需要位置权限才能使用相关功能", Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }
}
