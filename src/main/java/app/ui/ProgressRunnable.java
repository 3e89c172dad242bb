package app.ui;

import com.telrirel.bledemo.ui.AppUpdateActivity;

/**
 * Runnable that AppUpdateTask runs on the UI thread while the update downloads (kind 1): shows
 * progress percent in the screen's progress bar and percent text.
 */
public final class ProgressRunnable implements Runnable {
    public final int progress;
    public final int kind;
    public final Object target;

    public ProgressRunnable(int progress, int kind, Object target) {
        this.progress = progress;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        AppUpdateActivity activity = (AppUpdateActivity) target;
        activity.progressBar.setProgress(progress);
        activity.progressPercentText.setText(progress + "%");
    }
}
