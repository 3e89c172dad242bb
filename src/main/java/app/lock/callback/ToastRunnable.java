/*
 * Shows a message as a long toast when run; UnlockAllRunnable posts it through runOnUiThread so
 * the toast is made on the UI thread.
 */
package app.lock.callback;

import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;

public final class ToastRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String message;

    public ToastRunnable(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        String message = this.message;
        MainActivity activity = this.activity;
        // All three modes show the same toast (duration 1 is Toast.LENGTH_LONG), so the mode value
        // changes nothing in the result.
        switch (mode) {
            case 0:
                int defaultInt = MainActivity.DEFAULT_INT;
                activity.getClass();
                Toast.makeText(activity, message, 1).show();
                return;
            case 1:
                int defaultInt2 = MainActivity.DEFAULT_INT;
                activity.getClass();
                Toast.makeText(activity, message, 1).show();
                return;
            default:
                int defaultInt3 = MainActivity.DEFAULT_INT;
                activity.getClass();
                Toast.makeText(activity, message, 1).show();
                return;
        }
    }
}
