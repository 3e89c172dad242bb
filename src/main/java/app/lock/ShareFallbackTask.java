/*
 * Runnable that finishes a share attempt for the activity held by a GatewayResponseHandler. Both
 * kinds act the same way. When bound is set, it shows a toast that the lock has no Bluetooth
 * gateway. Otherwise it calls sendPermission with 0L as the third argument and this task's
 * startTime as the fourth, where ShareResultTask passes startTime and endTime. Either way the
 * share button is then re-enabled and its label restored.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

public final class ShareFallbackTask implements Runnable {

    /**
     * Kind 0 and every other value run identical code.
     */
    public final int kind;

    public final GatewayResponseHandler handler;

    public final boolean bound;

    public final String address;

    public final boolean shared;

    public final long startTime;

    public ShareFallbackTask(GatewayResponseHandler handler, boolean bound, String address, boolean shared, long startTime, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.bound = bound;
        this.address = address;
        this.shared = shared;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        GatewayResponseHandler host = this.handler;
        switch (kind) {
            case 0: {
                LockPermissionShareActivity activity = host.activity;
                // When true, nothing is sent; the user only sees the toast.
                if (this.bound) {
                    Toast.makeText(activity, "门锁未绑定蓝牙网关，无法分享远程开锁权限", Toast.LENGTH_SHORT).show();
                } else {
                    // bound is false on this path, so sendPermission always receives false as its
                    // last argument here.
                    activity.sendPermission(this.address, this.shared, 0L, this.startTime, this.bound);
                }
                // 恢复按钮状态
                activity.shareButton.setEnabled(true);
                activity.shareButton.setText("分享门锁权限");
                return;
            }
            default: {
                // case 1
                LockPermissionShareActivity obj = host.activity;
                if (this.bound) {
                    Toast.makeText(obj, "门锁未绑定蓝牙网关，无法分享远程开锁权限", Toast.LENGTH_SHORT).show();
                } else {
                    obj.sendPermission(this.address, this.shared, 0L, this.startTime, this.bound);
                }
                // 恢复按钮状态
                obj.shareButton.setEnabled(true);
                obj.shareButton.setText("分享门锁权限");
                return;
            }
        }
    }
}
