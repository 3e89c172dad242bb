/*
 * Acts on a permission result for the feedback screen, keyed by request code: 1001 for the camera
 * and 1002 for the gallery. Action 0 opens the matching picker and ignores other codes. Any other
 * action shows a toast naming the missing permission: camera for 1001, and storage for every other
 * code.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.FeedbackActivity;

public final class PermissionResultRunnable2 implements Runnable {
    public final int action;
    public final FeedbackActivity activity;
    public final int requestCode;

    public PermissionResultRunnable2(FeedbackActivity feedbackActivity, int i, int i2) {
        this.action = i2;
        this.activity = feedbackActivity;
        this.requestCode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.requestCode;
        FeedbackActivity feedbackActivity = this.activity;
        switch (this.action) {
            case 0:
                if (i == 1001) {
                    feedbackActivity.launchCamera();
                } else if (i == 1002) {
                    feedbackActivity.launchGalleryPicker();
                }
                break;
            default:
                Toast.makeText(feedbackActivity, "需要" + (i == 1001 ? "相机" : "存储") + "权限才能使用此功能", 0).show();
                break;
        }
    }
}
