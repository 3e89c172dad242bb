package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Bluetooth diagnostics: availability of BLE, raw packets as hex, device and app info.
 */
public final class BleLogger {
    private static final String TAG = "BleLogger";

    private BleLogger() {
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isBleAvailable(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter != null && adapter.isEnabled();
    }

    public static String getBleStatus(Context context) {
        if (context == null) {
            return "上下文为空";
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "设备不支持BLE";
        }
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            return "蓝牙适配器不可用";
        }
        return adapter.isEnabled() ? "蓝牙已开启" : "蓝牙未开启";
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void logRaw(byte[] data) {
        Log.d(TAG, "收到数据: " + toHexString(data) + " (" + (data != null ? data.length : 0) + "字节)");
    }

    public static void recordDeviceInfo(Context context) {
        Log.i(TAG, "设备信息: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), BLE=" + getBleStatus(context));
    }

    public static void recordAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.i(TAG, "应用信息: " + context.getPackageName() + " " + info.versionName);
        } catch (Exception e) {
            Log.w(TAG, "获取应用信息失败", e);
        }
    }
}
