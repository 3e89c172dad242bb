package app.lock.callback;

import android.util.Log;

import app.activity.ActivityHolder;
import app.api.ApiClient;
import app.api.LockBackgroundTask;
import app.api.PermissionManager;
import app.storage.DeviceListManager;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Checks in the background whether the device is available, waiting at most 3 seconds.
 */
public final class DeviceAvailabilityChecker implements Supplier {
    public final ScanActivity activity;
    public final String tag;
    public final String name;
    public final ApiClient callback;
    public final BluetoothDevice device;
    public final String key;

    public DeviceAvailabilityChecker(ScanActivity activity, String tag, String name, ApiClient callback, BluetoothDevice device, String key) { this.activity = activity; this.tag = tag; this.name = name; this.callback = callback; this.device = device; this.key = key; }
    /**
     * Blocks the calling thread for up to 3 seconds; a timeout, interruption or any exception
     * yields false, never an exception.
     */
    @Override public final Object get() {
        final ScanActivity a = activity;
            try {
                ActivityHolder.getInstance().log(tag, "开始设备可用性检查");
                // 显示正在检查的状态
                a.runOnUiThread(new ScanStatusTask(activity, name, 1));
                // 使用CountDownLatch实现同步
                boolean[] result = {false};
                // The worker writes into result[0] and counts down the latch; result is read only
                // after await returns true, so a late answer after timeout is ignored.
                CountDownLatch latch = new CountDownLatch(1);
                PermissionManager pm =
                        new PermissionManager(a, callback);
                // 在后台线程中执行
                new Thread(new LockBackgroundTask(pm, device.getAddress(), key,
                        0,
                        new DeviceListManager(result, latch)
                )).start();
                // 等待结果，最多等待3秒
                boolean completed = latch.await(3, TimeUnit.SECONDS);
                // On timeout the worker thread keeps running; only its result is discarded.
                if (!completed) {
                    Log.w("ScanActivity", "设备可用性检查超时");
                    return false;
                }
                ActivityHolder.getInstance().log(tag, "设备可用性检查完成: "+result[0]);
                return result[0];
            } catch (Exception e) {
                Log.e("ScanActivity", "设备可用性检查异常", e);
                return false;
            }
    }
}
