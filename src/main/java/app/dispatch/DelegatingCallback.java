/*
 * Routes a success payload to onCommand and an error to onStatus on its target. taskType 0 treats
 * the target as a MultiCallback and any other value as a ResponseHandler, so the target must be of
 * that type or the cast throws.
 */
package app.dispatch;

import app.lock.MultiCallback;
import app.lock.sync.ResponseHandler;

public final class DelegatingCallback {
    public final int taskType;
    public final TopicListener target;

    public DelegatingCallback(TopicListener target, int taskType) {
        this.taskType = taskType;
        this.target = target;
    }

    public final void deliverSuccess(String payload) {
        switch (taskType) {
            case 0 -> ((MultiCallback) target).onCommand(payload);
            default -> ((ResponseHandler) target).onCommand(payload);
        }
    }

    public final void deliverFailure(String error) {
        switch (taskType) {
            case 0 -> ((MultiCallback) target).onStatus(error);
            default -> ((ResponseHandler) target).onStatus(error);
        }
    }
}
