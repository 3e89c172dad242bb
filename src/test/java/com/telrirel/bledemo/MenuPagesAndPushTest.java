package com.telrirel.bledemo;

import static com.telrirel.bledemo.AccountJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.igexin.sdk.message.GTTransmitMessage;
import com.huawei.hms.push.RemoteMessage;
import com.telrirel.bledemo.push.GeTuiIntentService;
import com.telrirel.bledemo.push.HmsPushService;
import com.telrirel.bledemo.push.VivoPushReceiver;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import static org.junit.Assert.assertNull;

import app.api.ApiClient;
import app.device.DeviceDatabase;
import app.memory.EnhancedPermissionChecker;
import com.telrirel.bledemo.ui.AppUpdateActivity;
import com.telrirel.bledemo.ui.FeedbackActivity;
import com.telrirel.bledemo.ui.ImageViewerActivity;
import com.telrirel.bledemo.ui.WebViewActivity;
import session.SessionManager;
import standin.ServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main menu's pages (app update, feedback, web pages) and push messages, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuPagesAndPushTest {
    static final String PHONE = "13900000000";
    ServerStandIn server;
    Context app;

    @Before
    public void startServer() throws Exception {
        server = new ServerStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        server.close();
        TestState.reset();
    }

    /** A stored session on the stand-in, then the app's start: MainActivity. */
    static Activity startMain(ServerStandIn server, Context app) throws Exception {
        String token = server.session(PHONE);
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        app.getSharedPreferences("yila_user", Context.MODE_PRIVATE).edit()
                .putString("user_id", PHONE).putString("user_phone", PHONE).commit();
        SessionManager.getInstance().init((YiLaApplication) app);
        SessionManager.getInstance().setAuthToken(token);
        ApiClient api = ApiClient.getInstance();
        api.baseUrl = server.baseUrl();
        api.token = api.authToken = token;
        api.userId = PHONE;
        return AppStartTest.start("start-menu.png");
    }

    /** Opens the main menu from the action bar's menu button, picks an item and opens the screen it starts. */
    Activity menu(int item) throws Exception {
        Activity main = startMain(server, app);
        main.findViewById(R.id.action_bar_back_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return AppStartTest.open(shadowOf(main).getNextStartedActivity());
    }

    /** The Intent that the screen started for a result with this action. */
    static Intent startedForResult(Activity activity, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    // --- App update ---

    @Test
    public void appUpdateDownloadsNewerVersionAndHandsItToInstaller() throws Exception {
        byte[] apk = "PK-package-2.0".getBytes();
        server.publishApp("2.0", 2, "修复开锁问题", apk);
        AppUpdateActivity update = (AppUpdateActivity) menu(3);
        waitFor(update.downloadButton::isEnabled);
        assertEquals("修复开锁问题", update.statusText.getText().toString());
        assertEquals("2.0 (Build 2)", update.changelogText.getText().toString());

        update.downloadButton.performClick();
        // Installing from this app is not allowed yet: the settings page asks for it.
        waitFor(() -> update.downloadButton.getText().toString().equals("安装"));
        Intent settings = startedForResult(update, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        File file = new File(update.getExternalFilesDir("Download"), "updates/example_app_2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // The user allows it and comes back: the package goes to the installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(update).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertFalse(update.downloading.get());
    }

    @Test
    public void appUpdateSameVersionIsUpToDate() throws Exception {
        server.publishApp("1.0", 1, "当前版本", "PK".getBytes());
        AppUpdateActivity update = (AppUpdateActivity) menu(3);
        waitFor(() -> "已是最新版本".equals(update.changelogText.getText().toString()));
        assertFalse(update.downloadButton.isEnabled());
    }

    @Test
    public void appUpdateFailedDownloadShowsItsError() throws Exception {
        server.publishApp("3.0", 3, "", "PK".getBytes());
        AppUpdateActivity update = (AppUpdateActivity) menu(3);
        waitFor(update.downloadButton::isEnabled);
        assertEquals("发现新版本，建议更新", update.statusText.getText().toString());
        server.deleteFile(update.downloadUrl);

        update.downloadButton.performClick();
        waitFor(() -> "确认".equals(update.downloadButton.getText().toString()));
        assertEquals("下载失败: 文件未找到，请检查下载地址", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, update.progressLayout.getVisibility());
        assertTrue(update.downloadButton.isEnabled());
        assertFalse(update.downloading.get());
    }

    // --- Feedback ---

    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void feedbackSendsTextWithGalleryPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        FeedbackActivity feedback = (FeedbackActivity) menu(6);
        feedback.feedbackInput.setText("蓝牙开锁有时候需要点两次才能打开");

        feedback.pickImageButton.performClick();
        Intent pick = startedForResult(feedback, Intent.ACTION_PICK);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(View.VISIBLE, feedback.previewContainer.getVisibility());

        feedback.submitButton.performClick();
        waitFor(feedback::isFinishing);
        assertEquals("反馈提交成功，感谢您的建议！", ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.feedback().get(0);
        assertEquals(PHONE, sent.getString("user_id"));
        assertEquals("蓝牙开锁有时候需要点两次才能打开", sent.getString("content"));
        assertTrue(sent.getString("device_info").contains("手机型号: "));
        byte[] image = Base64.decode(sent.getString("image_path"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]); // the picture goes as JPEG
    }

    @Test
    public void feedbackCameraPictureOpensInViewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        ComponentName camera = new ComponentName("com.android.camera", "Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        FeedbackActivity feedback = (FeedbackActivity) menu(6);

        feedback.takePhotoButton.performClick();
        Intent capture = startedForResult(feedback, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telrirel.bledemo.fileprovider", output.getAuthority());
        try (FileOutputStream out = new FileOutputStream(feedback.imagePath)) {
            out.write(png()); // what the camera app writes
        }
        shadowOf(feedback).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, feedback.previewContainer.getVisibility());

        feedback.previewImage.performClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = options.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0); // 查看大图
        ImageViewerActivity viewer = (ImageViewerActivity) AppStartTest.open(shadowOf(feedback).getNextStartedActivity());
        assertFalse(viewer.isFinishing());
        assertNotNull(viewer.imageView.getDrawable());
        viewer.imageView.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void feedbackChecksRefuseEmptyAndShortText() throws Exception {
        FeedbackActivity feedback = (FeedbackActivity) menu(6);
        feedback.submitButton.performClick();
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        feedback.feedbackInput.setText("  太慢了  ");
        feedback.submitButton.performClick();
        assertEquals("反馈内容至少需要10个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.submitButton.isEnabled());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/api/feedback")));
    }

    @Test
    public void feedbackRefusedByServerCanBeSentAgain() throws Exception {
        FeedbackActivity feedback = (FeedbackActivity) menu(6);
        feedback.feedbackInput.setText("网关离线后没有任何提示信息");
        server.expireSessions();
        feedback.submitButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("提交失败"));
        assertEquals("提交失败: 网络请求失败: 401", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(View.GONE, feedback.progressBar.getVisibility());
        assertTrue(feedback.submitButton.isEnabled());
    }

    // --- Web pages ---

    @Test
    public void privacyPolicyOpensFromMenuAsLocalPage() throws Exception {
        WebViewActivity page = (WebViewActivity) menu(1);
        assertEquals("隐私政策", page.getSupportActionBar().getTitle().toString());
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(app.getAssets().open("privacy_policy.html").read() > 0);
    }

    @Test
    public void pageLoadErrorShowsErrorWithoutFallbackAddress() throws Exception {
        Activity main = startMain(server, app);
        String url = server.baseUrl() + "/help.html";
        new EnhancedPermissionChecker(main, null).openWebView("帮助", url);
        WebViewActivity page = (WebViewActivity) AppStartTest.open(shadowOf(main).getNextStartedActivity());
        WebView web = page.webView;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // A failed picture on the page changes nothing; the page itself failing shows the error.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url + "/a.png", false), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.GONE, page.errorLayout.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url, true), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, page.errorLayout.getVisibility());
        assertEquals(View.GONE, page.progressBar.getVisibility());
        assertEquals("无法加载页面\n\n错误: net::ERR_CONNECTION_REFUSED\n\nURL: " + url, page.errorText.getText().toString());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return -6; } // WebViewClient.ERROR_CONNECT
            public CharSequence getDescription() { return description; }
        };
    }

    // --- Push ---

    @Test
    public void pushTokensRegisterAndMessagesReachTheApp() throws Exception {
        MainActivity main = (MainActivity) startMain(server, app);
        // With consent given, the Application starts the push SDKs (as at a later start).
        ((YiLaApplication) app).initSensitiveFeatures();

        GeTuiIntentService geTui = Robolectric.buildService(GeTuiIntentService.class).create().get();
        geTui.onReceiveClientId(app, "getui-cid-1");
        waitFor(() -> server.pushToken(PHONE) != null);
        assertEquals("getui-cid-1", server.pushToken(PHONE).optString("pushToken"));
        new VivoPushReceiver().onReceiveRegId(app, "vivo-reg-1");
        waitFor(() -> "vivo-reg-1".equals(server.pushToken(PHONE).optString("pushToken")));

        HmsPushService hms = Robolectric.buildService(HmsPushService.class).create().get();
        String unlock = "{\"type\":\"unlock_result\",\"success\":true,\"lockMac\":\"AA:BB:CC:DD:EE:01\",\"msgId\":\"m1\"}";
        hms.onMessageReceived(new RemoteMessage(unlock));
        waitFor(() -> "收到 个推 开锁结果".equals(ShadowToast.getTextOfLatestToast()));
        // The same result again through GeTui is a duplicate: no second toast.
        ShadowToast.reset();
        geTui.onReceiveMessageData(app, new GTTransmitMessage("t", "m", unlock.getBytes(StandardCharsets.UTF_8), "a", "p"));
        waitFor(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());

        // A lock's status reaches the main screen as the MQTT status message does.
        String status = "{\"type\":\"device_status\",\"lockMac\":\"aa:bb:cc:dd:ee:01\",\"online\":true}";
        geTui.onReceiveMessageData(app, new GTTransmitMessage("t", "m2", status.getBytes(StandardCharsets.UTF_8), "a", "p"));
        waitFor(() -> Boolean.TRUE.equals(main.getRemoteOnlineStates().get("AA:BB:CC:DD:EE:01")));
    }
}
