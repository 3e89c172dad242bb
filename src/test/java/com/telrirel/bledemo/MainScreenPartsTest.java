package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceDatabase;
import app.lock.sync.LockSyncState;
import standin.LockStandIn;
import standin.ServerStandIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's parts that MainActivity creates, each seen through what it does, from a start with a stored session. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPartsTest {
    static final String PHONE = "13800000009";
    static final String MAC = "AA:BB:CC:DD:EE:09";
    final Context app = RuntimeEnvironment.getApplication();
    ServerStandIn server;

    @Before
    public void signIn() throws Exception {
        server = AppStartTest.startServer();
        ScreensOpenTest.loggedIn(PHONE, server.session(PHONE));
        server.addLock(PHONE, MAC, "Front door");
        com.telrirel.bledemo.model.BluetoothDevice lock = new com.telrirel.bledemo.model.BluetoothDevice();
        lock.setAddress(MAC);
        lock.setName("Front door");
        lock.setPassword("123456");
        DeviceDatabase.getInstance(app).insertDevice(lock);
    }

    @After
    public void close() throws Exception {
        server.close();
        TestState.reset();
    }

    /** Without the Bluetooth permissions the main screen explains them first; its confirm asks Android (code 100), a refusal says why they are needed. */
    @Test
    public void bluetoothRationaleRequestsPermissions() throws Exception {
        MainActivity main = (MainActivity) AppStartTest.start("parts-rationale.png");
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        ViewGroup panel = (ViewGroup) ((ViewGroup) rationale.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) panel.getChildAt(2)).getChildAt(1).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
        main.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        LockJobsTest.idle(0);
        assertEquals("需要蓝牙权限才能使用设备功能", ShadowToast.getTextOfLatestToast());
    }

    /** Once the screen is set up, the lock-sync state machine starts the sync scan, and follows it to its end (5 s). */
    @Test
    public void stateMachineStartsSyncScan() throws Exception {
        LockStandIn.enableBluetooth();
        MainActivity main = (MainActivity) AppStartTest.start("parts-sync.png");
        AtomicReference<LockSyncState> state = (AtomicReference<LockSyncState>) main.sensitiveFeature.holder;
        // The start's lock-list sync may start the sync scan before DispatchRunnable 25 does: either moves the state on.
        LockJobsTest.idle(300);
        assertEquals(LockSyncState.SYNCING, state.get());
        LockJobsTest.idle(5000);
        assertEquals(LockSyncState.SYNC_COMPLETED, state.get());
    }

    /** A change of the remote (gateway) data refreshes the states of the user's own gateways from the server. */
    @Test
    public void gatewayChangeRefreshesGatewaysFromServer() throws Exception {
        LockStandIn.enableBluetooth();
        AppStartTest.start("parts-gateways.png");
        app.sendBroadcast(new Intent("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED").setPackage(app.getPackageName()));
        LockJobsTest.until(() -> server.requests().contains("GET /api/devices?userId=" + PHONE + "&ownerOnly=true"));
    }

    /** A list reload that fails (the list is busy) is retried from the stored locks (toast 11); if the retry fails too, a restart is asked for (12). */
    @Test
    public void failedListReloadRecoversOrAsksForRestart() throws Exception {
        LockStandIn.enableBluetooth();
        MainActivity main = (MainActivity) AppStartTest.start("parts-reload.png");
        int[] faults = {1};
        main.deviceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (faults[0]-- > 0) {
                    throw new IllegalStateException("Cannot call this method while RecyclerView is computing a layout");
                }
            }
        });
        main.reloadDevices();
        assertEquals("门锁列表加载出现问题，已尝试自动恢复", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.deviceAdapter.getItemCount());
        faults[0] = 2;
        main.reloadDevices();
        assertEquals("门锁列表加载失败，请重新启动应用", ShadowToast.getTextOfLatestToast());
    }
}
