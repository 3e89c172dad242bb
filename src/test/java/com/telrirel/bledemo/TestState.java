package com.telrirel.bledemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import app.crash.CrashHandler;
import app.device.DeviceDatabase;
import app.dispatch.MqttManager;
import app.lock.MainUiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric keeps the app's static singletons from one test class to the next in the same JVM, where Android would
 * start a new process: each test class calls {@link #reset()} after its tests, so the next one starts as a new process.
 */
final class TestState {
    /** The app's classes that keep a process-wide instance (Kotlin companions included). */
    static final String[] SINGLETONS = {
            "app.activity.ActivityHolder", "app.activity.ButtonClickListener", "app.activity.CrossUserSyncManager",
            "app.activity.DeviceCompatibilityManager", "app.activity.DeviceTransferHandler", "app.activity.MemoryManager",
            "app.activity.NetworkMonitor", "app.activity.PermissionCallback", "app.activity.SecureStorage",
            "app.api.ApiClient", "app.api.ApiRequestQueue", "app.api.PermissionManager",
            "app.crash.CrashHandler", "app.crash.DiagnosticContext", "app.crash.ErrorLogger",
            "app.device.DeviceDatabase", "app.device.cache.BatteryCache", "app.diagnostics.DiagnosticManager",
            "app.dispatch.MqttManager", "app.dispatch.SortOrderManager", "app.flags.InfrastructureManager",
            "app.lock.DeviceStore", "app.lock.MultiCallback", "app.lock.callback.DeviceManager",
            "app.lock.sync.DeviceSyncManager", "app.lock.sync.PermissionCallback", "app.lock.sync.ResponseHandler",
            "app.memory.ApiResult", "app.memory.AppPrefs", "app.memory.EnhancedPermissionChecker",
            "app.permission.share.PermissionShareManager", "app.permission.share.RemoteControllerManager",
            "app.storage.DeviceListManager", "app.unlock.HybridUnlockManager", "app.util2.ObjectPool",
            "com.telrirel.bledemo.push.PushManager", "session.SessionManager",
    };

    static void reset() throws Exception {
        // The app hands its background work to new Thread(task) (named Thread-N), and an MQTT connect attempt runs on
        // Paho's "MQTT Con" thread. One still running would act in the next test class's app (re-create a singleton for
        // this app, post its callback or a reconnect to the next test's main looper): it ends first, the main looper
        // running what it hands over, as in a process that ends with its threads.
        for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+|MQTT Con: .*")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (CrashHandler.instance != null) {
            CrashHandler.instance.release();
        }
        if (DeviceDatabase.instance != null) {
            DeviceDatabase.instance.close();
        }
        if (MqttManager.instance != null && MqttManager.instance.client != null && MqttManager.instance.client.isConnected()) {
            MqttManager.instance.client.disconnect();
        }
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getName().toLowerCase().endsWith("instance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        MainUiManager.THROTTLE_TIMES.clear();
        // FileProvider keeps the storage roots of the first test's app (each test has its own).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
