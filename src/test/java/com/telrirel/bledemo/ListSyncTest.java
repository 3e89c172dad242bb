package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceDatabase;
import app.activity.SecureStorage;
import app.lock.callback.DeviceManager;
import standin.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's lock-list sync (refreshDeviceList) brings the user's server locks into the list. */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTest {
    static final String USER = "13800000679";
    ServerStandIn server;

    @After
    public void close() throws Exception {
        server.close();
        TestState.reset();
    }

    @Test
    public void forcedSyncListsTheServersLocks() throws Exception {
        server = new ServerStandIn();
        // The lock store and the token's secure storage are process-wide: fresh ones for this test's app.
        DeviceManager.instance = null;
        SecureStorage.instance = null;
        String token = LockJobsTest.logInAtServer(server, USER);
        server.addLock(USER, "AA:BB:CC:DD:EE:79", "Back door");
        ScreensOpenTest.loggedIn(USER, token);
        MainActivity main = (MainActivity) AppStartTest.start("sync-main.png");

        // The server's "force sync completed" notice makes the main screen sync its list.
        main.sendBroadcast(new Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED")
                .setPackage(main.getPackageName()).putExtra("change_type", "force_sync_completed"));
        RecyclerView list = main.findViewById(R.id.device_recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
