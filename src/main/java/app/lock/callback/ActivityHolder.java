/*
 * Holds a reference to the main activity for code that needs it later.
 */
package app.lock.callback;

import com.telrirel.bledemo.MainActivity;

public final class ActivityHolder {

    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
