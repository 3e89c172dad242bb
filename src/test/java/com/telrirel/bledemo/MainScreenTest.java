package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.DeviceDatabase;
import com.telrirel.bledemo.model.BluetoothDevice;
import session.SessionManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own parts, as its onCreate joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void closeDatabase() {
        if (DeviceDatabase.instance != null) {
            DeviceDatabase.instance.close();
            DeviceDatabase.instance = null;
        }
    }

    /** A later start: the privacy policy accepted and a session stored. */
    static Context loggedIn() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        app.getSharedPreferences("yila_user", Context.MODE_PRIVATE).edit()
                .putString("user_id", "13800000000").putString("user_phone", "13800000000").putString("auth_token", "t").commit();
        SessionManager.getInstance().init((YiLaApplication) app);
        return app;
    }

    static BluetoothDevice lock(String mac, String name) {
        BluetoothDevice lock = new BluetoothDevice();
        lock.setAddress(mac);
        lock.setName(name);
        lock.setPassword("123456");
        return lock;
    }

    /** A pull reloads the list from the phone's store; a second pull within 5 s is refused with a toast. */
    @Test
    public void pullToRefreshReloadsTheListAndThrottlesRepeats() throws Exception {
        Context app = loggedIn();
        DeviceDatabase.getInstance(app).insertDevice(lock("AA:BB:CC:DD:EE:01", "Front door"));
        MainActivity main = (MainActivity) AppStartTest.start("main-refresh.png");
        DeviceDatabase.getInstance(app).insertDevice(lock("AA:BB:CC:DD:EE:02", "Back door"));

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(main.swipeRefreshLayout);
        pull.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.deviceRecyclerView.getAdapter().getItemCount());

        pull.onRefresh();
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("刷新过于频繁"));
    }
}
