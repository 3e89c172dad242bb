/*
 * Runnable that completes a remote provisioning run through the callback's activity. Kind 0 first
 * shows a long toast about a partial lock failure, then both kinds hand RemoteProvisioningTask
 * kind 4 to the UI thread.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.RemoteProvisioningActivity;

public final class PartialProvisionRunnable implements Runnable {
    public final int kind;
    public final ProvisionCallback callback;

    public PartialProvisionRunnable(ProvisionCallback provisionCallback, int i) {
        this.kind = i;
        this.callback = provisionCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ProvisionCallback provisionCallback = this.callback;
                RemoteProvisioningActivity remoteProvisioningActivity = provisionCallback.activity;
                Toast.makeText(remoteProvisioningActivity, "\u90e8\u5206\u95e8\u9501\u914d\u7f6e\u5931\u8d25\uff0c\u4f46\u914d\u7f51\u5df2\u5b8c\u6210", 1).show();
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise.
                remoteProvisioningActivity.runOnUiThread(new RemoteProvisioningTask(remoteProvisioningActivity, 4));
                break;
            default:
                RemoteProvisioningActivity remoteProvisioningActivity2 = this.callback.activity;
                remoteProvisioningActivity2.runOnUiThread(new RemoteProvisioningTask(remoteProvisioningActivity2, 4));
                break;
        }
    }
}
