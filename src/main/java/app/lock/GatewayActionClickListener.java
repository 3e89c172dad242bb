package app.lock;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.activity.ButtonClickListener;
import app.api.GatewayBindingTask;
import app.dispatch.MqttManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.sync.ConnectRequest;
import session.SessionManager;

import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;

/**
 * Row buttons of the gateway list on LockGatewayAssociationActivity: 0 connects to the gateway
 * over MQTT, 1 binds the lock to it, 2 opens its configuration, 3 unbinds the lock from it.
 */
public final class GatewayActionClickListener implements View.OnClickListener {
    public final int action;
    public final GatewayAdapter adapter;
    public final String gatewayId;

    public GatewayActionClickListener(GatewayAdapter adapter, String gatewayId, int action) {
        this.action = action;
        this.adapter = adapter;
        this.gatewayId = gatewayId;
    }

    @Override
    public final void onClick(View view) {
        LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) view.getContext();
        String userId = (String) SessionManager.getInstance().userId;
        switch (this.action) {
            case 0: {
                MqttManager mqttManager = MqttManager.getInstance();
                mqttManager.currentGatewayId = this.gatewayId;
                mqttManager.subscribeGatewayStatus(this.gatewayId);
                Toast.makeText(activity, "已连接网关: " + this.gatewayId, Toast.LENGTH_SHORT).show();
                return;
            }
            case 1:
                if (TextUtils.isEmpty(userId) || activity.gatewayBinder == null) {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // ButtonClickListener 9 saves the binding under the activity's lockName field.
                activity.lockName = this.gatewayId;
                new Thread(new GatewayBindingTask(activity.gatewayBinder, this.gatewayId, activity.lockMac, userId, new ButtonClickListener(9, activity), 1)).start();
                return;
            case 2: {
                RemoteController controller = RemoteControllerManager.getInstance().findControllerByDeviceId(this.gatewayId);
                if (controller == null) {
                    Toast.makeText(activity, "网关ID无效", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(activity, RemoteControllerDetailActivity.class);
                intent.putExtra("controller_id", controller.controllerId);
                activity.startActivity(intent);
                return;
            }
            default:
                // The local binding is cleared even when the server call fails.
                if (!TextUtils.isEmpty(userId) && activity.gatewayBinder != null) {
                    new Thread(new GatewayBindingTask(activity.gatewayBinder, activity.lockMac, this.gatewayId, userId, new ConnectRequest(activity.lockMac, this.gatewayId, 3, false), 0)).start();
                }
                activity.deviceStore.clearBinding(activity.lockMac);
                activity.boundGatewayId = null;
                this.adapter.setOwnerId(null);
                this.adapter.notifyDataSetChanged();
                LockGatewayAssociationActivity.updateBoundGatewayLabel(activity);
                return;
        }
    }
}
