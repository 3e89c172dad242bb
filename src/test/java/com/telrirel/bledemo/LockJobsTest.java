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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Locks over Bluetooth (add, configure, unlock, status) from the app's start, against the lock and server stand-ins. */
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
        networkUp(app);
        ScreensOpenTest.loggedIn(USER, logInAtServer(server, USER));
        ((YiLaApplication) app).initSensitiveFeatures();
    }

    @After
    public void close() throws Exception {
        server.close();
        TestState.reset();
    }

    /** The phone has a validated Internet connection. */
    static void networkUp(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Logs the user in at the stand-in through a fresh API client (SMS code, then login); returns the session token. */
    static String logInAtServer(ServerStandIn server, String user) throws Exception {
        ApiClient.instance = null;
        ApiClient api = ApiClient.getInstance();
        api.baseUrl = server.baseUrl();
        api.post("/api/sms/send", new JSONObject().put("phoneNumber", user), false);
        JSONObject login = new JSONObject(api.post("/api/auth/login", new JSONObject().put("phoneNumber", user)
                .put("verificationCode", server.smsCode(user)), false).body.toString());
        return login.getJSONObject("data").getString("token");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background HTTP calls post back to it). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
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

    /** The main screen of a user who owns a lock with PIN 123456 (on the server and on this phone). */
    MainActivity mainWithLock() throws Exception {
        server.addLock(USER, MAC, "Front door").put("original_password", "123456");
        com.telrirel.bledemo.model.BluetoothDevice stored = com.telrirel.bledemo.model.BluetoothDevice.createNewDevice();
        stored.setAddress(MAC);
        stored.setName("Front door");
        stored.setPassword("123456");
        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication()).insertDevice(stored);
        return (MainActivity) AppStartTest.start("lock-main.png");
    }

    static View card(MainActivity main, int id) {
        return row(main.findViewById(R.id.device_recycler_view), 0).findViewById(id);
    }

    @Test
    public void unlockFromCardOpensTheLockAndLogsIt() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        card(main, R.id.cloudButton).performClick();
        until(() -> "本地蓝牙开锁成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, lock.opened);
        until(() -> !server.unlockLogs().isEmpty());
        assertEquals("SUCCESS", server.unlockLogs().get(0).getString("unlockResult"));
    }

    @Test
    public void unlockWithWrongPasswordShowsTheError() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "654321", 3);
        MainActivity main = mainWithLock();
        card(main, R.id.cloudButton).performClick();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("开锁失败: .*密码错误"));
        assertEquals(0, lock.opened);
    }

    /** A guest's share opens the lock while its time lasts; once over (the server still has it ACTIVE), it opens nothing. */
    @Test
    public void guestShareUnlocksOnlyWhileItLasts() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        server.lock(MAC).put("owner_id", "13800000099");
        server.shareLock(MAC, USER);
        card(main, R.id.cloudButton).performClick();
        until(() -> "本地蓝牙开锁成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, lock.opened);
        server.share(MAC, USER).put("expires_at", System.currentTimeMillis() / 1000 - 60);
        // A person taps again after the lock detail's 2 s throttle.
        MqttJobsTest.await(() -> app.api.PermissionManager.getInstance().canExecute(2000L, app.api.PermissionManager.joinKeys("getLockDetail", MAC, USER)));
        card(main, R.id.cloudButton).performClick();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("您没有此门锁的开锁权限或权限已过期"));
        assertEquals(1, lock.opened);
    }

    DeviceConfigActivity openConfig(MainActivity main) throws Exception {
        card(main, R.id.connectButton).performClick();
        DeviceConfigActivity config = (DeviceConfigActivity) next(main);
        until(config.confirmButton::isEnabled);
        return config;
    }

    @Test
    public void configureLockFromItsCard() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        DeviceConfigActivity config = openConfig(main);
        config.nameInput.setText("Back door");
        config.attributeButton.performClick();
        config.attributeSwitch.setChecked(true);
        config.confirmButton.performClick();
        until(() -> "Back door".equals(server.lock(MAC).optString("lock_name")));
        assertEquals(700, server.lock(MAC).getInt("unlock_time"));
        assertEquals(1, server.lock(MAC).getInt("device_attr"));

        // A person taps the card's menu again later than its 500 ms debounce (MultiCallback.tryAcquireDebounce, in real time).
        Thread.sleep(600);
        config = openConfig(main);
        EditText[] digits = {config.digitInput1, config.digitInput2, config.digitInput3, config.digitInput4, config.digitInput5, config.digitInput6};
        for (int i = 0; i < 6; i++) {
            digits[i].setText(String.valueOf(9 - i));
        }
        config.confirmButton.performClick();
        until(() -> lock.opensWith("987654") && "987654".equals(server.lock(MAC).optString("original_password")));
        assertEquals("987654", DeviceDatabase.getInstance(main).getDevice(MAC).getPassword());
    }

    @Test
    public void unlockAllFromMainScreen() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        main.findViewById(R.id.remote_button).performClick();
        until(() -> lock.opened == 1);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("解锁完成：成功 1/1"));
        // The battery level in the lock's reply goes to the server.
        until(() -> server.lock(MAC).optInt("battery") == 3);
    }

    @Test
    public void shortcutAndNfcLaunchUnlockAll() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        Intent shortcut = main.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        AppStartTest.open(shortcut.setComponent(new android.content.ComponentName(main, MainActivity.class)));
        until(() -> lock.opened == 1);

        Activity login = AppStartTest.open(new Intent("android.nfc.action.NDEF_DISCOVERED").setClass(main, com.telrirel.bledemo.ui.LoginActivity.class));
        AppStartTest.open(shadowOf(login).getNextStartedActivity());
        until(() -> lock.opened == 2);
    }

    static String cardText(MainActivity main, int id) {
        return ((android.widget.TextView) card(main, id)).getText().toString();
    }

    @Test
    public void lockInRangeShowsOnlineWithItsBatteryAndOutOfRangeOffline() throws Exception {
        LockStandIn lock = new LockStandIn(MAC, "YILA-0011", "123456", 2);
        MainActivity main = mainWithLock();
        until(() -> main.eventHandler.scanning);
        lock.advertise();
        until(() -> "可蓝牙开锁".equals(cardText(main, R.id.deviceNameText)) && "电量 2/5".equals(cardText(main, R.id.deviceStatusText))
                && server.lock(MAC).optInt("battery") == 2);

        // Out of range, it is missed by the scans that returns to the screen start, and after two misses shows offline.
        lock.inRange = false;
        for (int i = 0; i < 5 && !"未发现设备".equals(cardText(main, R.id.deviceNameText)); i++) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            idle(11000);
        }
        assertEquals("未发现设备", cardText(main, R.id.deviceNameText));
    }

    /** A long press on the first of three cards, a tap on the third: the two trade places, and the cards show the list's order. */
    @Test
    public void swapFarCardsShowsTheListOrder() throws Exception {
        for (int i = 1; i <= 3; i++) {
            server.addLock(USER, "AA:BB:CC:DD:EE:0" + i, "Door " + i);
            com.telrirel.bledemo.model.BluetoothDevice stored = com.telrirel.bledemo.model.BluetoothDevice.createNewDevice();
            stored.setAddress("AA:BB:CC:DD:EE:0" + i);
            stored.setName("Door " + i);
            DeviceDatabase.getInstance(RuntimeEnvironment.getApplication()).insertDevice(stored);
        }
        MainActivity main = (MainActivity) AppStartTest.start("lock-main.png");
        RecyclerView cards = main.findViewById(R.id.device_recycler_view);
        LockPermissionJobsTest.settle(() -> server.requests().size());
        assertEquals(3, main.devices.size());
        String first = main.devices.get(0).getName();
        String last = main.devices.get(2).getName();
        row(cards, 0).performLongClick();
        row(cards, 2).performClick();
        assertEquals(last, main.devices.get(0).getName());
        assertEquals(first, main.devices.get(2).getName());
        for (int i = 0; i < 3; i++) {
            assertEquals(main.devices.get(i).getName(), ((android.widget.TextView) row(cards, i).findViewById(R.id.deviceAddressText)).getText().toString());
        }
    }

    @Test
    public void deleteLockFromItsCard() throws Exception {
        new LockStandIn(MAC, "YILA-0011", "123456", 3);
        MainActivity main = mainWithLock();
        DeviceConfigActivity config = openConfig(main);
        config.deleteButton.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> server.lock(MAC) == null);
        until(() -> DeviceDatabase.getInstance(main).getDevice(MAC) == null && main.devices.isEmpty());
    }
}
