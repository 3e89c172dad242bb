/*
 * Watches a Boolean LiveData value and, each time it turns true, schedules a DispatchRunnable on
 * the activity's main handler to run 800 ms later.
 */
package app.lock.callback;

import androidx.lifecycle.Observer;

import app.lock.DispatchRunnable;

import com.telrirel.bledemo.MainActivity;

public final class BooleanObserver implements Observer {

    public final MainActivity activity;

    public BooleanObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object obj) {
        Boolean shouldScan = (Boolean) obj;
        if (Boolean.TRUE.equals(shouldScan)) {
            // Boolean.TRUE.equals treats null like false, so only a real true schedules the task,
            // and each true value posts its own task.
            activity.mainHandler.postDelayed(new DispatchRunnable(23, this), 800);
        }
    }
}
