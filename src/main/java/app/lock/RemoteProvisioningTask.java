/*
 * Runnable whose mode picks one UI step on RemoteProvisioningActivity. Modes 0 and 2 reload WiFi
 * details, and 1 and 3 report missing location permission. Mode 4 shows a message and schedules
 * mode 5 two seconds later. Any other mode returns to MainActivity and finishes this screen.
 */
package app.lock;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.RemoteProvisioningActivity;

public final class RemoteProvisioningTask implements Runnable {
    public final int mode;
    public final RemoteProvisioningActivity activity;

    public RemoteProvisioningTask(RemoteProvisioningActivity remoteProvisioningActivity, int i) {
        this.mode = i;
        this.activity = remoteProvisioningActivity;
    }

    @Override
    public final void run() {
        RemoteProvisioningActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.loadCurrentWifi();
                break;
            case 1:
                activity.getClass();
                // Mode 1 shows a long toast and sets a short inline error, while mode 3 only sets
                // the inline error with the longer text.
                Toast.makeText(activity, "需要位置权限才能自动获取WiFi信息，请手动输入WiFi名称", Toast.LENGTH_LONG).show();
                activity.showWifiError("权限不足，无法自动获取WiFi信息");
                break;
            case 2:
                activity.loadCurrentWifi();
                break;
            case 3:
                activity.showWifiError("需要位置权限才能自动获取WiFi信息，请手动输入WiFi名称");
                break;
            case 4:
                activity.progressBar.setVisibility(View.GONE);
                activity.emptyHint.setText(activity.getString(2131755341));
                Toast.makeText(activity, activity.getString(2131755341), Toast.LENGTH_SHORT).show();
                // Mode 4 chains to a new task in mode 5, which hits the default branch after 2000
                // ms and leaves the screen.
                activity.mainHandler.postDelayed(new RemoteProvisioningTask(activity, 5), 2000L);
                break;
            default:
                activity.getClass();
                Intent intent = new Intent(activity, MainActivity.class);
                // finish() follows startActivity with the combined intent flags, so this screen
                // closes once MainActivity is launched.
                intent.setFlags(67108864 | 268435456);
                activity.startActivity(intent);
                activity.finish();
                break;
        }
    }
}
