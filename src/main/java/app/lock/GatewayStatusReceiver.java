/*
 * Receives gateway status updates for one FirmwareUpgradeActivity. It ignores other actions and
 * broadcasts for any gateway but the activity's current gatewayId. It hands the first non-empty
 * version it sees to the UI thread as a TaskRunnable of kind 17. A matching broadcast with an
 * empty version only logs every extra it carries, to trace what the sender put in.
 */
package app.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import app.ble.tasks.TaskRunnable;

import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GatewayStatusReceiver extends BroadcastReceiver {
    public final FirmwareUpgradeActivity activity;
    public final AtomicBoolean handled;

    public GatewayStatusReceiver(FirmwareUpgradeActivity firmwareUpgradeActivity, AtomicBoolean atomicBoolean) {
        this.activity = firmwareUpgradeActivity;
        this.handled = atomicBoolean;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if ("com.telrirel.bledemo.GATEWAY_STATUS_UPDATED".equals(intent.getAction())) {
            String tag = "FirmwareUpgrade";
            String gatewayId = intent.getStringExtra("gatewayId");
            FirmwareUpgradeActivity firmwareUpgradeActivity = this.activity;
            String currentGatewayId = firmwareUpgradeActivity.gatewayId;
            // A null current gatewayId drops every broadcast, and a broadcast without a gatewayId
            // extra never matches.
            if (currentGatewayId == null || !currentGatewayId.equals(gatewayId)) {
                return;
            }
            String version = intent.getStringExtra("version");
            if (version != null && !version.isEmpty()) {
                // The flag comes from the caller, so once it is set every later version is dropped
                // until its owner resets it; compareAndSet makes the false-to-true switch and the
                // hand-off happen once.
                if (this.handled.compareAndSet(false, true)) {
                    firmwareUpgradeActivity.runOnUiThread(new TaskRunnable(this, 17, version));
                }
            } else {
                Log.w(tag, "收到网关状态更新，但版本信息为空: gatewayId=" + gatewayId);
                if (intent.getExtras() != null) {
                    BaseBundle extras = intent.getExtras();
                    Log.w(tag, "Intent extras keys: " + Arrays.toString(extras.keySet().toArray()));
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value != null) {
                            Log.w(tag, "  " + key + " = " + value + " (type: " + value.getClass().getSimpleName() + ")");
                        } else {
                            Log.w(tag, "  " + key + " = null");
                        }
                    }
                    return;
                }
                // Reached only when the intent carries no extras bundle at all.
                Log.w(tag, "Intent extras为null");
            }
        }
    }
}
