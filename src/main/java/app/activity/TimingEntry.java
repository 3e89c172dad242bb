/*
 * An immutable label and duration pair; toString renders it like "load: 120ms".
 */
package app.activity;

public final class TimingEntry {
    public final String label;
    public final long durationMs;

    public TimingEntry(long durationMs, String label) {
        this.label = label;
        this.durationMs = durationMs;
    }

    @Override
    public final String toString() {
        return String.format("%s: %dms", label, durationMs);
    }
}
