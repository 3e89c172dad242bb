/*
 * Holds one MainActivity reference in a final field set by the constructor.
 */
package app.lock.callback;

import com.telrirel.bledemo.MainActivity;

/**
 * 持有MainActivity引用
 */
public final class ActivityHolder2 {
    public final MainActivity activity;

    public ActivityHolder2(MainActivity a) {
        this.activity = a;
    }
}
