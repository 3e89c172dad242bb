/*
 * Recovery function for a failed parallel verification. It logs the throwable and posts a
 * BackgroundTask to the UI thread with 15 as its last argument. It then returns null as the
 * substitute result.
 */
package app.lock.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.api.BackgroundTask;

import com.telrirel.bledemo.ScanActivity;

import java.util.function.Function;

/**
 * Handles an exception thrown during the parallel verification.
 */
public final class ParallelVerifyErrorHandler implements Function {
    public final ScanActivity activity;
    public final String tag;
    public final BluetoothDevice bluetoothDevice;
    public final String address;

    public ParallelVerifyErrorHandler(BluetoothDevice bluetoothDevice, ScanActivity activity, String tag, String address) { this.activity = activity; this.tag = tag; this.bluetoothDevice = bluetoothDevice; this.address = address; }
    @Override public final Object apply(Object v) {
        // Anything other than a Throwable passed in fails here with a ClassCastException.
        final Throwable throwable = (Throwable) v;
        final ScanActivity a = activity;
            // 处理异常情况
            Log.e("ScanActivity", "并行验证异常", throwable);
            a.runOnUiThread(new BackgroundTask(activity, tag, bluetoothDevice,
                    address, 15));
            return null;
    }
}
