/*
 * Runs the app-update screen. onCreate shows the installed version and disables the download
 * button. It then starts a background AppUpdateTask with code 2 and registers a launcher whose
 * result goes to an ActivityResultHandler. startDownload switches the UI into progress mode and
 * starts a second task with code 0. installApk passes a downloaded file to the system installer
 * through a FileProvider URI. If the app may not request installs, it first sends the user to the
 * unknown-sources settings. The downloading flag is shared by these paths and exposed through
 * getInstallInProgress.
 */
package com.telrirel.bledemo.ui;

import androidx.core.content.pm.PackageInfoCompat;

import app.bridge.ActivityResultHandler;

import app.lock.AppUpdateTask;

import app.lock.AppUpdateClickListener;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.telrirel.bledemo.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUpdateActivity extends AppCompatActivity {
    private static final String TAG = "AppUpdateActivity";

    public TextView versionText;
    public TextView changelogText;
    public TextView statusText;
    public TextView progressPercentText;
    public ProgressBar progressBar;
    public LinearLayout progressLayout;
    public Button cancelButton;
    public Button downloadButton;

    public String downloadUrl;
    public String apkFilePath;
    /**
     * Atomic because worker threads are started with this activity as an argument while the UI
     * thread also sets the flag.
     */
    public final AtomicBoolean downloading = new AtomicBoolean(false);

    public ActivityResultLauncher<Intent> installLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        // Register activity result launcher for install permission
        installLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(3, this)
        );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("应用升级");
        }

        versionText = findViewById(R.id.tv_version);
        changelogText = findViewById(R.id.tv_changelog);
        statusText = findViewById(R.id.tv_status);
        progressPercentText = findViewById(R.id.tv_progress_percent);
        progressBar = findViewById(R.id.progress_bar);
        progressLayout = findViewById(R.id.progress_layout);
        cancelButton = findViewById(R.id.btn_cancel);
        downloadButton = findViewById(R.id.btn_download);

        // Cancel only closes the screen.
        cancelButton.setOnClickListener(v -> finish());

        downloadButton.setOnClickListener(new AppUpdateClickListener(this, 1));

        // Display current version info
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // PackageInfoCompat returns the long version code on every API level, giving text such
            // as "1.2.0 (Build 42)".
            long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            versionText.setText(versionName + " (Build " + versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取版本信息失败", e);
            versionText.setText("未知");
        }

        statusText.setText("正在检查更新...");
        // The download button stays disabled while the background check runs.
        downloadButton.setEnabled(false);

        // Check for updates in the background
        new Thread(new AppUpdateTask(this, 2)).start();
    }


    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the toolbar's up arrow, which closes the screen like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 is handled here. A grant of the first permission starts the
        // download, and a denial clears the flag and shows a toast.
        if (requestCode == 1001) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloading.set(true);
                startDownload();
            } else {
                downloading.set(false);
                Toast.makeText(this, "需要存储权限才能下载应用", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Touches views, so it must run on the UI thread. The bar and percent text are reset to 0
     * before the worker starts.
     */
    public final void startDownload() {
        downloading.set(true);
        downloadButton.setEnabled(false);
        downloadButton.setText("下载中...");
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressPercentText.setText("0%");

        new Thread(new AppUpdateTask(this, 0)).start();
    }

    public final void installApk(File file) {
        try {
            // A missing file clears the flag and returns without trying to install.
            if (!file.exists()) {
                Log.e(TAG, "APK文件不存在: " + file.getAbsolutePath());
                downloading.set(false);
                Toast.makeText(this, "APK文件不存在", Toast.LENGTH_LONG).show();
                return;
            }

            file.getAbsolutePath();
            file.length();

            // Check if app can install unknown sources
            if (!getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getPackageName()));
                installLauncher.launch(intent);
                Toast.makeText(this, "请允许安装未知来源应用", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The authority has to match a provider declared as the package name plus
            // ".fileprovider". A file outside that provider's paths makes this throw, and the
            // catch below reports the error.
            Uri fileUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file);
            fileUri.toString();
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Besides the intent flag, each activity that can resolve the intent is granted read
            // access to the URI explicitly.
            for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName,fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Check if there's an app that can handle this intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                // The flag clears as soon as the installer is launched; the result of the install
                // is not reported back here.
                downloading.set(false);
            } else {
                downloading.set(false);
                Log.e(TAG, "没有应用可以处理安装意图");
                Toast.makeText(this, "无法找到安装程序，请手动安装", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            downloading.set(false);
            Log.e(TAG, "安装失败", e);
            String errorMsg = "安装失败: " + e.getMessage();
            if (e.getCause() != null) {
                errorMsg += " (" + e.getCause().getMessage() + ")";
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static final int INITIAL_STATE = 0;

    /** The download/install guard, as the install-permission result reads it. */
    public final AtomicBoolean getInstallInProgress() {
        return downloading;
    }

    /** The offered version; the update check stores it in apkFilePath. */
    public final String getVersionName() {
        return apkFilePath;
    }
}
