/*
 * Runs one of four update steps chosen by kind. Kind 2 is the version check: it calls the version
 * endpoint, reads the installed version code and posts an AppUpdateResultTask, or posts kind 1 or
 * the default kind back on failure. Kind 0 downloads the APK from the activity's downloadUrl into
 * an updates folder, posting progress and then a TaskRunnable carrying either the file or an error
 * text. Kind 1 and the default kind only set failure text and disable the button, so they run on
 * the UI thread, while kinds 0 and 2 block on network I/O and post results with runOnUiThread.
 */
package app.lock;

import android.os.Environment;
import android.util.Log;

import com.telrirel.bledemo.ui.AppUpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.ble.tasks.TaskRunnable;
import androidx.core.content.pm.PackageInfoCompat;
import app.api.ApiClient;
import app.api.ApiResponse;
import app.ui.ProgressRunnable;

public final class AppUpdateTask implements Runnable {
    public final int kind;
    public final AppUpdateActivity activity;

    public AppUpdateTask(AppUpdateActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppUpdateActivity activity = this.activity;
        switch (kind) {
            case 0: {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                HttpURLConnection connection = null;
                try {
                    // A malformed URL or a connection failure throws and is reported through the
                    // catch block below.
                    connection = (HttpURLConnection) new URL(activity.downloadUrl).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "ExampleApp-Android");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // Any status other than 200 becomes an exception; 404 and 403 get their own
                    // texts, and e.g. 500 gives the generic text ending in ": 500".
                    if (responseCode != 200) {
                        String error = "服务器返回错误: " + responseCode;
                        if (responseCode == 404) {
                            error = "文件未找到，请检查下载地址";
                        } else if (responseCode == 403) {
                            error = "访问被拒绝，请检查文件权限";
                        }
                        throw new Exception(error);
                    }
                    // getContentLength returns -1 when the length is unknown or exceeds an int,
                    // which turns off both progress reporting and the size check below.
                    int contentLength = connection.getContentLength();
                    inputStream = connection.getInputStream();
                    File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                    if (!dir.exists()) {
                        dir.mkdirs();
                        dir.getAbsolutePath();
                    }
                    File apkFile = new File(dir, "example_app_" + activity.apkFilePath + ".apk");
                    // Canonical paths resolve any ".." in the version name, and the appended
                    // separator makes a sibling such as updates2 fail the prefix test, so the file
                    // can only land inside the updates folder.
                    if (!apkFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        throw new Exception("无效的文件名");
                    }
                    apkFile.getAbsolutePath();
                    // An earlier file with the same name is removed so the new download starts
                    // from an empty file.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    outputStream = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[4096];
                    long downloaded = 0L;
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        downloaded += (long) read;
                        // Progress is only reported when the server sent a content length
                        if (contentLength > 0) {
                            // Multiplying by 100L keeps the product in long range for large files;
                            // e.g. 4096 of 8192 bytes gives 50, and progress is posted once per
                            // read of up to 4096 bytes.
                            int progress = (int) (100L * downloaded / (long) contentLength);
                            activity.runOnUiThread(new ProgressRunnable(progress, 1, activity));
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    // Flushing before reading the length lets the size check count every written
                    // byte; e.g. 6000 bytes against an expected 8192 throws.
                    outputStream.flush();
                    long length = apkFile.length();
                    if (contentLength > 0 && length != contentLength) {
                        throw new Exception("文件大小不匹配: 期望 " + contentLength + " bytes, 实际 " + length + " bytes");
                    }
                    // On success the finished file goes to TaskRunnable kind 11 on the UI thread.
                    activity.runOnUiThread(new TaskRunnable(activity, 11, apkFile));
                } catch (Exception e) {
                    Log.e("AppUpdateActivity", "下载失败", e);
                    String error;
                    if (e.getMessage() != null) {
                        error = "下载失败: " + e.getMessage();
                    } else {
                        error = "下载失败";
                    }
                    // When the exception has a cause, its message is appended in parentheses after
                    // the main text.
                    String fullError = e.getCause() != null ? error + " (" + e.getCause().getMessage() + ")" : error;
                    activity.runOnUiThread(new TaskRunnable(activity, 12, fullError));
                } finally {
                    // Each close is guarded on its own, so a failure closing the output stream
                    // still closes the input stream and disconnects.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            Log.e("AppUpdateActivity", "关闭输出流失败", e);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            Log.e("AppUpdateActivity", "关闭输入流失败", e);
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            case 1:
                activity.statusText.setText("检查更新失败，请稍后重试");
                activity.downloadButton.setEnabled(false);
                break;
            case 2: {
                try {
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient == null) {
                        // Without an ApiClient instance the default kind shows the cannot-connect
                        // text.
                        activity.runOnUiThread(new AppUpdateTask(activity, 3));
                    } else {
                        ApiResponse apiResponse = apiClient.get("/api/app/version", true);
                        // Success needs the transport success flag, HTTP code 200 and a true
                        // success field in the JSON body; any missing piece falls through to kind
                        // 1.
                        if (apiResponse.success && apiResponse.code == 200) {
                            JSONObject apiResponseJsonObject = apiResponse.toJsonObject();
                            if (apiResponseJsonObject != null && apiResponseJsonObject.optBoolean("success", false)) {
                                JSONObject jSONObjectObject = apiResponseJsonObject.optJSONObject("data");
                                if (jSONObjectObject != null) {
                                    String jSONObjectString = jSONObjectObject.optString("version", "");
                                    // Missing fields default to empty strings and a versionCode of
                                    // 0.
                                    int jSONObjectInt = jSONObjectObject.optInt("versionCode", 0);
                                    String jSONObjectString2 = jSONObjectObject.optString("description", "");
                                    String jSONObjectString3 = jSONObjectObject.optString("downloadUrl", "");
                                    // getPackageInfo can throw NameNotFoundException, which lands
                                    // in the catch below and is reported as kind 10 rather than
                                    // kind 1.
                                    long installedVersionCode = PackageInfoCompat.getLongVersionCode(
                                            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                                    activity.runOnUiThread(new AppUpdateResultTask(activity, jSONObjectInt,
                                            installedVersionCode, jSONObjectString3, jSONObjectString, jSONObjectString2));
                                    // Returning here skips the kind 1 failure post below.
                                    return;
                                }
                            }
                        }
                        activity.runOnUiThread(new AppUpdateTask(activity, 1));
                    }
                } catch (Exception e) {
                    Log.e("AppUpdateActivity", "检查更新失败", e);
                    activity.runOnUiThread(new TaskRunnable(activity, 10, e));
                }
                break;
            }
            default:
                activity.statusText.setText("无法连接到服务器，请检查网络连接");
                activity.downloadButton.setEnabled(false);
                break;
        }
    }
}
