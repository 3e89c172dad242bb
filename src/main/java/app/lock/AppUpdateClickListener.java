/*
 * Handles the two buttons of the update screen, chosen by kind: kind 0 closes the activity and any
 * other kind starts the APK download. The download path first claims the activity's shared
 * downloading flag, so repeated taps do nothing while a download or a permission request is
 * pending. It then either asks for the storage permission or calls startDownload.
 */
package app.lock;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrirel.bledemo.ui.AppUpdateActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdateClickListener implements View.OnClickListener {
    public final int kind;
    public final AppUpdateActivity activity;

    public AppUpdateClickListener(AppUpdateActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppUpdateActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.finish();
                break;
            default: {
                AtomicBoolean downloading = activity.downloading;
                // Ignore clicks while a download is already running
                if (downloading.compareAndSet(false, true)) {
                    String downloadUrlField = activity.downloadUrl;
                    // A null or empty URL releases the flag again after the invalid-address toast,
                    // so a later tap can try again.
                    if (downloadUrlField != null && !downloadUrlField.isEmpty()) {
                        // Below API 29 the WRITE_EXTERNAL_STORAGE grant is checked; without it
                        // only a request is made, the download does not start here, and the flag
                        // stays set.
                        if (Build.VERSION.SDK_INT < 29
                                && ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1001);
                        } else {
                            activity.startDownload();
                        }
                    } else {
                        downloading.set(false);
                        Toast.makeText(activity, "下载地址无效", 0).show();
                    }
                }
                break;
            }
        }
    }
}
