package app.unlock;

import app.device2.FormViewModel;
import app.lock.sync.ResponseHandler;
import app.permission.share.RemoteController;

import org.json.JSONObject;

/**
 * Outcome of the remote unlock-token request for one gateway slot: the server sends the unlock to
 * the gateway, so a token means the command is on its way; either outcome is shown on the main
 * thread through ResponseHandler kind 18 (status text, or the failure message).
 */
public final class UnlockTokenCallback {
    public final FormViewModel viewModel;
    public final RemoteController controller;
    public final int lockIndex;

    public UnlockTokenCallback(FormViewModel viewModel, RemoteController controller, int lockIndex) {
        this.viewModel = viewModel;
        this.controller = controller;
        this.lockIndex = lockIndex;
    }

    public void onSuccess(JSONObject data) {
        final ResponseHandler handler = new ResponseHandler(18, this);
        viewModel.handler.post(() -> handler.onStatus(null));
    }

    public void onFailure(final String message) {
        final ResponseHandler handler = new ResponseHandler(18, this);
        viewModel.handler.post(() -> handler.onCommand(message));
    }
}
