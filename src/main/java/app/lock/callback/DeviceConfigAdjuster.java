/*
 * Runnable that performs one device-configuration screen action, chosen by mode. It either steps
 * one of three numeric time fields by 50, refreshes the owner and password views, or shows an
 * error toast. Each time step reads the field text, adds or subtracts 50, passes the result
 * through DeviceConfigActivity.clamp and writes it back.
 */
package app.lock.callback;

import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * 设备配置界面的动作：
 * - 0/1：开门时间 -/+ 50
 * - 2/3：等待时间 -/+ 50
 * - 4/5/6：刷新界面、加载密码、启用确认按钮
 * - 7/8：错误提示
 * - 9/其他：关门时间 -/+ 50
 */
public final class DeviceConfigAdjuster implements Runnable {
    public final int mode;
    public final DeviceConfigActivity activity;

    public DeviceConfigAdjuster(DeviceConfigActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // parseInt is not guarded: an empty or non-numeric field throws
                // NumberFormatException out of run. For example "300" becomes 250 before clamping.
                int t = Integer.parseInt(activity.openTimeText.getText().toString()) - 50;
                // Clamping happens after the step, so repeated presses cannot push the value
                // outside whatever range clamp enforces.
                t = DeviceConfigActivity.clamp(t);
                activity.openTimeText.setText(String.valueOf(t));
                return;
            }
            case 1: {
                int t = Integer.parseInt(activity.openTimeText.getText().toString()) + 50;
                t = DeviceConfigActivity.clamp(t);
                activity.openTimeText.setText(String.valueOf(t));
                return;
            }
            case 2: {
                // Same read, step, clamp and write pattern as the open-time cases, applied to the
                // wait-time field.
                int t = Integer.parseInt(activity.waitTimeText.getText().toString()) - 50;
                t = DeviceConfigActivity.clamp(t);
                activity.waitTimeText.setText(String.valueOf(t));
                return;
            }
            case 3: {
                int t = Integer.parseInt(activity.waitTimeText.getText().toString()) + 50;
                t = DeviceConfigActivity.clamp(t);
                activity.waitTimeText.setText(String.valueOf(t));
                return;
            }
            // Modes 4, 5 and 6 run identical code.
            case 4: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                activity.updateOwnerUi();
                activity.loadPasswordFields();
                // The confirm button is enabled only after the owner UI and password fields have
                // been filled in.
                activity.setConfirmEnabled(true);
                return;
            }
            case 5: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                activity.updateOwnerUi();
                activity.loadPasswordFields();
                activity.setConfirmEnabled(true);
                return;
            }
            case 6: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                activity.updateOwnerUi();
                activity.loadPasswordFields();
                activity.setConfirmEnabled(true);
                return;
            }
            case 7: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                // Toast text reports a network connection problem and asks the user to retry.
                Toast.makeText(activity, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            case 8: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                // Toast text reports that removing a permission failed.
                Toast.makeText(activity, "删除权限失败，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            case 9: {
                int t = Integer.parseInt(activity.closeTimeText.getText().toString()) - 50;
                t = DeviceConfigActivity.clamp(t);
                activity.closeTimeText.setText(String.valueOf(t));
                return;
            }
            // Catches 10 and every other unlisted value, including negatives, and increases the
            // close time by 50.
            default: {
                int t = Integer.parseInt(activity.closeTimeText.getText().toString()) + 50;
                t = DeviceConfigActivity.clamp(t);
                activity.closeTimeText.setText(String.valueOf(t));
                return;
            }
        }
    }
}
