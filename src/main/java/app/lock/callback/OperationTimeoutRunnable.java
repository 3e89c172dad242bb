/*
 * Delayed task posted against a DeviceOperation; modes 0 to 3 only disconnect, and any other mode
 * first reports a timeout to the pending callback.
 */
package app.lock.callback;


public final class OperationTimeoutRunnable implements Runnable {
    public final DeviceOperation operation;
    public final int mode;

    public OperationTimeoutRunnable(DeviceOperation operation, int mode) {
        this.mode = mode;
        this.operation = operation;
    }

    @Override
    public final void run() {
        DeviceOperation operator = this.operation;
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                operator.disconnect();
                break;
            default:
                DeviceOperation.OperationCallback op = operator.callback;
                if (op != null) {
                    // The callback field is cleared before onTimeout, so a second run finds null
                    // and skips the report.
                    operator.callback = null;
                    op.onTimeout();
                }
                operator.disconnect();
                break;
        }
    }
}
