/*
 * A mutable result holder. AutoDiagnosticTask fills in the pattern, count, window and timestamp,
 * and toString prints any field still unset as null.
 */
package app.crash;

public final class DiagnosticReport {
    /**
     * Epoch milliseconds taken when the report is built.
     */
    public long timestamp;
    public long timeWindow;
    public String errorPattern;
    public String recommendation;
    public String diagnosis;
    public int errorCount;

    @Override
    public final String toString() {
        return "DiagnosticReport{errorPattern='" + this.errorPattern + "', errorCount=" + this.errorCount + ", timeWindow=" + this.timeWindow + ", diagnosis='" + this.diagnosis + "', recommendation='" + this.recommendation + "', timestamp=" + this.timestamp + "}";
    }
}
