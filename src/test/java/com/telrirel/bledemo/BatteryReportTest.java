package com.telrirel.bledemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ApiClient;
import app.device.DeviceDatabase;
import standin.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lock's battery level read on the main screen is uploaded for the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class BatteryReportTest {
    ServerStandIn server;

    @After
    public void close() throws Exception {
        server.close();
        TestState.reset();
    }

    @Test
    public void reportedBatteryIsUploadedForTheUser() throws Exception {
        server = new ServerStandIn();
        ApiClient.instance = null;
        ApiClient.getInstance().baseUrl = server.baseUrl();
        ScreensOpenTest.loggedIn("13800000678", server.session("13800000678"));
        MainActivity main = (MainActivity) AppStartTest.start("battery-main.png");

        MainActivity.reportBattery(main, "AA:BB:CC:DD:EE:78", 3);

        String upload = "PUT /api/locks/AA:BB:CC:DD:EE:78/battery?userId=13800000678";
        for (int i = 0; i < 300 && !server.requests().contains(upload); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.requests().toString(), server.requests().contains(upload));
    }
}
