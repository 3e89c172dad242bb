/*
 * Runnable that reconnects the callback's MQTT manager. Type 0 always calls connect, and any other
 * type calls it only when the manager is neither connected nor connecting.
 */
package app.dispatch;

public final class ReconnectTask implements Runnable {
    public final int taskType;
    public final ReconnectCallback owner;

    public ReconnectTask(ReconnectCallback owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0 -> owner.manager.connect();
            default -> {
                MqttManager mgr = owner.manager;
                if (!mgr.connected && !mgr.connecting) {
                    mgr.connect();
                }
            }
        }
    }
}
