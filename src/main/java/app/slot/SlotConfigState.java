package app.slot;

import app.dispatch.TopicListener;
import app.lock.SlotConfigTask;
import app.lock.UiTaskRunnable;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.SlotConfigActivity;

/**
 * Waits for the answer to one slot's lock config sent through MqttManager.sendLockConfig. Once the
 * message is out, SlotConfigTask reports it and saves the slot; a failure goes to UiTaskRunnable 4.
 */
public final class SlotConfigState implements TopicListener {
    public final SlotConfigActivity host;
    public final int slot;
    public final BluetoothDevice device;
    public final String doorName;
    public final int openTime;
    public final int delayTime;
    public final int closeTime;

    public SlotConfigState(SlotConfigActivity host, int slot, BluetoothDevice device, String doorName, int openTime, int delayTime, int closeTime) {
        this.host = host;
        this.slot = slot;
        this.device = device;
        this.doorName = doorName;
        this.openTime = openTime;
        this.delayTime = delayTime;
        this.closeTime = closeTime;
    }

    @Override
    public void onCommand(String error) {
        host.runOnUiThread(new UiTaskRunnable(this, 4, error));
    }

    @Override
    public void onStatus(String status) {
        host.runOnUiThread(new SlotConfigTask(this, slot, device, doorName, openTime, delayTime, closeTime, 0));
    }
}
