/*
 * Shows one of three failure messages on the firmware upgrade screen, each built from the
 * exception's message. It changes Android views, so it has to run on the main thread. e must be
 * non-null, because every branch reads its message.
 */
package app.lock;

import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;

/** 在固件升级页面上显示版本查询、网络请求或升级失败的信息；mode 选择具体情形。 */
public final class FirmwareUpgradeRunnable implements Runnable {
    public final FirmwareUpgradeActivity activity;
    public final Exception e;
    public final int mode;

    public FirmwareUpgradeRunnable(FirmwareUpgradeActivity activity, Exception e, int mode) {
        this.activity = activity;
        this.e = e;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 only rewrites the current-version line. Mode 1 and any other value also hide the
        // progress bar and show a toast. Only the default branch re-enables the upgrade button so
        // the user can retry.
        switch (mode) {
            case 0:
                activity.currentVersionText.setText("当前版本: 查询失败 - " + e.getMessage());
                break;
            case 1:
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("网络请求失败: " + e.getMessage());
                Toast.makeText(activity, "网络请求失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("升级失败: " + e.getMessage());
                activity.upgradeButton.setEnabled(true);
                Toast.makeText(activity, "升级失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
