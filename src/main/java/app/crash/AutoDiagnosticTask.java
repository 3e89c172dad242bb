package app.crash;

import app.lock.DispatchRunnable;
import app.lock.callback.GatewayStatusQuery;
import app.lock.callback.UiTaskRunner;
import app.util.LogUtil;

/** Builds a diagnostic report for an error pattern and notifies the listener on the UI thread. */
public final class AutoDiagnosticTask implements Runnable {
    public final String errorPattern;
    public final int errorCount;
    public final long timeWindow;
    public final DiagnosticContext context;

    @Override
    public final void run() {
        String errorPattern = this.errorPattern;
        int errorCount = this.errorCount;
        long timeWindow = this.timeWindow;
        DiagnosticContext context = this.context;
        // Any exception is only logged. Callbacks scheduled after the failing step are then not
        // posted.
        try {
            DiagnosticReport report = new DiagnosticReport();
            report.errorPattern = errorPattern;
            report.errorCount = errorCount;
            report.timeWindow = timeWindow;
            // The timestamp records when the task runs, not when it was created.
            report.timestamp = System.currentTimeMillis();
            // The listener may be null. In that case no UI notification is posted.
            GatewayStatusQuery listener = (GatewayStatusQuery) context.listener;
            if (listener != null) {
                DispatchRunnable started = new DispatchRunnable(27, listener);
                listener.activity.runOnUiThread(started);
            }
            DiagnosticContext.analyze(report);
            ((ErrorLogger) context.logger).log(7, "\u81ea\u52a8\u8bca\u65ad\u62a5\u544a: " + report.toString());
            // The listener is read again because it can change while analysis runs. Only the
            // current one gets the result.
            GatewayStatusQuery resultListener = (GatewayStatusQuery) context.listener;
            if (resultListener != null) {
                UiTaskRunner finished = new UiTaskRunner(resultListener, 3, report);
                resultListener.activity.runOnUiThread(finished);
            }
        } catch (Exception e) {
            LogUtil.logError(e, "\u6267\u884c\u8bca\u65ad\u5931\u8d25: ", errorPattern, "AutoDiagnosticManager");
        }
    }

    /**
     * The last argument is ignored.
     */
    public AutoDiagnosticTask(DiagnosticContext context, String errorPattern, int errorCount, long timeWindow,
            String ignored) {
        this.context = context;
        this.errorPattern = errorPattern;
        this.errorCount = errorCount;
        this.timeWindow = timeWindow;
    }
}
