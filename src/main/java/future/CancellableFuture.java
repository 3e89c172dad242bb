package future;

import java.util.ArrayList;

/**
 * Holds the outcome of a DeviceListManager operation (kind 6): the revoke callbacks queued on it
 * and the payload that a logout event sets.
 */
public final class CancellableFuture {
    public final ArrayList<Object> callbacks = new ArrayList<>();
    public volatile Object payload;

    public final synchronized void addCallback(Object callback) {
        callbacks.add(callback);
    }

    public final void setPayload(Object payload) {
        this.payload = payload;
    }
}
