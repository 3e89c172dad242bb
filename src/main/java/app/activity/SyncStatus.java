/*
 * States a user-state sync can be in, from pending through success, failure or rollback.
 */
package app.activity;

public enum SyncStatus {
    PENDING,
    SYNCING,
    SUCCESS,
    FAILED,
    ROLLBACK
}
