package input;

/**
 * Debounces taps fed to it by InputTouchListener (any kind but 0): on each release the listener
 * clears armed when more than 300 ms passed since the previous release, calls fire, then sets
 * armed. So action runs once for the first release of a sequence, and the releases that follow
 * within 300 ms of each other are dropped.
 */
public final class ClickDebouncer {
    public final Runnable action;
    public long lastTouchTime = 0;
    public boolean armed = false;

    public ClickDebouncer(Runnable action) {
        this.action = action;
    }

    public final void fire() {
        if (!armed) {
            action.run();
        }
    }
}
