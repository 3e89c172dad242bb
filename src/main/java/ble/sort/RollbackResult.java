/*
 * Mutable record of a rollback's outcome, message, success and failure counts, and time.
 */
package ble.sort;

public final class RollbackResult {
    public boolean success;
    public String operation;
    public String message;
    public int successCount;
    public int failureCount;
    public int failedDeviceCount;
    public long timestamp;
}
