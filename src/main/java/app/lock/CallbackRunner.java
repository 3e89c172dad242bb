/*
 * Runnable that runs the primary MainActivityTask of the DirectDetector returned by the callback's
 * getTarget() when kind is 0, and the secondary task for any other kind.
 */
package app.lock;

import app.activity.MainActivityTask;
import app.ble.tasks.BleBroadcastReceiver;
import app.util.DirectDetector;

public final class CallbackRunner implements Runnable {

    public final BleBroadcastReceiver obfuscatedCallback;

    /**
     * 0 selects the primary task; every other value selects the secondary one.
     */
    public final int kind;

    public CallbackRunner(BleBroadcastReceiver callback, int kind) {
        this.kind = kind;
        this.obfuscatedCallback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DirectDetector hiddenField = (DirectDetector) obfuscatedCallback.getTarget();
                ((MainActivityTask) hiddenField.primaryTask).run();
                return;
            }
            default: {
                // case 1
                DirectDetector encryptedData = (DirectDetector) obfuscatedCallback.getTarget();
                ((MainActivityTask) encryptedData.secondaryTask).run();
                return;
            }
        }
    }
}
