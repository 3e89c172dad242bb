/*
 * Corrects a view's top margin after layout by comparing its measured on-screen top with the
 * expected position, then marks the activity's first resume as done.
 */
package app.lock.callback;

import android.view.View;
import android.view.ViewGroup;

import com.telrirel.bledemo.MainActivity;

public final class LayoutOffsetRunnable implements Runnable {

    public final MainActivity activity;
    public final View view;
    public final int baseTop;
    public final int extraOffset;
    public final ViewGroup.MarginLayoutParams layoutParams;

    public LayoutOffsetRunnable(MainActivity activity, View view, int baseTop, int extraOffset, ViewGroup.MarginLayoutParams layoutParams) {
        this.activity = activity;
        this.view = view;
        this.baseTop = baseTop;
        this.extraOffset = extraOffset;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        int defaultInt = MainActivity.DEFAULT_INT;
        MainActivity activity = this.activity;
        activity.getClass();
        int[] location = new int[2];
        // getLocationOnScreen gives a meaningful position only after the view is laid out, so this
        // must run after layout.
        view.getLocationOnScreen(location);
        int actualTop = location[1];
        int expectedTop = baseTop + extraOffset;
        int currentMargin = layoutParams.topMargin;
        // Only a view above its target is pushed down, and only when extraOffset is positive.
        // Example: baseTop 0, extraOffset 72 and actual top 40 add 32 to the margin.
        if (extraOffset > 0 && actualTop < expectedTop) {
            int additionalOffset = expectedTop - actualTop;
            layoutParams.topMargin = currentMargin + additionalOffset;
            view.setLayoutParams(layoutParams);
        }
        // firstResume is cleared whether or not the margin changed.
        activity.firstResume = false;
    }
}
