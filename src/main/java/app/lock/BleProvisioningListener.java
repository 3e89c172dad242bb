/*
 * Gives feedback on the BLE provisioning screen. When the attached dialog closes it toasts that
 * permissions were not granted, and on the enable-Bluetooth result it either continues to the
 * screen's permission request or toasts that Bluetooth is off.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.BleProvisioningActivity;

/**
 * BLE 配网页面回调监听器，处理权限未授权提示和开启蓝牙的结果。
 */
public final class BleProvisioningListener
        implements DialogCloseListener, androidx.activity.result.ActivityResultCallback {

    public final BleProvisioningActivity activity;

    public BleProvisioningListener(BleProvisioningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClose() {
        Toast.makeText(activity, "未授权相关权限，功能无法使用", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(Object res) {
        // The result is cast to ActivityResult, so the launcher must use a contract that delivers
        // one. Only RESULT_OK moves on to requestBlePermissions, and any other code, including
        // cancel, just shows a toast.
        if (((androidx.activity.result.ActivityResult) res).getResultCode()
                == android.app.Activity.RESULT_OK) {
            activity.requestBlePermissions();
        } else {
            Toast.makeText(activity, "未开启蓝牙，无法进行BLE配网",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
