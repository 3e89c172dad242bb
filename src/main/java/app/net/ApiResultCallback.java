package app.net;

import app.api.ResultCallback;
import app.ble.tasks.TaskRunnable;
import app.dispatch.ActionDispatcher;
import app.memory.ApiResult;
import app.ui.GatewayInfoManager;

import android.app.Activity;
import android.util.Log;

/**
 * Server result callback chosen by kind: 9 takes the gateway list for the GatewayInfoManager in
 * owner (online states go to RemoteControllerManager as in the gateway status sync); any other kind
 * reports a lock-gateway unbind to the LockGatewayAssociationActivity in owner.
 */
public final class ApiResultCallback implements ResultCallback {
    public final int kind;
    public final Object owner;

    public ApiResultCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSuccess2(Object data) {
        if (kind == 9) {
            new ApiResult(11).onSuccess2(data);
            ((GatewayInfoManager) owner).updating = false;
        } else {
            ((Activity) owner).runOnUiThread(new ActionDispatcher(17, this));
        }
    }

    @Override
    public void onCommand(String message) {
        if (kind == 9) {
            Log.w("GatewayInfoManager", "从服务器获取网关列表失败: " + message);
            ((GatewayInfoManager) owner).updating = false;
        } else {
            ((Activity) owner).runOnUiThread(new TaskRunnable(this, 21, message));
        }
    }
}
