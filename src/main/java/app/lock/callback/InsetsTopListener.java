/*
 * Keeps a view's top margin equal to a base margin plus the current status-bar height, applied
 * again whenever window insets are dispatched.
 */
package app.lock.callback;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.telrirel.bledemo.MainActivity;

public final class InsetsTopListener implements OnApplyWindowInsetsListener {

    public final MainActivity activity;
    public final View view;
    public final int baseTopMargin;

    public InsetsTopListener(MainActivity activity, View view, int baseTopMargin) {
        this.activity = activity;
        this.view = view;
        this.baseTopMargin = baseTopMargin;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        View view = this.view;
        int defaultInt = MainActivity.DEFAULT_INT;
        MainActivity activity = this.activity;
        activity.getClass();
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        // The status-bar height is stored in the activity's retryCount field, which the margin
        // below reads back.
        activity.retryCount = barInsets.top;
        if (view != null) {
            ViewGroup.MarginLayoutParams layoutParams;
            // Layout params that are not MarginLayoutParams throw here, and the insets are
            // returned without touching the margin.
            try {
                layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            } catch (Exception e) {
                return insets;
            }
            // Example: base 16 and a 72 px status bar give 88; when the margin is already 88
            // setLayoutParams is skipped, avoiding a relayout on every dispatch.
            int topOffset = baseTopMargin + activity.retryCount;
            if (layoutParams.topMargin != topOffset) {
                layoutParams.topMargin = topOffset;
                view.setLayoutParams(layoutParams);
            }
        }
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
