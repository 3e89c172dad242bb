package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.activity.CrossUserSyncManager;
import app.activity.DeviceTransferHandler;
import app.activity.MemoryManager;
import app.api.ApiClient;
import app.crash.CrashHandler;
import app.crash.ErrorLogger;
import app.device.DeviceDatabase;
import app.lock.callback.DeviceManager;
import app.device.cache.BatteryCache;
import app.diagnostics.DiagnosticManager;
import app.dispatch.MqttManager;
import app.dispatch.SortOrderManager;
import app.flags.FlagHolder;
import app.flags.InfrastructureManager;
import app.memory.AppPrefs;
import app.memory.EnhancedPermissionChecker;
import app.permission.share.RemoteControllerManager;
import app.unlock.HybridUnlockManager;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;
import com.telrirel.bledemo.ui.LoginActivity;
import session.SessionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Application's start-up phases, memory callbacks and crash handler, and the app's broadcast
 * receivers that no screen owns, each run as Android calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    YiLaApplication app;

    /** A new process: no singleton that an earlier app left behind; start() then runs the Application's onCreate. */
    @Before
    public void startProcess() throws Exception {
        stopProcess();
        app = (YiLaApplication) RuntimeEnvironment.getApplication();
    }

    void start() {
        app.onCreate();
    }

    @After
    public void stopProcess() throws Exception {
        TestState.reset();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firstStartRunsInfrastructureAndCoreThenSensitiveFeaturesAfterConsent() throws Exception {
        start();
        InfrastructureManager infrastructure = app.infrastructureManager;
        assertSame(InfrastructureManager.instance, infrastructure);
        // The Application's flags: diagnostics on (its session event recorded), memory manager and crash logger off.
        assertFalse(((Map<?, ?>) ((DiagnosticManager) infrastructure.metrics).entries).isEmpty());
        assertEquals(null, infrastructure.macSet);
        assertEquals(null, infrastructure.syncTask);
        Map<?, ?> durations = (Map<?, ?>) app.startupTracker.prefs;
        assertTrue(durations.containsKey("Infrastructure"));
        assertTrue(durations.containsKey("CoreFeatures"));
        assertFalse(durations.containsKey("SensitiveFeatures"));
        assertSame(app, SessionManager.getInstance().context);
        assertEquals("http://127.0.0.1:8080", ApiClient.getInstance().baseUrl);
        assertTrue(RemoteControllerManager.getInstance().isInitialized());
        assertSame(app, EnhancedPermissionChecker.getInstance().context);
        assertFalse(app.sensitiveFeaturesReady);
        assertFalse(MqttManager.getInstance().initialized);

        AppStartTest.start("lifecycle-consent.png");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // MQTT connects to 127.0.0.1:1883 if a broker answers there; either way the other steps run.
        assertTrue(app.sensitiveFeaturesReady);
        assertTrue(MqttManager.getInstance().initialized);
        assertNotNull(MqttManager.getInstance().client);
        assertNotNull(SortOrderManager.getInstance().data);
        assertSame(app, HybridUnlockManager.getInstance().context);
        assertSame(app, AppPrefs.getInstance().context);
        // The login screen that follows consent starts memory monitoring: its first check runs at once.
        waitFor(() -> !MemoryManager.getInstance(app).memoryHistory.isEmpty());
    }

    @Test
    public void storedConsentRunsTheSensitivePhaseAtStartOnlyOnce() {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        start();
        assertTrue(app.sensitiveFeaturesReady);
        assertTrue(((Map<?, ?>) app.startupTracker.prefs).containsKey("SensitiveFeatures"));
        Object smsApi = SortOrderManager.getInstance().data;
        assertNotNull(smsApi);

        app.initSensitiveFeatures();
        assertSame(smsApi, SortOrderManager.getInstance().data);
    }

    @Test
    public void theNextLoginScreenMonitorsMemoryAgain() throws Exception {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        start();
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
        MemoryManager memory = MemoryManager.getInstance(app);
        memory.memoryHistory.clear();

        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> !memory.memoryHistory.isEmpty());
    }

    /** The infrastructure with every flag on, as initialize builds it. */
    InfrastructureManager initializeWithAllFlags() {
        InfrastructureManager manager = new InfrastructureManager();
        manager.bluetoothChecker = new AtomicBoolean(false);
        manager.lockManager = app;
        FlagHolder flags = new FlagHolder();
        flags.isMemoryManagementEnabled = true;
        flags.isCrashLoggerEnabled = true;
        flags.isDeviceFeatureEnabled = true;
        flags.isDiagnosticEnabled = true;
        manager.initialize(flags);
        return manager;
    }

    @Test
    public void flagsTurnOnMemoryMonitoringCrashLoggerAndDiagnostics() throws Exception {
        InfrastructureManager manager = initializeWithAllFlags();
        MemoryManager memory = (MemoryManager) manager.macSet;
        waitFor(() -> !memory.memoryHistory.isEmpty());
        assertSame(manager, ((AppPrefs) memory.listener).target);
        assertSame(manager.syncTask, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(((Map<?, ?>) ((DiagnosticManager) manager.metrics).entries).isEmpty());
    }

    @Test
    public void memoryCallbacksCleanFromRunningModerateUpAndTerminateReleasesTheCrashLogger() throws Exception {
        // The Application takes up an infrastructure that already runs with every flag on.
        InfrastructureManager.instance = initializeWithAllFlags();
        start();
        InfrastructureManager manager = app.infrastructureManager;
        assertSame(InfrastructureManager.instance, manager);
        File cached = new File(app.getCacheDir(), "cached.bin");
        assertTrue(cached.createNewFile());

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE - 1);
        assertTrue(cached.exists());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(cached.exists());
        assertTrue(cached.createNewFile());
        app.onLowMemory();
        assertFalse(cached.exists());

        Map<?, ?> events = (Map<?, ?>) ((DiagnosticManager) manager.metrics).entries;
        int recorded = events.size();
        Thread.sleep(2); // events are keyed by the millisecond
        app.onTerminate();
        assertNotSame(manager.syncTask, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(recorded + 1, events.size());
    }

    @Test
    public void crashHandlerFromLoginWritesTheCrashLog() throws Exception {
        start();
        AppStartTest.start("lifecycle-crash.png");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.instance, handler);

        handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        shadowOf(Looper.getMainLooper()).idle();

        File[] logs = new File(app.getFilesDir(), "crashes").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("线程: worker\n异常: java.lang.IllegalStateException\n消息: boom"));
        assertEquals(1, ((Map<?, ? extends Number>) DiagnosticManager.getInstance(app).exceptionCounts).get("java.lang.IllegalStateException").intValue());
        assertEquals("应用遇到异常，正在尝试恢复...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userSyncReceiversSyncRequestedUsersAndRollBackAFailedTransfer() throws Exception {
        start();
        SessionManager.getInstance().userId = "u3";
        BluetoothDevice lock = new BluetoothDevice();
        lock.setAddress("AA:BB:CC:DD:EE:03");
        lock.setName("Gate");
        lock.setOwnerId("u2");
        DeviceDatabase.getInstance(app).insertDevice(lock);
        CrossUserSyncManager sync = CrossUserSyncManager.getInstance(app);
        sync.registerReceivers();

        app.sendBroadcast(new Intent("com.telrirel.bledemo.SYNC_USER_STATES").setPackage(app.getPackageName())
                .putExtra("lockMac", "AA:BB:CC:DD:EE:01").putExtra("userIds", new String[] {"u1"}));
        app.sendBroadcast(new Intent("com.telrirel.bledemo.PERMISSION_TRANSFERRED").setPackage(app.getPackageName())
                .putExtra("lockMac", "AA:BB:CC:DD:EE:02").putExtra("fromUserId", "u1").putExtra("toUserId", "u2"));
        app.sendBroadcast(new Intent("com.telrirel.bledemo.PERMISSION_TRANSFER_FAILED").setPackage(app.getPackageName())
                .putExtra("lockMac", "AA:BB:CC:DD:EE:03").putExtra("fromUserId", "u1").putExtra("toUserId", "u2"));
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> states = (Map<?, ?>) sync.stateCache;
        waitFor(() -> "SUCCESS".equals(String.valueOf(states.get("AA:BB:CC:DD:EE:01_sync")))
                && "SUCCESS".equals(String.valueOf(states.get("AA:BB:CC:DD:EE:02_sync"))));
        // A transfer syncs both parties and the signed-in user. The sync task broadcasts its result just after it records
        // it, on its own thread: the broadcast is awaited, and read from a copy of the list that thread adds to.
        Supplier<Optional<Intent>> done = () -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> "AA:BB:CC:DD:EE:02".equals(i.getStringExtra("lockMac")) && "com.telrirel.bledemo.USER_STATE_SYNC_COMPLETE".equals(i.getAction()))
                .findFirst();
        waitFor(() -> done.get().isPresent());
        assertEquals(Arrays.asList("u1", "u2", "u3"), Arrays.asList(done.get().get().getStringArrayExtra("userIds")));
        waitFor(() -> "u1".equals(DeviceManager.getInstance(app).getDevice("AA:BB:CC:DD:EE:03").getOwnerId()));
    }

    @Test
    public void gatewayStatusBroadcastShowsTheUpgradedGatewaysVersion() throws Exception {
        start();
        FirmwareUpgradeActivity screen = Robolectric.buildActivity(FirmwareUpgradeActivity.class,
                new Intent(app, FirmwareUpgradeActivity.class).putExtra("gateway_id", "GW1")).setup().get();
        Intent status = new Intent("com.telrirel.bledemo.GATEWAY_STATUS_UPDATED").setPackage(app.getPackageName()).putExtra("version", "2.0.1");

        app.sendBroadcast(new Intent(status).putExtra("gatewayId", "GW2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前版本: 查询中...", screen.currentVersionText.getText().toString());
        app.sendBroadcast(new Intent(status).putExtra("gatewayId", "GW1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前版本: 2.0.1", screen.currentVersionText.getText().toString());
    }

    @Test
    public void bluetoothTurnedOffStopsTheMainScreensScan() throws Exception {
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        app.getSharedPreferences("yila_user", Context.MODE_PRIVATE).edit()
                .putString("user_id", "13800000000").putString("user_phone", "13800000000").putString("auth_token", "t").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        MainActivity main = (MainActivity) AppStartTest.start("lifecycle-main.png");
        assertTrue(main.eventHandler.startScan());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.eventHandler.scanning);
    }
}
