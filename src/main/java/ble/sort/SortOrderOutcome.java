/*
 * Mutable record of a sort-order change's outcome, error type, fallback level and time.
 */
package ble.sort;

public final class SortOrderOutcome {
    public boolean success;
    public String reason;
    public String message;
    public int errorType;
    public int fallbackLevel;
    public String appliedChanges;
    public long timestamp;
}
