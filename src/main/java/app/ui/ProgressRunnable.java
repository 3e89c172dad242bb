package app.ui;

import com.telrirel.bledemo.ui.AppUpdateActivity;

/**
 * Posted to the UI thread while an update downloads; kind 1 shows the percentage on the update
 * screen's progress bar and its text.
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
    public void run() {
        AppUpdateActivity activity = (AppUpdateActivity) target;
        activity.progressBar.setProgress(progress);
        activity.progressPercentText.setText(progress + "%");
    }
}
