package app.permission.share;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.ble.tasks.BleBroadcastReceiver;
import app.lock.callback.ActivityHolder2;
import app.util.DirectDetector;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;

/**
 * 直连探测管理：对设备列表发起网关直连探测，并把探测响应（LOCK_STATUS_UPDATED 广播）转给监听者
 */
public final class DetectionManager {
    public final ArrayList<ActivityHolder2> listeners = new ArrayList<>();
    public final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public final DirectDetector prober;
    public final BleBroadcastReceiver receiver;

    public DetectionManager(Context context, DirectDetector prober) {
        this.prober = prober;
        this.receiver = new BleBroadcastReceiver(1, this);
        IntentFilter filter = new IntentFilter("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    public void addListener(ActivityHolder2 listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    // 更新待探测的设备列表
    public void updateDevices(ArrayList<BluetoothDevice> deviceList) {
        synchronized (devices) {
            devices.clear();
            devices.addAll(deviceList);
        }
    }

    // 更新设备列表并立即发起一次直连探测
    public void probeDevices(ArrayList<BluetoothDevice> deviceList) {
        updateDevices(deviceList);
        prober.runProbe(false, null, null);
    }
}
