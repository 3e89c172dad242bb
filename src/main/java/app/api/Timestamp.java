/*
 * Mutable holder for a single time value in milliseconds.
 */
package app.api;

public final class Timestamp {
    public long timeMillis;
}
