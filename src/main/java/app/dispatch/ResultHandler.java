package app.dispatch;

import app.unlock.UnlockCallback;

/**
 * 指令结果回调：按msgId登记在 MqttManager.resultCallbacks 中，收到result消息后转给callback
 */
public final class ResultHandler {
    public final int kind;
    public final UnlockCallback callback;

    public ResultHandler(UnlockCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    public final void onSuccess(String message) {
        callback.onSuccess(message);
    }

    public final void onFailure(String message) {
        callback.onFailure(message);
    }
}
