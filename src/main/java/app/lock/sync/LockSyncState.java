package app.lock.sync;

/**
 * States of the lock sync state machine: INIT, then READY_TO_SYNC, SYNCING and SYNC_COMPLETED.
 */
public enum LockSyncState {
    INIT,
    READY_TO_SYNC,
    SYNCING,
    SYNC_COMPLETED
}
