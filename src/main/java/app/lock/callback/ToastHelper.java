/*
 * Shows a message as a short toast (duration 0 is Toast.LENGTH_SHORT) with the held activity as
 * its context.
 */
package app.lock.callback;

import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;

public final class ToastHelper {

    public final MainActivity activity;

    public ToastHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, 0).show();
    }
}
