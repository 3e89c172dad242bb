/*
 * Applies a version-check result to the update screen and needs to run on the UI thread. If the
 * server's versionCode is higher than the installed one, it stores the download URL and version
 * name on the activity, shows them and enables the download button; otherwise it shows the
 * up-to-date text and disables the button.
 */
package app.lock;

import android.widget.TextView;

import com.telrirel.bledemo.ui.AppUpdateActivity;

public final class AppUpdateResultTask implements Runnable {
    public final AppUpdateActivity activity;
    public final int versionCode;
    public final long installedVersionCode;
    public final String downloadUrl;
    public final String versionName;
    public final String description;

    public AppUpdateResultTask(AppUpdateActivity activity, int i, long j, String str, String str2, String str3) {
        this.activity = activity;
        versionCode = i;
        installedVersionCode = j;
        downloadUrl = str;
        versionName = str2;
        description = str3;
    }

    @Override
    public final void run() {
        int thisVersionCode = versionCode;
        AppUpdateActivity activity = this.activity;
        // The int code is widened to long before comparing, e.g. server 12 against installed 11
        // offers the update, while 11 against 11 does not.
        if ((long) thisVersionCode > installedVersionCode) {
            activity.downloadUrl = downloadUrl;
            // The version name is stored in apkFilePath, which AppUpdateTask uses in the saved
            // file name, so "1.2" becomes example_app_1.2.apk.
            String version = activity.apkFilePath = versionName;
            activity.changelogText.setText(version + " (Build " + thisVersionCode + ")");
            TextView statusText = activity.statusText;
            statusText.setText(description.isEmpty() ? "发现新版本，建议更新" : description);
            activity.downloadButton.setEnabled(true);
        } else {
            activity.changelogText.setText("已是最新版本");
            activity.statusText.setText("您当前使用的是最新版本，无需更新。");
            activity.downloadButton.setEnabled(false);
        }
    }
}
