package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.api.PermissionManager;
import app.device.DeviceDatabase;
import app.lock.callback.DeviceManager;
import app.dispatch.MqttManager;
import com.telrirel.bledemo.push.GeTuiIntentService;
import com.telrirel.bledemo.ui.LoginActivity;
import session.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** The account jobs, each from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String PHONE = "13800000001";
    ServerStandIn server;
    Context app;

    @Before
    public void pointAtServer() throws Exception {
        server = AppStartTest.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        TestState.reset();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firstStartAgreeStoresConsentAndSetsUpMqtt() throws Exception {
        MqttManager.instance = null;
        LoginActivity login = (LoginActivity) AppStartTest.start("privacy.png");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Spanned text = (Spanned) message.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(message);
            assertEquals("com.telrirel.bledemo.ui.WebViewActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("privacy_policy_accepted", false));
        assertTrue(YiLaApplication.instance.sensitiveFeaturesReady);
        assertNotNull(MqttManager.getInstance().client);
        assertNotNull(login.uiManager);
    }

    @Test
    public void firstStartDisagreeClosesApp() throws Exception {
        LoginActivity login = (LoginActivity) AppStartTest.start("privacy.png");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.isFinishing());
        assertFalse(app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("privacy_policy_accepted", false));
        assertFalse(YiLaApplication.instance.sensitiveFeaturesReady);
    }

    LoginActivity loginScreen() throws Exception {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        // With consent stored, the Application sets up its sensitive features (push among them) at the start.
        ((YiLaApplication) app).initSensitiveFeatures();
        return (LoginActivity) AppStartTest.start("login.png");
    }

    @Test
    public void sendCodeStoresCodeAndRunsCountdown() throws Exception {
        LoginActivity login = loginScreen();
        login.uiManager.phoneInput.setText(PHONE);
        login.uiManager.agreeCheckBox.setChecked(true);
        login.findViewById(R.id.send_code).performClick();

        waitFor(() -> server.smsCode(PHONE) != null);
        waitFor(() -> login.uiManager.sendCodeButton.getText().toString().startsWith("重新发送("));
        assertFalse(login.uiManager.sendCodeButton.isEnabled());
    }

    LoginActivity codeSent(String phone) throws Exception {
        LoginActivity login = loginScreen();
        login.uiManager.phoneInput.setText(phone);
        login.uiManager.agreeCheckBox.setChecked(true);
        login.uiManager.sendCodeButton.performClick();
        waitFor(() -> server.smsCode(phone) != null);
        return login;
    }

    @Test
    public void loginWithCodeStoresSessionAndOpensMain() throws Exception {
        LoginActivity login = codeSent(PHONE);
        login.uiManager.codeInput.setText(server.smsCode(PHONE));
        login.uiManager.loginButton.performClick();

        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = SessionManager.getInstance();
        assertEquals(PHONE, session.userPhone);
        assertTrue(server.requests().contains("POST /api/auth/login"));
        assertNotNull(session.authToken);
        // No Android keystore here: the code stores the token in its secure store unencrypted, flagged so.
        SharedPreferences secure = (SharedPreferences) session.secureStorage.store;
        assertEquals(session.authToken, secure.getString("encrypted_token", null));
        assertFalse(secure.getBoolean("use_keystore", true));
    }

    /** The push SDK's client id comes before the login; once the user logs in, the server holds it for that user. */
    @Test
    public void pushClientIdBeforeLoginIsRegisteredAtLogin() throws Exception {
        LoginActivity login = codeSent(PHONE);
        Robolectric.buildService(GeTuiIntentService.class).create().get().onReceiveClientId(app, "getui-cid-2");
        login.uiManager.codeInput.setText(server.smsCode(PHONE));
        login.uiManager.loginButton.performClick();

        waitFor(() -> server.pushToken(PHONE) != null);
        assertEquals("getui-cid-2", server.pushToken(PHONE).optString("pushToken"));
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        LoginActivity login = codeSent(PHONE);
        String wrong = server.smsCode(PHONE).equals("000000") ? "111111" : "000000";
        login.uiManager.codeInput.setText(wrong);
        login.uiManager.loginButton.performClick();

        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("验证码错误或已过期"));
        assertFalse(login.isFinishing());
        assertEquals(null, SessionManager.getInstance().userPhone);
    }

    @Test
    public void sendCodeRefusesInvalidPhoneAndUntickedBox() throws Exception {
        LoginActivity login = loginScreen();
        login.uiManager.phoneInput.setText(PHONE);
        login.uiManager.sendCodeButton.performClick();
        waitFor(() -> "请先阅读并同意用户协议和隐私政策".equals(ShadowToast.getTextOfLatestToast()));

        login.uiManager.agreeCheckBox.setChecked(true);
        login.uiManager.phoneInput.setText("12800000001");
        login.uiManager.sendCodeButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("手机号"));
        assertFalse(server.requests().toString().contains("/api/sms/send"));
    }

    @Test
    public void storedSessionGoesStraightToMain() throws Exception {
        signedIn(PHONE);
        Activity main = AppStartTest.start("stored.png");
        assertEquals("MainActivity", main.getClass().getSimpleName());
    }

    void signedIn(String phone) throws Exception {
        ScreensOpenTest.loggedIn(phone, server.session(phone));
    }
    MainActivity mainWithLocks() throws Exception {
        DeviceManager.instance = null;
        signedIn(PHONE);
        return (MainActivity) AppStartTest.start("locks.png");
    }

    /** Runs the main looper's delayed work until the condition holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    static void pullToRefresh(MainActivity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.swipeRefreshLayout)).onRefresh();
    }

    @Test
    public void lockListShowsOwnAndSharedLocksAndPullRefreshes() throws Exception {
        server.addLock(PHONE, "AA:BB:CC:DD:EE:01", "Front door");
        server.addLock("13900000000", "AA:BB:CC:DD:EE:02", "Back door");
        server.shareLock("AA:BB:CC:DD:EE:02", PHONE);
        MainActivity main = mainWithLocks();
        pullToRefresh(main);
        settle(() -> main.devices.size() == 2);

        assertEquals(2, main.deviceRecyclerView.getAdapter().getItemCount());
        assertEquals("Back door", DeviceDatabase.getInstance(app).getDevice("AA:BB:CC:DD:EE:02").getName());
        assertTrue(DeviceDatabase.getInstance(app).getDevice("AA:BB:CC:DD:EE:02").isShared());
        assertFalse(DeviceDatabase.getInstance(app).getDevice("AA:BB:CC:DD:EE:01").isShared());
        assertTrue(main.backButton.isEnabled());
    }

    @Test
    public void emptyAccountShowsEmptyState() throws Exception {
        MainActivity main = mainWithLocks();
        pullToRefresh(main);
        settle(() -> server.requests().toString().contains("GET /api/locks?userId=" + PHONE));
        settle(() -> true);
        assertEquals(0, main.deviceRecyclerView.getAdapter().getItemCount());
        assertFalse(main.backButton.isEnabled());
    }

    /** Opens the main menu from the action bar, as a tap does, and picks an item. */
    static void pickMenu(MainActivity main, int id) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName() + " " + next.getStringExtra("url");
    }

    @Test
    public void menuOpensPagesAndLogsOut() throws Exception {
        MainActivity main = mainWithLocks();
        pickMenu(main, 1);
        assertEquals("com.telrirel.bledemo.ui.WebViewActivity privacy_policy.html", next(main));
        pickMenu(main, 2);
        assertEquals("com.telrirel.bledemo.ui.WebViewActivity user_agreement.html", next(main));

        pickMenu(main, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.telrirel.bledemo.ui.LoginActivity null", next(main));
        assertFalse(SessionManager.getInstance().hasPhone());
    }

    @Test
    public void closeAccountDeletesItOnServerAndOpensLogin() throws Exception {
        MainActivity main = mainWithLocks();
        pickMenu(main, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests().contains("DELETE /api/auth/me"));
        waitFor(main::isFinishing);
        assertEquals("com.telrirel.bledemo.ui.LoginActivity null", next(main));
        assertFalse(SessionManager.getInstance().hasPhone());
    }

    @Test
    public void expiredSessionEndsInLoginWithMessage() throws Exception {
        signedIn(PHONE);
        server.expireSessions();
        PermissionManager.instance = null;
        MainActivity main = (MainActivity) AppStartTest.start("expired.png");
        settle(main::isFinishing);
        assertEquals("com.telrirel.bledemo.ui.LoginActivity null", next(main));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.getInstance().hasPhone());
    }
}
