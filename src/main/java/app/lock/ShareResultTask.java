/*
 * Runnable posted to the UI thread by GatewayLookupCallback when no gateway id can be used: kind 0
 * from onCommand, kind 1 from a failed onSuccess2. Both kinds run the same code. When bound is
 * set, it shows a toast that the lock has no Bluetooth gateway. Otherwise it calls sendPermission
 * with the original address, shared flag and start and end times. The share button is re-enabled
 * and its label restored on both paths.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

public final class ShareResultTask implements Runnable {

    /**
     * Any value other than 0 behaves exactly like 0.
     */
    public final int kind;

    public final GatewayLookupCallback callbackHandler; // 主回调处理器，包含网关查询和下一步操作

    /**
     * Decides between a toast and a send without a gateway.
     */
    public final boolean bound;

    public final String address; // 设备地址

    public final boolean shared;

    public final long startTime; // 开始时间

    public final long endTime; // 结束时间

    public ShareResultTask(GatewayLookupCallback handler, boolean bound, String address, boolean shared, long startTime, long endTime, int kind) {
        this.kind = kind;
        this.callbackHandler = handler;
        this.bound = bound;
        this.address = address;
        this.shared = shared;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        GatewayLookupCallback host = this.callbackHandler;
        switch (kind) {
            case 0: {
                LockPermissionShareActivity context = host.activity;
                // isValidName holds bound; it reaches sendPermission only when false, so the call
                // always passes false.
                boolean isValidName = this.bound;
                if (isValidName) {
                    Toast.makeText(context, "门锁未绑定蓝牙网关，无法分享远程开锁权限", Toast.LENGTH_SHORT).show();
                } else {
                    // The time window is passed through unchanged from the lookup.
                    context.sendPermission(this.address, this.shared, this.startTime, this.endTime, isValidName);
                }
                // 恢复按钮状态
                context.shareButton.setEnabled(true);
                context.shareButton.setText("分享门锁权限");
                return;
            }
            default: {
                // case 1
                LockPermissionShareActivity callbackObj = host.activity;
                boolean isBound = this.bound;

                if (isBound) {
                    Toast.makeText(callbackObj, "门锁未绑定蓝牙网关，无法分享远程开锁权限", Toast.LENGTH_SHORT).show();
                } else {
                    // Same as kind 0: the original window is used and isBound is false on this
                    // path.
                    callbackObj.sendPermission(this.address, this.shared, this.startTime, this.endTime, isBound);
                }
                // 恢复按钮状态
                callbackObj.shareButton.setEnabled(true);
                callbackObj.shareButton.setText("分享门锁权限");
                return;
            }
        }
    }
}
