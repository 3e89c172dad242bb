package app.foreground;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat;

import app.lock.MainViewUpdater;

/**
 * Runnable posted to a Handler; kind selects the job:
 * 3 hands a retrieved typeface to its FontRequestCallback,
 * 12 runs a stepper action and posts itself again while the button is held
 * (DeviceConfigActivity.bindRepeatClick; TouchCancelListener removes it when the finger lifts),
 * 13 tells the main screen that the privacy policy was accepted.
 */
public final class ClickRepeater implements Runnable {
    /** Delay between two repeated steps while a stepper button is held. */
    public static final long REPEAT_INTERVAL_MS = 100;

    public final Object target;
    public final Object argument;
    public final int kind;

    public ClickRepeater(Object target, Object argument, int kind, boolean unused) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    public ClickRepeater(MainViewUpdater callback, int kind, int[] counter) {
        this.target = callback;
        this.argument = counter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                ((FontsContractCompat.FontRequestCallback) target).onTypefaceRetrieved((Typeface) argument);
                return;
            case 12:
                ((Runnable) target).run();
                ((Handler) argument).postDelayed(this, REPEAT_INTERVAL_MS);
                return;
            default:
                // 13: the consent is already saved, so the recreated screen starts with the remote
                // features on.
                ((MainViewUpdater) target).activity.recreate();
                return;
        }
    }
}
