package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.BleProvisioningActivity;

public final class ProvisioningTask implements Runnable {
    public final int mode;
    public final BleProvisioningActivity activity;

    public ProvisioningTask(BleProvisioningActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                BleProvisioningActivity activity = this.activity;
                activity.loadCurrentSsid();
                return;
            case 1:
                BleProvisioningActivity activity2 = this.activity;
                activity2.showSsidError("需要位置权限才能自动获取WiFi信息，请手动输入WiFi名称");
                return;
            case 2:
                BleProvisioningActivity activity3 = this.activity;
                activity3.stopBleScan();
                return;
            case 3:
                BleProvisioningActivity activity4 = this.activity;
                activity4.loadCurrentSsid();
                activity4.requestBlePermissions();
                return;
            default:
                BleProvisioningActivity activity5 = this.activity;
                Toast.makeText(activity5, "需要位置权限才能自动获取WiFi信息，请手动输入WiFi名称", 1).show();
                activity5.showSsidError("权限不足，无法自动获取WiFi信息");
                return;
        }
    }
}
