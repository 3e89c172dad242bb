/*
 * Immutable diagnostic record pairing a key with its creation time in epoch milliseconds.
 */
package app.diagnostics;

/**
 * 诊断条目：唯一键与创建时间
 */
public final class DiagnosticEntry {
    public final String key;
    public final long timestamp;

    public DiagnosticEntry(String key) {
        this.key = key;
        this.timestamp = System.currentTimeMillis();
    }

}
