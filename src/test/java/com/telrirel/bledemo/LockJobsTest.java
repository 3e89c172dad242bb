package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.device.DeviceDatabase;
import session.SessionManager;
import standin.LockStandIn;
import standin.ServerStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Issue 11: locks over Bluetooth (add, configure, unlock, status) from the app's start, against the lock and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    static final String USER = "13800000011";
    static final String MAC = "C0:FF:EE:00:00:11";

    ServerStandIn server;

    @Before
    public void logIn() throws Exception {
        server = new ServerStandIn();
        LockStandIn.enableBluetooth();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ApiClient.instance = null;
        ApiClient api = ApiClient.getInstance();
        api.baseUrl = server.baseUrl();
        api.post("/api/sms/send", new JSONObject().put("phoneNumber", USER), false);
        JSONObject login = new JSONObject(api.post("/api/auth/login", new JSONObject().put("phoneNumber", USER)
                .put("verificationCode", server.smsCode(USER)), false).body.toString());
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        app.getSharedPreferences("yila_user", Context.MODE_PRIVATE).edit().putString("user_id", USER)
                .putString("user_phone", USER).putString("auth_token", login.getJSONObject("data").getString("token")).commit();
        SessionManager.getInstance().init((YiLaApplication) app);
    }

    @After
    public void close() {
        server.close();
        if (DeviceDatabase.instance != null) {
            DeviceDatabase.instance.close();
            DeviceDatabase.instance = null;
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background HTTP calls post back to it). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A row of a list, laid out as the screen shows it. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return AppStartTest.open(intent);
    }

    @Test
    public void addLockFromMainScreen() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", null, 4);
        MainActivity main = (MainActivity) AppStartTest.start("lock-main.png");
        main.findViewById(R.id.scan_button).performClick();
        ScanActivity scan = (ScanActivity) next(main);
        idle(600);
        lock.advertise();
        idle(100);
        RecyclerView list = scan.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).findViewById(2131230871).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] boxes = {R.id.pin_box_1, R.id.pin_box_2, R.id.pin_box_3, R.id.pin_box_4, R.id.pin_box_5, R.id.pin_box_6};
        for (int i = 0; i < 6; i++) {
            ((EditText) pin.findViewById(boxes[i])).setText(String.valueOf(i + 2));
        }
        pin.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(scan::isFinishing);
        assertTrue(lock.opensWith("234567"));
        assertEquals(USER, server.lock(MAC).getString("owner_id"));
        assertEquals("234567", server.lock(MAC).getString("original_password"));
        assertNotNull(DeviceDatabase.getInstance(main).getDevice(MAC));
        idle(100);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.device_recycler_view)).getAdapter().getItemCount());
    }
}
