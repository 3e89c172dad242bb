/*
 * Runs a direct probe through a DirectDetector, but only while the MQTT client reports that it is
 * connected. The probe code chooses the retry behaviour. Code 0 sends the probes if the client is
 * connected; otherwise it calls connect and drops this run without checking again. Any other code
 * accepts a null client, calls connect if the client is disconnected, then reads the state again
 * and sends the probes only if the client is connected by then. The constructor's isRetry value is
 * stored as isGatewayAvailable and passed straight through to sendProbes along with targets and
 * probeList.
 */
package app.lock.sync;

import app.dispatch.MqttManager;
import app.util.DirectDetector;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public final class GatewayProbeTask implements Runnable {
    public final int probe;
    public final HashMap probeList;
    public final boolean isGatewayAvailable;
    public final MqttManager mqttClient;
    public final HashSet targets;
    public final DirectDetector prober;
    public GatewayProbeTask(DirectDetector prober, MqttManager mqttClient, HashSet targets, 
                            HashMap probeList, boolean isRetry, int probe) {
        this.probe = probe;
        this.prober = prober;
        this.mqttClient = mqttClient;
        this.targets = targets;
        this.probeList = probeList;
        this.isGatewayAvailable = isRetry;
    }
    @Override
    public final void run() {
        switch (this.probe) {
            case 0:
                DirectDetector gatewayProbeManager = this.prober;
                MqttManager mQTTManager = this.mqttClient;
                if (mQTTManager.isClientConnected()) {
                    gatewayProbeManager.sendProbes(this.targets, this.probeList, this.isGatewayAvailable);
                    return;
                } else {
                    Log.w("GatewayProbeManager", "【直连探测】第二次重试前MQTT仍未连接，主动尝试连接");
                    // The task returns right after connect(), so this run sends no probes even if
                    // the connection comes up.
                    mQTTManager.connect();
                    Log.e("GatewayProbeManager", "【直连探测】MQTT长时间未连接，放弃本次探测");
                    return;
                }
            default:
                DirectDetector gatewayProbeManager2 = this.prober;
                MqttManager mQTTManager2 = this.mqttClient;
                if (mQTTManager2 != null && !mQTTManager2.isClientConnected()) {
                    Log.w("GatewayProbeManager", "【直连探测】最后一次重试前MQTT仍未连接，主动尝试连接");
                    mQTTManager2.connect();
                }
                // The connection state is read again after connect(), so the probes go out only if
                // the client reports connected at that point.
                if (mQTTManager2 != null && mQTTManager2.isClientConnected()) {
                    gatewayProbeManager2.sendProbes(this.targets, this.probeList, this.isGatewayAvailable);
                    return;
                } else {
                    Log.e("GatewayProbeManager", "【直连探测】MQTT长时间未连接，放弃本次探测");
                    return;
                }
        }
    }
}
