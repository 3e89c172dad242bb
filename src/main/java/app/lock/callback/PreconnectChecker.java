package app.lock.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.activity.ActivityHolder;

import com.telrirel.bledemo.ScanActivity;

import java.util.function.Supplier;

/**
 * Checks whether a Bluetooth connection to the device is possible.
 */
public final class PreconnectChecker implements Supplier {
    public final ScanActivity activity;
    public final String tag;
    public final String name;
    public final BluetoothDevice device;

    public PreconnectChecker(BluetoothDevice device, ScanActivity activity, String tag, String name) { this.activity = activity; this.tag = tag; this.name = name; this.device = device; }
    /**
     * Runs on a background thread: the status text is posted to the UI thread, while
     * checkConnectable runs on the caller's thread. Any exception counts as not connectable.
     */
    @Override public final Object get() {
        final ScanActivity a = activity;
            try {
                ActivityHolder.getInstance().log(tag, "开始蓝牙连接预检查");
                // 显示正在检查的状态
                a.runOnUiThread(new ScanStatusTask(activity, name, 0));
                boolean result = a.checkConnectable(device); // 执行蓝牙连接检查
                ActivityHolder.getInstance().log(tag, "蓝牙连接预检查完成: "+result);
                return result;
            } catch (Exception e) {
                Log.e("ScanActivity", "蓝牙连接预检查异常", e);
                return false;
            }
    }
}
