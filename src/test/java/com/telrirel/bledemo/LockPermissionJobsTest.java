package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.api.UnlockLogTask;
import app.dispatch.MqttManager;
import app.lock.DeviceInfo;
import app.lock.MultiTypeAdapter;
import app.lock.PermissionStatusConsumer;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.lock.sync.ResponseHandler;
import app.memory.ApiResult;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;
import com.telrirel.bledemo.ui.LoginActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;
import com.telrirel.bledemo.ui.SmsTestActivity;
import com.telrirel.bledemo.ui.TransferPermissionActivity;
import com.telrirel.bledemo.ui.UnlockLogActivity;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;
import standin.ServerStandIn;

/**
 * Sharing locks, transfers, unlock logs. Each job runs from the app's start (a stored
 * session opens MainActivity) through the screens and Intents that the app builds, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPermissionJobsTest {
    static final String OWNER = "13800000001";
    static final String GUEST = "13900000002";
    static final String OTHER = "13700000003";
    static final String FRONT = "AA:BB:CC:DD:EE:01";
    static final String GARAGE = "AA:BB:CC:DD:EE:02";

    ServerStandIn server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn();
        app = RuntimeEnvironment.getApplication();
        ApiClient.getInstance().baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        TestState.reset();
    }

    /** Logs the user in at the stand-in, stores the session as login does and starts the API client as the Application does; starts the app. */
    Activity startAs(String phone) throws Exception {
        ApiClient client = ApiClient.getInstance();
        client.post("/api/sms/send", new JSONObject().put("phoneNumber", phone), false);
        JSONObject login = client.post("/api/auth/login", new JSONObject().put("userId", phone).put("phone", phone)
                .put("verificationCode", server.smsCode(phone)), false).toJsonObject();
        ScreensOpenTest.loggedIn(phone, login.getJSONObject("data").getString("token"));
        client.init(app);
        client.connect();
        Activity main = AppStartTest.start("permissions-main.png");
        assertEquals("MainActivity", main.getClass().getSimpleName());
        return main;
    }

    /** MainActivity opens the permission center with the Intent its result consumer builds. */
    LockPermissionCenterActivity center(String phone) throws Exception {
        Activity main = startAs(phone);
        new PermissionStatusConsumer((MainActivity) main, 5).accept(new Intent());
        return (LockPermissionCenterActivity) next(main);
    }

    /** Opens the screen that this one started last. */
    static Activity next(Activity from) throws Exception {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return AppStartTest.open(intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Waits (bounded) for the app's worker threads and the main looper. */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits (bounded) until the count (the app's requests, its broadcasts) has not grown for a
     * second: a change reloads the list from several places, and a reload begun before the next
     * change may land after it.
     */
    static void settle(java.util.function.IntSupplier count) throws Exception {
        int seen = -1;
        for (int i = 0, quiet = 0; i < 1500 && quiet < 50; i++) {
            int now = count.getAsInt();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
            Thread.sleep(20);
            idle();
        }
    }

    /** The row of this item, laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View lockRow(LockPermissionCenterActivity center, String mac) {
        for (int i = 0; i < center.adapter.items.size(); i++) {
            if (mac.equals(((DeviceInfo) center.adapter.items.get(i)).name)) {
                return row(center.recyclerView, i);
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static DeviceInfo item(LockPermissionCenterActivity center, String mac) {
        for (Object item : center.items) {
            if (mac.equals(((DeviceInfo) item).name)) {
                return (DeviceInfo) item;
            }
        }
        return new DeviceInfo();
    }

    /** The owner's center with the one lock FRONT, whose row opens the screen of this button. */
    Activity frontScreen(int button) throws Exception {
        LockPermissionCenterActivity center = center(OWNER);
        await(() -> center.adapter != null && center.adapter.getItemCount() == 1);
        lockRow(center, FRONT).findViewById(button).performClick();
        return next(center);
    }

    TransferPermissionActivity transferFront() throws Exception {
        return (TransferPermissionActivity) frontScreen(R.id.btn_transfer);
    }

    /** The share screen of FRONT, from the add button of its manage screen. */
    LockPermissionShareActivity shareFront() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        SharedPermissionsManageActivity manage = manageFront();
        manage.addShareButton.performClick();
        return (LockPermissionShareActivity) next(manage);
    }

    /** The owner's screen for managing the shares of FRONT, from the center's row button. */
    SharedPermissionsManageActivity manageFront() throws Exception {
        Activity screen = frontScreen(R.id.btn_manage);
        SharedPermissionsManageActivity manage = (SharedPermissionsManageActivity) screen;
        await(() -> manage.isOwner && manage.addShareButton.getVisibility() == View.VISIBLE);
        return manage;
    }

    @Test
    public void centerListsOwnAndSharedLocksAndItsButtonsOpenTheirScreens() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        server.addLock(OTHER, GARAGE, "Garage");
        server.shareLock(FRONT, GUEST);
        server.shareLock(GARAGE, OWNER);

        LockPermissionCenterActivity center = center(OWNER);
        await(() -> center.adapter != null && center.adapter.getItemCount() == 2 && "已分享".equals(item(center, FRONT).token));

        View own = lockRow(center, FRONT);
        View shared = lockRow(center, GARAGE);
        assertEquals("Front door", text(own, R.id.tv_lock_name));
        assertEquals("已分享", text(own, R.id.tv_time));
        assertEquals("他人分享", text(shared, R.id.tv_time));
        assertEquals("分享人: 137****0003", text(shared, R.id.tv_info));
        assertEquals(View.GONE, shared.findViewById(R.id.btn_transfer).getVisibility());

        own.findViewById(R.id.btn_transfer).performClick();
        Intent transfer = shadowOf(center).getNextStartedActivity();
        assertEquals(TransferPermissionActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(FRONT, transfer.getStringExtra("lock_mac"));
        assertEquals("Front door", transfer.getStringExtra("lock_name"));
        own.findViewById(R.id.btn_unlock_log).performClick();
        assertEquals(UnlockLogActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        shared.findViewById(R.id.btn_manage).performClick();
        Intent manage = shadowOf(center).getNextStartedActivity();
        assertEquals(SharedPermissionsManageActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(GARAGE, manage.getStringExtra("lock_mac"));
    }

    @Test
    public void centerWithoutSessionAsksForLoginAndComesBack() throws Exception {
        startAs(OWNER);
        SessionManager.getInstance().userPhone = null;
        Intent intent = new Intent(app, LockPermissionCenterActivity.class);
        LockPermissionCenterActivity center = (LockPermissionCenterActivity) AppStartTest.open(intent);

        Intent login = shadowOf(center).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("return_result", false));
        assertNull(center.recyclerView);

        shadowOf(center).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertNotNull(center.recyclerView);
        assertTrue(app.getSharedPreferences("lock_permission_center", Context.MODE_PRIVATE).getBoolean("has_logged_in", false));
    }

    @Test
    public void shareFromTheManageScreenStoresTheShareForTheGuest() throws Exception {
        LockPermissionShareActivity share = shareFront();
        await(() -> share.localCheck.isChecked());

        type(share, R.id.userInput, GUEST);
        share.shareButton.performClick();
        await(share::isFinishing);

        JSONObject stored = server.share(FRONT, GUEST);
        assertNotNull(stored);
        assertEquals(1, stored.getInt("ble_allowed"));
        assertEquals(0, stored.getInt("remote_allowed"));
        assertEquals(0, stored.getLong("expires_at"));
        assertTrue(ShadowToast.showedToast("分享成功"));
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        // On the guest's phone (a new install) the lock then shows as shared with them by the owner. The owner's screens
        // end their reloads first, and the databases go before the app's state: a reload that reopened a database
        // between the two kept the guest's phone on the deleted file, and the guest's list stayed empty.
        settle(() -> server.requests().size());
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        TestState.reset();
        app.getSharedPreferences("lock_share_status_cache", Context.MODE_PRIVATE).edit().clear().commit();
        ApiClient.getInstance().baseUrl = server.baseUrl();
        LockPermissionCenterActivity guest = center(GUEST);
        await(() -> guest.adapter != null && guest.adapter.getItemCount() == 1);
        assertEquals("分享人: 138****0001", text(lockRow(guest, FRONT), R.id.tv_info));
    }

    @Test
    public void shareRefusesAnEmptyPhoneAndTheUsersOwn() throws Exception {
        LockPermissionShareActivity share = shareFront();

        share.shareButton.performClick();
        assertEquals("请输入被分享人的手机号", ShadowToast.getTextOfLatestToast());
        type(share, R.id.userInput, OWNER);
        Thread.sleep(600);
        share.shareButton.performClick();
        assertEquals("不能分享权限给自己", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST /api/lock-permissions/share")));
    }

    @Test
    public void manageListsChangesAndDeletesShares() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        server.shareLock(FRONT, GUEST);
        SharedPermissionsManageActivity manage = manageFront();
        await(() -> manage.recyclerView.getAdapter().getItemCount() == 1);

        row(manage.recyclerView, 0).findViewById(R.id.btn_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) edit.findViewById(R.id.cb_remote)).setChecked(true);
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> server.share(FRONT, GUEST).optInt("remote_allowed") == 1);
        settle(() -> server.requests().size());

        row(manage.recyclerView, 0).findViewById(R.id.btn_revoke).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> server.share(FRONT, GUEST) == null && manage.recyclerView.getAdapter().getItemCount() == 0);
    }

    @Test
    public void transferMovesTheLockAfterTheSmsCheck() throws Exception {
        JSONObject lock = server.addLock(OWNER, FRONT, "Front door");
        TransferPermissionActivity transfer = transferFront();

        type(transfer, R.id.et_phone, GUEST);
        transfer.primaryButton.performClick();
        await(() -> transfer.codeSent);
        type(transfer, R.id.et_sms_code, server.smsCode(GUEST));
        transfer.secondaryButton.performClick();
        await(transfer::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        assertEquals(GUEST, lock.getString("owner_id"));
        await(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/lock-permissions?userId=" + OWNER)));
        Intent changed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.telrirel.bledemo.PERMISSION_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals("transferred", changed.getStringExtra("action"));
        assertEquals(FRONT, changed.getStringExtra("lockMac"));
    }

    @Test
    public void transferRefusesAConfirmBeforeTheCodeAndAWrongCode() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        TransferPermissionActivity transfer = transferFront();

        type(transfer, R.id.et_phone, GUEST);
        type(transfer, R.id.et_sms_code, "123456");
        transfer.secondaryButton.performClick();
        assertEquals("请先发送验证码", ShadowToast.getTextOfLatestToast());
        transfer.primaryButton.performClick();
        await(() -> transfer.codeSent);
        String wrong = server.smsCode(GUEST).equals("000000") ? "000001" : "000000";
        type(transfer, R.id.et_sms_code, wrong);
        transfer.secondaryButton.performClick();
        await(() -> transfer.secondaryButton.isEnabled());

        assertTrue(ShadowToast.getTextOfLatestToast().contains("验证码错误或已过期"));
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST /api/lock-permissions/transfer")));
    }

    @Test
    public void unlockLogShowsTheRecordedUnlocksNewestFirstAndRefreshes() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        LockPermissionCenterActivity center = center(OWNER);
        ResponseHandler api = new ResponseHandler(4, ApiClient.getInstance());
        new UnlockLogTask(api, FRONT, null, OWNER, "BLE", "SUCCESS", null, new ApiResult(15)).run();
        new UnlockLogTask(api, FRONT, null, OWNER, "REMOTE", "FAILED", "timeout", new ApiResult(15)).run();
        await(() -> center.adapter != null && center.adapter.getItemCount() == 1);
        lockRow(center, FRONT).findViewById(R.id.btn_unlock_log).performClick();
        UnlockLogActivity log = (UnlockLogActivity) next(center);
        await(() -> log.records.size() == 2);

        View newest = row(log.recyclerView, 0);
        assertEquals("开锁记录", log.getSupportActionBar().getTitle().toString());
        assertEquals("远程云端", text(newest, R.id.tv_record_type));
        assertEquals("失败", text(newest, R.id.tv_record_status));
        assertEquals("开锁人: 我", text(newest, R.id.tv_record_operator));
        assertEquals("本地蓝牙", text(row(log.recyclerView, 1), R.id.tv_record_type));

        new UnlockLogTask(api, FRONT, null, OWNER, "BLE", "SUCCESS", null, new ApiResult(15)).run();
        log.lastRefresh -= 5000;
        log.refreshLayout.setRefreshing(true);
        java.lang.reflect.Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
        swipe.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) swipe.get(log.refreshLayout)).onRefresh();
        await(() -> log.records.size() == 3);
    }

    @Test
    public void smsTestScreenSendsAndVerifiesACode() throws Exception {
        startAs(OWNER);
        // As on a later start after consent: the Application's sensitive phase sets up the SMS service.
        ((YiLaApplication) app).initSensitiveFeatures();
        SmsTestActivity sms = (SmsTestActivity) AppStartTest.open(new Intent(app, SmsTestActivity.class));
        type(sms, R.id.et_phone, GUEST);
        sms.sendButton.performClick();
        await(() -> server.smsCode(GUEST) != null);
        type(sms, R.id.et_content, server.smsCode(GUEST));
        sms.sendTestButton.performClick();
        await(() -> server.smsCode(GUEST) == null);
        idle();
        assertTrue(server.requests().contains("POST /api/sms/verify"));
    }

    static String permissionChanged(String userId) throws Exception {
        return new JSONObject().put("action", "permissionChanged").put("params", new JSONObject()
                .put("targetUserId", userId).put("lockMac", FRONT.toLowerCase()).put("changeAction", "granted")).toString();
    }

    @Test
    public void permissionChangedMessageForTheUserRefreshesTheLockAndTheList() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "1883");
        properties.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        try {
            server.addLock(OWNER, FRONT, "Front door");
            MainActivity main = (MainActivity) startAs(GUEST);
            MqttManager.instance = null;
            ((YiLaApplication) app).initSensitiveFeatures();
            await(() -> MqttManager.getInstance().isClientConnected());
            server.shareLock(FRONT, GUEST);
            MqttClient backend = new MqttClient("tcp://127.0.0.1:1883", "server", new MemoryPersistence());
            backend.connect();

            // Retained: the app subscribes once its connect callback has run on the main looper, which may be after this.
            backend.publish("yila/permissions/changed", permissionChanged(OTHER).getBytes(), 1, true);
            Thread.sleep(500);
            idle();
            assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("GET /api/locks/AA")));

            backend.publish("yila/permissions/changed", permissionChanged(GUEST).getBytes(), 1, true);
            await(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/locks/AA"))
                    && shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FRONT.equals(i.getStringExtra("lockMac"))));
            await(() -> main.devices.stream().anyMatch(d -> FRONT.equalsIgnoreCase(d.getAddress())));
            backend.disconnect();
            backend.close();
        } finally {
            // The app's MQTT client leaves before the broker stops (as MqttJobsTest.stopBroker does): a client that the
            // broker drops reconnects by itself, into the broker of a later test class.
            TestState.reset();
            broker.stopServer();
        }
    }

    /**
     * Rule: when the lock-permission list fails, the permission sync falls back to the user's
     * gateway permissions (GET /api/permissions/user/{id}); the shared gateway then shows in the
     * guest's controller center, under the gateways that others shared.
     */
    @Test
    public void gatewayPermissionsComeFromTheUserListWhenTheLockListFails() throws Exception {
        ScreensOpenTest.loggedIn(OWNER, server.session(OWNER));
        ApiClient.getInstance().post("/api/permissions/share?userId=" + OWNER, new JSONObject()
                .put("deviceId", "YiLa_A1B2C3D4E5F6").put("targetUserId", GUEST).put("lockScopes", "0"), true);
        server.failing.add("GET /api/lock-permissions");
        startAs(GUEST);
        await(() -> RemoteControllerManager.getInstance().findControllerByDeviceId("YiLa_A1B2C3D4E5F6") != null);
        assertTrue(server.requests().contains("GET /api/permissions/user/" + GUEST));
        com.telrirel.bledemo.ui.RemoteControlCenterActivity center = (com.telrirel.bledemo.ui.RemoteControlCenterActivity)
                AppStartTest.open(new Intent(app, com.telrirel.bledemo.ui.RemoteControlCenterActivity.class));
        center.tabLayout.getTabAt(2).select();
        await(() -> center.recyclerView.getAdapter() != null && center.recyclerView.getAdapter().getItemCount() == 1);
    }

    @Test
    public void controllerOwnerSharesItsLocksWithAUserAfterTheSmsCheck() throws Exception {
        server.addLock(OWNER, FRONT, "Front door");
        startAs(OWNER);
        ((YiLaApplication) app).initSensitiveFeatures();
        RemoteControllerManager controllers = RemoteControllerManager.getInstance();
        controllers.addControllerIfAbsent("YiLa_A1B2C3D4E5F6", "Gateway");
        long id = controllers.findControllerByDeviceId("YiLa_A1B2C3D4E5F6").controllerId;
        controllers.addLockSlot(id, 0, FRONT, "Front door", 0, 650, 2000, 650);
        // As the gateway list's config button opens it.
        Activity detail = AppStartTest.open(new Intent(app, RemoteControllerDetailActivity.class).putExtra("controller_id", id));
        detail.findViewById(R.id.secondary_action_button).performClick();
        PermissionManagementActivity manage = (PermissionManagementActivity) next(detail);
        await(() -> "添加权限".contentEquals(manage.checkButton.getText()));

        manage.checkButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.etDeviceName) != null);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.etDeviceName)).setText(GUEST);
        add.findViewById(R.id.btnAddMac).performClick();
        await(() -> server.smsCode(GUEST) != null);
        ((EditText) add.findViewById(R.id.etRemark)).setText(server.smsCode(GUEST));
        row(add.findViewById(R.id.recyclerViewLocks), 0).performClick();
        add.getButton(Dialog.BUTTON_POSITIVE).performClick();

        await(() -> server.gatewayShares().size() == 1);
        JSONObject share = server.gatewayShares().get(0);
        assertEquals("YiLa_A1B2C3D4E5F6", share.getString("device_id"));
        assertEquals(GUEST, share.getString("user_id"));
        assertEquals("0", share.getString("lock_scopes"));
        await(() -> manage.permissionList.getAdapter().getItemCount() == 2);

        // Revoke: the guest's row opens its detail, whose revoke button asks for confirmation.
        java.util.List<?> rows = ((MultiTypeAdapter) manage.permissionList.getAdapter()).items;
        row(manage.permissionList, GUEST.equals(((RemotePermission) rows.get(0)).userId) ? 0 : 1).performClick();
        await(() -> ShadowDialog.getLatestDialog() != add && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> manage.permissionList.getAdapter().getItemCount() == 1);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /api/permissions/revoke")));
    }
}
