/*
 * Stores a lock slot configuration on the slot-config screen in two steps. Mode 0 shows a waiting
 * message and, after 2000 ms on the activity's handler, posts a copy of itself with mode 1 and the
 * same slot, device, password, count, index and flags. Mode 1 saves the slot through
 * RemoteControllerManager.addLockSlot. On success it reports and, 1000 ms later, posts
 * ActionDispatcher mode 29 with the same state; on failure it reports and calls setFormBusy(false)
 * to unlock the form.
 */
package app.lock;

import android.widget.Toast;

import app.dispatch.ActionDispatcher;
import app.permission.share.RemoteControllerManager;
import app.slot.SlotConfigState;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.SlotConfigActivity;

public final class SlotConfigTask implements Runnable {
    public final int mode;
    public final SlotConfigState host;
    public final int slot;
    public final BluetoothDevice device;
    public final String password;
    public final int count;
    public final int index;
    public final int flags;

    public SlotConfigTask(SlotConfigState state, int slot, BluetoothDevice device, String password, int count, int index, int flags, int mode) {
        this.mode = mode;
        this.host = state;
        this.slot = slot;
        this.device = device;
        this.password = password;
        this.count = count;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SlotConfigState state = this.host;
                // The state's host is cast to the activity; showError also serves as the status
                // line for progress and success text.
                SlotConfigActivity activity = (SlotConfigActivity) state.host;
                activity.showError("配置指令已发送，等待设备确认...");
                
                // 2秒后执行确认
                activity.handler.postDelayed(new SlotConfigTask(state, this.slot, this.device, this.password, this.count, this.index, this.flags, 1), 2000);
                break;

            default:
                SlotConfigState state2 = this.host;
                RemoteControllerManager manager = RemoteControllerManager.getInstance();
                SlotConfigActivity activity2 = (SlotConfigActivity) state2.host;
                
                long id = activity2.controllerId;
                BluetoothDevice dev = this.device;
                // The record is saved under the activity's controllerId together with the device
                // address and attribute.
                boolean success = manager.addLockSlot(id, this.slot, dev.getAddress(), this.password, dev.getAttribute(), this.count, this.index, this.flags);

                if (success) {
                    activity2.showError("门锁配置成功！");
                    Toast.makeText(activity2, "门锁配置成功", Toast.LENGTH_SHORT).show();
                    
                    activity2.handler.postDelayed(new ActionDispatcher(29, state2), 1000);
                } else {
                    activity2.showError("门锁配置失败，请重试");
                    // Only the failure path releases the busy form here; the success path hands
                    // off to ActionDispatcher instead.
                    activity2.setFormBusy(false);
                }
                break;
        }
    }
}
