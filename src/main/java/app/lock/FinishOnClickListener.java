/*
 * Closes the given image viewer activity when a view is clicked; mode 0 and every other mode value
 * both call finish(), so the mode field does not change the result.
 */
package app.lock;

import android.app.Activity;
import android.view.View;

import com.telrirel.bledemo.ui.ImageViewerActivity;

public final class FinishOnClickListener implements View.OnClickListener {

    public final int mode;

    public final ImageViewerActivity activity;

    public FinishOnClickListener(ImageViewerActivity imageViewerActivity, int i) {
        this.mode = i;
        this.activity = imageViewerActivity;
    }

    @Override
    public final void onClick(View v) {
        // Widened to Activity only to call finish(); a null activity throws a NullPointerException
        // on click.
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.finish();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
