package app.crash;

/**
 * A single-method callback that receives a CrashInfo result.
 */
public interface ReportCallback {

    void onResult(CrashInfo report);
}
