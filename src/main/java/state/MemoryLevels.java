package state;

import app.batch.BatchProgress;

/**
 * Numbers a batch unlock phase for UnlockProgressTask's toast: 1 scanning, 2 unlocking, 3 done,
 * and 0 for any other phase, for which the toast shows plain progress.
 */
public final class MemoryLevels {

    public static int indexOf(BatchProgress.Phase phase) {
        switch (phase) {
            case SCANNING:
                return 1;
            case UNLOCKING:
                return 2;
            case DONE:
                return 3;
            default:
                return 0;
        }
    }
}
