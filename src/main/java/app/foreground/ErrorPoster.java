package app.foreground;

import androidx.core.provider.FontsContractCompat;

/**
 * Runnable that reports a failed typeface request to its FontRequestCallback on the Handler it is
 * posted to; ClickRepeater kind 3 is the success side.
 */
public final class ErrorPoster implements Runnable {
    public final int reason;
    public final int kind;
    public final Object target;

    public ErrorPoster(int reason, int kind, Object target) {
        this.reason = reason;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((FontsContractCompat.FontRequestCallback) target).onTypefaceRequestFailed(reason);
    }
}
