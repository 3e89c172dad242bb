package app.batch;

import androidx.lifecycle.Observer;

/**
 * Progress of UnlockAllManager's batch unlock. state is the index of a Phase (0 idle, 1 preparing,
 * 2 scanning, 3 unlocking, 4 done) and total the number of devices picked; both are written under
 * lock. notifyStateChanged hands a snapshot of them to callback.
 */
public final class BatchProgress {

    public enum Phase { IDLE, PREPARING, SCANNING, UNLOCKING, DONE }

    /**
     * Phase and device total at the moment getState was called.
     */
    public static final class State {
        public final Phase phase;
        public final int total;

        public State(Phase phase, int total) {
            this.phase = phase;
            this.total = total;
        }
    }

    public final Object lock = new Object();
    public int state = 0;
    public int total = 0;
    public Observer<Object> callback;

    public final State getState() {
        synchronized (lock) {
            return new State(Phase.values()[state], total);
        }
    }

    public final void notifyStateChanged() {
        Observer<Object> observer = callback;
        if (observer != null) {
            observer.onChanged(getState());
        }
    }
}
