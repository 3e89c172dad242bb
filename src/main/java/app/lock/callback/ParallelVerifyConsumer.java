package app.lock.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.activity.ActivityHolder;
import app.api.BackgroundTask2;

import com.telrirel.bledemo.ScanActivity;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Combines the results of the availability check and the connection pre-check.
 */
public final class ParallelVerifyConsumer implements Consumer {
    public final ScanActivity activity;
    public final CompletableFuture availabilityFuture;
    public final CompletableFuture connectFuture;
    public final String tag;
    public final String address;
    public final String name;
    public final BluetoothDevice bluetoothDevice;
    public final com.telrirel.bledemo.model.BluetoothDevice device;

    public ParallelVerifyConsumer(ScanActivity activity, CompletableFuture availabilityFuture, CompletableFuture connectFuture, String tag, String address, String name, BluetoothDevice bluetoothDevice, com.telrirel.bledemo.model.BluetoothDevice device) { this.activity = activity; this.availabilityFuture = availabilityFuture; this.connectFuture = connectFuture; this.tag = tag; this.address = address; this.name = name; this.bluetoothDevice = bluetoothDevice; this.device = device; }
    /**
     * Called once both futures are done, so get() does not block here; the result is handed to the
     * UI thread.
     */
    @Override public final void accept(Object v) {
        final ScanActivity a = activity;
        final CompletableFuture<Boolean> availabilityFuture2 = availabilityFuture;

        final CompletableFuture<Boolean> connectFuture2 = connectFuture;

            // get() can still throw if a future finished exceptionally; that path goes to a
            // separate UI error task carrying the exception.
            try {
                // 同步获取两个任务的结果（都已经完成了）
                boolean isAvailable = availabilityFuture2.get();
                boolean isBluetoothReady = connectFuture2.get();
                ActivityHolder.getInstance().log(tag, "并行验证完成: "+"设备可用="+isAvailable+", 蓝牙就绪="+isBluetoothReady);
                // 处理并行验证结果
                a.runOnUiThread(new LockConnectionTask(a, isAvailable, tag, address, name,
                        isBluetoothReady, bluetoothDevice, device));
            } catch (Exception e) {
                Log.e("ScanActivity", "处理验证结果异常", e);
                a.runOnUiThread(new BackgroundTask2(activity, tag, bluetoothDevice,
                        address, e));
            }
    }
}
