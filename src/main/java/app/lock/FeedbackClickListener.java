/*
 * Handles the button clicks on the feedback screen. One instance is made per button, with its
 * action fixed at construction. The gallery and camera paths check a stored refusal flag first,
 * then the runtime permission. Only when both checks fail do they show an explanation dialog,
 * whose confirm callback is a DeviceStore wrapping an ActivityTask. Submission checks the text and
 * the session, then builds a plain-text device report. It hands text, report and image to an
 * ApiTask on a new thread. On the path that starts the upload, this method does not re-enable the
 * progress bar or the submit button.
 */
package app.lock;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.FeedbackActivity;

import app.activity.ButtonClickListener;
import app.activity.ActivityTask;
import app.api.ApiTask;
import app.api.PermissionManager;
import app.device3.EditTextHelper;
import androidx.core.content.pm.PackageInfoCompat;
import session.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class FeedbackClickListener implements View.OnClickListener {
    public final int action;
    public final FeedbackActivity activity;

    public FeedbackClickListener(FeedbackActivity feedbackActivity, int i) {
        this.action = i;
        this.activity = feedbackActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Action 0 closes the screen, 1 submits, 2 picks from the gallery, 3 takes a photo, and
        // any other value opens the options for the attached image.
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            case 2:
                FeedbackActivity feedbackActivity = this.activity;
                PermissionManager permissionManager = feedbackActivity.permissionHelper;
                // The refusal flag is always read under the READ_EXTERNAL_STORAGE key, even on API
                // 33 and above, where READ_MEDIA_IMAGES is the permission checked.
                String deniedKey = PermissionManager.getPermissionDisplayName("android.permission.READ_EXTERNAL_STORAGE");
                // Flag stored when the storage permission was refused for good
                if (((SharedPreferences) permissionManager.store).getBoolean(deniedKey, false)) {
                    // With the flag set, the user gets a toast and no dialog or request follows.
                    Toast.makeText(feedbackActivity, "需要存储权限才能从相册选择图片", 0).show();
                    break;
                }
                // API 33 and above use READ_MEDIA_IMAGES in place of READ_EXTERNAL_STORAGE, so the
                // permission checked depends on the SDK level.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (permissionManager.hasPermission("android.permission.READ_MEDIA_IMAGES")) {
                        feedbackActivity.launchGalleryPicker();
                        break;
                    }
                } else if (permissionManager.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                    feedbackActivity.launchGalleryPicker();
                    break;
                }
                // This is reached only when the permission is missing, because each branch that
                // launches the picker breaks first.
                ActivityTask storageRequestCallback = new ActivityTask(feedbackActivity, 1);
                // The dialog text follows the same SDK split, naming album access on 33 and above
                // and storage access below it.
                String str = Build.VERSION.SDK_INT >= 33 ? "为了让您能够从相册选择图片上传反馈，应用需要获取相册访问权限。\n\n• 相册访问权限：用于从您的相册中选择图片\n• 用途：帮助您上传设备故障照片或操作截图，提高反馈质量\n\n我们承诺：仅读取您主动选择的图片，不会访问其他相册内容。" : "为了让您能够从相册选择图片上传反馈，应用需要获取存储权限。\n\n• 存储权限：用于从您的相册中选择图片\n• 用途：帮助您上传设备故障照片或操作截图，提高反馈质量\n\n我们承诺：仅读取您主动选择的图片，不会访问其他存储内容。";
                ConfirmDialog confirmDialog = new ConfirmDialog(feedbackActivity, "存储权限申请说明", str);
                // The gallery path uses ActivityTask action 1 and the camera path action 0. Both
                // are wrapped in DeviceStore code 12 and set as the dialog's confirm callback.
                DeviceStore activityHolder = new DeviceStore(12, storageRequestCallback);
                confirmDialog.confirmText = "同意并继续";
                confirmDialog.callback = activityHolder;
                confirmDialog.cancelText = "暂不授权";
                confirmDialog.owner = null;
                confirmDialog.show();
                break;
            case 3:
                FeedbackActivity feedbackActivity2 = this.activity;
                PermissionManager permissionManager2 = feedbackActivity2.permissionHelper;
                String cameraDeniedKey = PermissionManager.getPermissionDisplayName("android.permission.CAMERA");
                // Flag stored when the camera permission was refused for good
                if (((SharedPreferences) permissionManager2.store).getBoolean(cameraDeniedKey, false)) {
                    // This branch mirrors the gallery case but checks CAMERA only, with no SDK
                    // split.
                    Toast.makeText(feedbackActivity2, "需要相机权限才能拍照上传反馈图片", 0).show();
                    break;
                } else if (permissionManager2.hasPermission("android.permission.CAMERA")) {
                    feedbackActivity2.launchCamera();
                    break;
                } else {
                    // The camera request is built like the gallery one, with the camera text and
                    // ActivityTask action 0.
                    ActivityTask cameraRequestCallback = new ActivityTask(feedbackActivity2, 0);
                    ConfirmDialog confirmDialog2 = new ConfirmDialog(feedbackActivity2, "相机权限申请说明", "为了让您能够拍照上传问题截图进行反馈，应用需要获取相机权限。\n\n• 相机权限：用于拍摄设备故障照片或操作截图\n• 用途：帮助您更好地描述问题，提高反馈处理效率\n\n我们承诺：仅在您主动拍照时使用相机，不会自动拍照或录制视频。");
                    DeviceStore listHolder = new DeviceStore(12, cameraRequestCallback);
                    confirmDialog2.confirmText = "同意并继续";
                    confirmDialog2.callback = listHolder;
                    confirmDialog2.cancelText = "暂不授权";
                    confirmDialog2.owner = null;
                    confirmDialog2.show();
                    break;
                }
            // Every branch of case 3 ends in break, so control never falls through into this case.
            case 1:
                FeedbackActivity feedbackActivity3 = this.activity;
                String string = EditTextHelper.getTrimmedText(feedbackActivity3.feedbackInput);
                if (!TextUtils.isEmpty(string)) {
                    // Length counts the trimmed text. For example, "  abcdefghi  " trims to 9
                    // characters and is rejected with the toast below.
                    if (string.length() >= 10) {
                        // The progress bar is shown and submit is disabled before the login check.
                        // The no-phone branch below undoes both.
                        feedbackActivity3.progressBar.setVisibility(0);
                        feedbackActivity3.submitButton.setEnabled(false);
                        SessionManager sessionManagerInstance = SessionManager.getInstance();
                        if (!sessionManagerInstance.hasPhone()) {
                            Toast.makeText(feedbackActivity3, "请先登录后再提交反馈", 1).show();
                            feedbackActivity3.progressBar.setVisibility(8);
                            feedbackActivity3.submitButton.setEnabled(true);
                            break;
                        } else {
                            // userId is cast to String and sent as the sender of the feedback.
                            String str2 = (String) sessionManagerInstance.userId;
                            // The report is built one "label: value" line per item, each ending in
                            // "\n", and is sent as the third ApiTask argument.
                            StringBuilder sb = new StringBuilder();
                            sb.append("手机型号: ").append(Build.MODEL).append("\n");
                            sb.append("制造商: ").append(Build.MANUFACTURER).append("\n");
                            sb.append("系统版本: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append("\n");
                            // The device ID line comes from Settings.Secure ANDROID_ID.
                            sb.append("设备ID: ").append(Settings.Secure.getString(feedbackActivity3.getContentResolver(), "android_id")).append("\n");
                            try {
                                PackageInfo packageInfo = feedbackActivity3.getPackageManager().getPackageInfo(feedbackActivity3.getPackageName(), 0);
                                // versionName is followed by the long version code in parentheses.
                                sb.append("应用版本: ").append(packageInfo.versionName).append(" (").append(PackageInfoCompat.getLongVersionCode(packageInfo)).append(")").append("\n");
                            } catch (PackageManager.NameNotFoundException unused) {
                                // If the package lookup fails, the version is written as unknown
                                // and the rest of the report still goes out.
                                sb.append("应用版本: 未知\n");
                            }
                            // The resolution is written as width x height in pixels from the
                            // current display metrics.
                            sb.append("屏幕分辨率: ").append(feedbackActivity3.getResources().getDisplayMetrics().widthPixels).append("x").append(feedbackActivity3.getResources().getDisplayMetrics().heightPixels).append("\n");
                            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                            ((ActivityManager) feedbackActivity3.getSystemService("activity")).getMemoryInfo(memoryInfo);
                            // availMem is in bytes and is divided twice with integer division. For
                            // example, 1610612736 bytes becomes 1536 MB.
                            sb.append("可用内存: ").append(memoryInfo.availMem / 1024 / 1024).append(" MB").append("\n");
                            // The upload runs on a new thread so the network call stays off the UI
                            // thread; the ButtonClickListener passed in carries the result back.
                            new Thread(new ApiTask(str2, string, sb.toString(), feedbackActivity3.imageUri, feedbackActivity3, new ButtonClickListener(8, feedbackActivity3))).start();
                            break;
                        }
                    } else {
                        // A short text is rejected before any UI change, so the button stays
                        // enabled.
                        Toast.makeText(feedbackActivity3, "反馈内容至少需要10个字符", 0).show();
                        break;
                    }
                } else {
                    // An empty input gets its own message, checked before the length rule.
                    Toast.makeText(feedbackActivity3, "请输入您的意见或建议", 0).show();
                    break;
                }
            default:
                FeedbackActivity feedbackActivity4 = this.activity;
                // Without an attached image, this click does nothing.
                if (feedbackActivity4.imageUri != null) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(feedbackActivity4);
                    dialogBuilder.setTitle("图片选项");
                    String[] strArr = {"查看大图", "删除图片"};
                    // DialogClickListener2 action 0 maps index 0 to view and any other index to
                    // delete, matching the order of strArr.
                    DialogClickListener2 dialogClickListener = new DialogClickListener2(0, feedbackActivity4);
                    dialogBuilder.setItems(strArr, dialogClickListener);
                    dialogBuilder.show();
                }
                break;
        }
    }
}
