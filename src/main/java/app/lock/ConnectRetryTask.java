package app.lock;

import app.lock.callback.DeviceOperation;
import com.telrirel.bledemo.model.BluetoothDevice;
import app.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;

public final class ConnectRetryTask implements Runnable {
    public final int mode;
    public final UnlockAllManager connector;
    public final String address;

    public ConnectRetryTask(UnlockAllManager connector, String deviceAddress, int mode) {
        this.mode = mode;
        this.connector = connector;
        this.address = deviceAddress;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.connector.unlockListener.setLoading(this.address, true);
                return;
            case 1:
                {
                    UnlockAllManager manager = this.connector;
                    HashMap connections = manager.connections;
                    if (manager.running) {
                        HashSet connectingAddresses = manager.connectingAddresses;
                        String address = this.address;
                        if (connectingAddresses.contains(address)) {
                            HashMap results = manager.results;
                            Integer retries = (Integer) results.getOrDefault(address, 0);
                            if (retries == null) {
                                retries = 0;
                            }
                            // Only one reconnect attempt per device
                            if (retries.intValue() < 1) {
                                results.put(address, retries.intValue() + 1);
                                try {
                                    DeviceOperation operation = (DeviceOperation) connections.get(address);
                                    if (operation != null) {
                                        operation.disconnect();
                                    }
                                } catch (Exception e) {}
                                try {
                                    DeviceOperation operation = (DeviceOperation) connections.get(address);
                                    BluetoothDevice device = (BluetoothDevice) manager.devicesByAddress.get(address);
                                    if (operation != null && device != null) {
                                        operation.connect(device);
                                        ConnectRetryTask timeoutTask = new ConnectRetryTask(manager, address, 2);
                                        manager.timeouts.put(address, timeoutTask);
                                        manager.handler.postDelayed(timeoutTask, 8000L);
                                    } else {
                                        results.remove(address);
                                        manager.onDeviceFinished(address, false);
                                    }
                                } catch (Exception e) {
                                    LogUtil.logError(e, "连接重试异常: ", address, "UnlockAllManager");
                                    results.remove(address);
                                    manager.onDeviceFinished(address, false);
                                }
                            } else {
                                results.remove(address);
                                manager.onDeviceFinished(address, false);
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    UnlockAllManager manager = this.connector;
                    if (manager.running) {
                        HashSet connectingAddresses = manager.connectingAddresses;
                        String address = this.address;
                        if (connectingAddresses.contains(address)) {
                            manager.results.remove(address);
                            manager.onDeviceFinished(address, false);
                        }
                    }
                    return;
                }
            default:
                this.connector.unlockListener.setLoading(this.address, false);
                return;
        }
    }
}
