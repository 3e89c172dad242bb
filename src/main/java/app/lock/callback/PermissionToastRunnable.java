/*
 * Shows one short permission-lookup toast on the DeviceConfigActivity held in the
 * PermissionManager's store; kind selects the message.
 */
package app.lock.callback;

import app.api.PermissionManager;

import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;

public final class PermissionToastRunnable implements Runnable {
    public final PermissionManager host;
    public final int kind;

    public PermissionToastRunnable(PermissionManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // host.store must be a DeviceConfigActivity, or the cast throws
                // ClassCastException.
                Toast.makeText((DeviceConfigActivity) host.store, "未找到您的权限记录", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText((DeviceConfigActivity) host.store, "未找到权限信息", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // Kind 2 and any unknown kind show the same failure-and-retry message, while kinds
                // 0 and 1 report that no permission record or information was found.
                Toast.makeText((DeviceConfigActivity) host.store, "获取权限信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText((DeviceConfigActivity) host.store, "获取权限信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
