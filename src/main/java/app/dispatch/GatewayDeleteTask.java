/*
 * Runnable that deletes a local record after a removal on the server. Type 0 treats the id as a
 * gateway's device id, removes the matching remote controller and broadcasts the removal inside
 * this app. Any other type treats the id as a lock MAC and removes the device through
 * DeviceManager. Each failure is logged and swallowed, so run never throws to its executor.
 */
package app.dispatch;

import android.content.Intent;
import android.util.Log;

import app.lock.callback.DeviceManager;
import app.memory.ApiResult;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

public final class GatewayDeleteTask implements Runnable {
    public final int taskType;
    public final MqttManager owner;
    public final String gatewayId;

    public GatewayDeleteTask(MqttManager owner, String gatewayId, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.gatewayId = gatewayId;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0 -> {
                String gwId = this.gatewayId;
                MqttManager mgr = this.owner;
                try {
                    RemoteControllerManager manager =
                            RemoteControllerManager.getInstance();
                    // The singleton is initialised with the manager's context before each lookup.
                    manager.init(mgr.context);
                    RemoteController target =
                            manager.findControllerByDeviceId(gwId);
                    if (target != null) {
                        // Removal uses the controller's own id, not the gateway id used to find
                        // it.
                        boolean ok = manager.deleteController(target.controllerId);
                        if (ok) {
                            try {
                                Intent intent = new Intent(
                                        "com.telrirel.bledemo.GATEWAY_DELETED"
                                );
                                // Setting the package keeps the broadcast within this app, and the
                                // gatewayId extra tells receivers which entry was removed.
                                intent.setPackage(mgr.context.getPackageName());
                                intent.putExtra("gatewayId", gwId);
                                mgr.context.sendBroadcast(intent);
                            } catch (Exception e) {
                                Log.e("MqttClient",
                                        "【发送网关删除广播失败】", e);
                            }
                        } else {
                            Log.w("MqttClient",
                                    "【删除本地网关失败】gatewayId: " + gwId);
                        }
                    } else {
                        Log.w("MqttClient",
                                "【网关不存在于本地数据库】gatewayId: " + gwId);
                    }
                } catch (Exception e) {
                    Log.e("MqttClient", "【删除本地网关异常】", e);
                }
            }

            default -> {
                String lockMac = this.gatewayId;
                MqttManager mgr = this.owner;
                try {
                    DeviceManager store =
                            DeviceManager.getInstance(mgr.context);
                    // A null manager only logs a warning; no exception is raised.
                    if (store != null) {
                        ApiResult result = new ApiResult(3);
                        // The removal is tagged with the reason "server_deleted".
                        store.removeDevice(
                                lockMac,
                                result,
                                false,
                                "server_deleted"
                        );
                    } else {
                        Log.w("MqttClient", "【设备管理器不可用】");
                    }
                } catch (Exception e) {
                    Log.e("MqttClient", "【删除本地门锁异常】", e);
                }
            }
        }
    }
}
