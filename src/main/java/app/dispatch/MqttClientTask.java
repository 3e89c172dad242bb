/*
 * Runnable holding the MQTT manager's small scheduled jobs, chosen by taskType. Types 1 to 5 are
 * reconnect attempts that differ only in which of the restarting, connecting and connected flags
 * block them. Type 6 drains pendingMessages while the client stays connected, types 7 and above
 * reset the connection when the client reports it is down, and type 0 shows a toast. Each type
 * reads and writes the manager's shared flags directly.
 */
package app.dispatch;

import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public final class MqttClientTask implements Runnable {
    public final int taskType;
    public final MqttManager owner;

    public MqttClientTask(MqttManager owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0 -> {
                MqttManager mqttManager = this.owner;
                try {
                    // Toast failures, such as having no looper on this thread, are only logged.
                    Toast.makeText(
                            mqttManager.context,
                            "收到 MQTT 开锁响应",
                            Toast.LENGTH_SHORT
                    ).show();
                } catch (Exception e) {
                    Log.e("MqttClient", "显示Toast失败", e);
                }
            }

            case 1 -> {
                MqttManager mgr = this.owner;
                // Skips when a restart, a connect attempt or a live connection is already under
                // way.
                if (!mgr.restarting
                        && !mgr.connecting
                        && !mgr.connected) {
                    mgr.connect();
                }
            }

            case 2 -> {
                MqttManager mgr = this.owner;
                if (!mgr.connected && !mgr.connecting) {
                    mgr.connect();
                }
            }

            case 3 -> {
                MqttManager mgr = this.owner;
                // Unlike types 2 and 4, this one runs even when already connected.
                if (!mgr.connecting && !mgr.restarting) {
                    mgr.connect();
                }
            }

            case 4 -> {
                MqttManager mgr = this.owner;
                if (!mgr.connected && !mgr.connecting) {
                    mgr.connect();
                }
            }

            case 5 -> {
                MqttManager mgr = this.owner;
                // Clears the restarting flag before connecting, so the guards in types 1 and 3
                // stop blocking later attempts.
                mgr.restarting = false;
                mgr.connect();
            }

            case 6 -> {
                // Drain the offline queue while the client stays connected
                MqttManager mgr = this.owner;
                // The connection is re-checked on every pass, so a drop mid-drain leaves the
                // remaining messages queued.
                while (!mgr.pendingMessages.isEmpty()
                        && mgr.isClientConnected()
                        && mgr.client != null) {
                    QueuedMessage msg = (QueuedMessage) mgr.pendingMessages.poll();
                    if (msg != null) {
                        try {
                            MqttMessage m = new MqttMessage(
                                    msg.payload.getBytes()
                            );
                            // Queued messages go out at QoS 0 and are not retained.
                            m.setQos(0);
                            m.setRetained(false);
                            mgr.client.publish(msg.topic, m);
                            mgr.pendingMessages.size();
                        } catch (Exception e) {
                            Log.e("MqttClient",
                                    "✗ 处理队列消息失败: topic=" + msg.topic, e);
                            // A failed message is re-offered at the tail with retryCount raised.
                            // Starting from 0, it is re-queued three times, four sends in all,
                            // then dropped. Because it goes back into the same queue, this drain
                            // may retry it.
                            if (msg.retryCount < 3) {
                                msg.retryCount++;
                                mgr.pendingMessages.offer(msg);
                            } else {
                                Log.e("MqttClient",
                                        "消息达到最大重试次数，丢弃: topic="
                                                + msg.topic);
                            }
                        }
                    }
                    try {
                        // The 10 ms pause spaces out publishes. An interrupt restores the thread's
                        // flag and ends the drain.
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Reset whether the loop emptied the queue, lost the connection or was
                // interrupted, so another flush can start.
                mgr.flushingPending = false;
            }

            case 7 -> {
                MqttManager mgr = this.owner;
                try {
                    if (!mgr.isClientConnected()) {
                        // Any exception from the check or the reset is swallowed.
                        mgr.resetConnection();
                    }
                } catch (Exception ignored) {
                }
            }

            default -> {
                // same logic as case 7
                MqttManager mgr = this.owner;
                try {
                    if (!mgr.isClientConnected()) {
                        mgr.resetConnection();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
