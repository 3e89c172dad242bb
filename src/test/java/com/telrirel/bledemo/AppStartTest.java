package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.SecureStorage;
import app.api.ApiClient;
import app.device.DeviceDatabase;
import session.SessionManager;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerStandIn;

/**
 * The app's start as Android does it: the Application named in the manifest, then the launcher
 * activity, following the screen it hands on to. Each start saves a screenshot under target/.
 * `mvn test -Dtest=AppStartTest` is the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    ServerStandIn server;

    /** Starts the server stand-in and points the app's ApiClient (its base-URL setting) at it. */
    static ServerStandIn startServer() throws Exception {
        ServerStandIn server = new ServerStandIn();
        // A new session store on this start's preferences, as on a new process.
        SecureStorage.instance = null;
        SessionManager.getInstance().init((YiLaApplication) RuntimeEnvironment.getApplication());
        ApiClient client = ApiClient.getInstance();
        client.baseUrl = server.baseUrl();
        client.token = client.authToken = client.userId = null;
        client.init(RuntimeEnvironment.getApplication());
        return server;
    }

    @Before
    public void startServerStandIn() throws Exception {
        server = startServer();
    }

    @After
    public void closeDatabase() throws Exception {
        server.close();
        TestState.reset();
    }

    /** Opens the launcher activity from its Intent, and the screen it starts, if it finishes. */
    static Activity start(String screenshot) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = open(launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity = open(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/" + screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstStartShowsLoginWithPrivacyDialog() throws Exception {
        Activity activity = start("start.png");

        assertEquals("LoginActivity", activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("同意", ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void storedSessionOpensMainWithItsLocks() throws Exception {
        Context app = ScreensOpenTest.loggedIn("13800000000", server.session("13800000000"));
        BluetoothDevice lock = new BluetoothDevice();
        lock.setAddress("AA:BB:CC:DD:EE:01");
        lock.setName("Front door");
        lock.setPassword("123456");
        DeviceDatabase.getInstance(app).insertDevice(lock);
        // The lock is this user's on the server too, so the list sync at the start keeps it.
        server.addLock("13800000000", "AA:BB:CC:DD:EE:01", "Front door");

        Activity activity = start("start-main.png");

        assertEquals("MainActivity", activity.getClass().getSimpleName());
        RecyclerView list = activity.findViewById(R.id.device_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
