package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceDatabase;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.RemoteUnlockActivity;
import com.telrirel.bledemo.ui.SlotConfigActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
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

import standin.GatewayStandIn;
import standin.ServerStandIn;

/**
 * Gateway slots, lock-gateway bindings, remote unlock, remote password change and
 * firmware, from the app's start against the server stand-in, a gateway stand-in and a real MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    static final String BROKER = "tcp://127.0.0.1:1883";
    static final String USER = "13800000013";
    static final String MAC = "C0:FF:EE:00:00:13";
    static final String GATEWAY = "YiLa_C0FFEE000099";

    private final MqttJobsTest broker = new MqttJobsTest();
    ServerStandIn server;
    GatewayStandIn gateway;
    RemoteController controller;
    MainActivity main;

    /** A signed-in owner of one lock (on the server and in the app) and of one registered gateway, on the main screen with MQTT connected. */
    @Before
    public void start() throws Exception {
        broker.startBroker();
        Context app = RuntimeEnvironment.getApplication();
        server = AppStartTest.startServer();
        server.connectBroker(BROKER);
        LockJobsTest.networkUp(app);
        server.addLock(USER, MAC, "Back door").put("original_password", "123456");
        BluetoothDevice lock = ScreensOpenTest.lock(MAC, "Back door");
        lock.setOwnerId(USER);
        DeviceDatabase.getInstance(app).insertDevice(lock);
        controller = new RemoteController();
        controller.deviceId = GATEWAY;
        controller.deviceName = "Hall gateway";
        controller.isOnline = true;
        RemoteControllerManager.getInstance().addController(controller);
        server.addGateway(USER, GATEWAY, "Hall gateway");
        gateway = new GatewayStandIn(BROKER, GATEWAY);
        // The gateway comes online on the broker, so the server knows it online.
        gateway.announce();
        MqttJobsTest.await(() -> server.gatewayOnline(GATEWAY));
        main = (MainActivity) MqttJobsTest.agreeAndConnect(USER, server.session(USER));
    }

    @After
    public void stop() throws Exception {
        if (gateway != null) {
            gateway.close();
        }
        server.close();
        broker.stopBroker();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A lock goes into slot 3 of the gateway (MQTT config command), then the owner clears the slot on the controller's screen. */
    @Test
    public void slotConfigPutsLockIntoGatewaySlotAndDetailClearsIt() throws Exception {
        Intent intent = new Intent(main, SlotConfigActivity.class).putExtra("controller_id", controller.controllerId);
        SlotConfigActivity slots = (SlotConfigActivity) AppStartTest.open(intent);
        ((Spinner) slots.findViewById(R.id.spinner_lock)).setSelection(2);
        ((EditText) slots.findViewById(R.id.et_first_value)).setText("Back door");
        slots.findViewById(R.id.btn_submit).performClick();
        MqttJobsTest.await(() -> MAC.equals(gateway.slots.get(2)));
        LockJobsTest.idle(3500);
        MqttJobsTest.await(slots::isFinishing);
        assertEquals(2, RemoteControllerManager.getInstance().findControllerByLockMac(MAC).getLockIndex(MAC));

        RemoteControllerDetailActivity detail = (RemoteControllerDetailActivity) AppStartTest.open(
                new Intent(main, RemoteControllerDetailActivity.class).putExtra("controller_id", controller.controllerId));
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        LockJobsTest.row(list, 0).performClick();
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        LockJobsTest.idle(100);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        MqttJobsTest.await(() -> gateway.slots.isEmpty());
        MqttJobsTest.await(() -> RemoteControllerManager.getInstance().findControllerByLockMac(MAC) == null);
    }

    /** The server binds the lock to the gateway, the gateway has it in slot 0, and the server reports the lock reachable through it. */
    void lockReachableThroughGateway() throws Exception {
        app.api.ApiClient.getInstance().post("/api/locks/" + MAC + "/gateways?userId=" + USER, new JSONObject().put("gatewayId", GATEWAY), true);
        gateway.slots.put(0, MAC);
        MqttClient mqtt = new MqttClient(BROKER, "server_status", new MemoryPersistence());
        mqtt.connect();
        mqtt.publish("yila/locks/status", new MqttMessage(new JSONObject().put("params",
                new JSONObject().put("lockMac", MAC).put("online", true).put("battery", 5)).toString().getBytes()));
        mqtt.disconnect();
        mqtt.close();
        MqttJobsTest.await(() -> Boolean.TRUE.equals(main.getRemoteOnlineStates().get(MAC)));
    }

    /** Lets the app's clock run, a second at a time, until the condition holds (for timeouts). */
    static void advanceUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            LockJobsTest.idle(1000);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean logged(ServerStandIn server, String result) {
        return server.unlockLogs().stream().anyMatch(log -> "REMOTE".equals(log.optString("unlockType")) && result.equals(log.optString("unlockResult")));
    }

    /** The gateway's status answer lists the locks in its slots; the main screen marks them reachable through it. */
    @Test
    public void gatewayStatusMarksItsLockReachableOnMainScreen() throws Exception {
        // The main screen takes a gateway's locks only once it knows the user's remote rights on them, and each sync
        // of the lock list that grants them resets the lock's remote state: let those syncs end first.
        MqttJobsTest.await(() -> Boolean.TRUE.equals(app.battery.BatteryUtil.getRemotePermissions(main.mainViewModel).get(MAC)));
        LockPermissionJobsTest.settle(() -> server.requests().size());
        gateway.slots.put(0, MAC);
        gateway.announce();
        MqttJobsTest.await(() -> Boolean.TRUE.equals(main.getRemoteOnlineStates().get(MAC)));
    }

    /** The main screen's unlock of a lock out of Bluetooth range goes through the server (msgId) and the gateway's answer over MQTT. */
    @Test
    public void mainScreenUnlocksThroughGateway() throws Exception {
        lockReachableThroughGateway();
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.cloudButton).performClick();
        MqttJobsTest.await(() -> logged(server, "SUCCESS"));
        assertTrue(server.requests().contains("POST /api/unlock"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("成功"));
    }

    /** Rule: a gateway that does not answer ends in the timeout, shown and logged. */
    @Test
    public void unlockWithoutGatewayAnswerTimesOut() throws Exception {
        lockReachableThroughGateway();
        gateway.close();
        gateway = null;
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.cloudButton).performClick();
        MqttJobsTest.await(() -> server.requests().contains("POST /api/unlock"));
        advanceUntil(() -> logged(server, "TIMEOUT"));
        assertTrue(ShadowToast.showedToast("开锁操作超时，请重试"));
    }

    /** The remote unlock screen asks the server for the gateway slot's unlock. */
    @Test
    public void remoteUnlockScreenUnlocksGatewaySlot() throws Exception {
        RemoteControllerManager.getInstance().addLockSlot(controller.controllerId, 0, MAC, "Back door", 0, 650, 2000, 650);
        lockReachableThroughGateway();
        RemoteUnlockActivity screen = (RemoteUnlockActivity) AppStartTest.open(new Intent(main, RemoteUnlockActivity.class)
                .putExtra("device_address", MAC).putExtra("device_name", "Back door"));
        screen.findViewById(R.id.unlock_button).performClick();
        TextView hint = screen.findViewById(R.id.lock_type);
        MqttJobsTest.await(() -> hint.getText().toString().startsWith("开锁指令已发送"));
        assertTrue(server.requests().toString().contains("/api/devices/" + GATEWAY + "/unlock-token?slotIndex=0"));
    }

    /** Enters 654321 as the new password on the lock's settings screen, opened from its row on the main screen. */
    void changePasswordOnSettingsScreen(boolean lockInGatewaySlot) throws Exception {
        lockReachableThroughGateway();
        if (!lockInGatewaySlot) {
            gateway.slots.clear();
        }
        gateway.announce();
        MqttJobsTest.await(() -> server.gatewayOnline(GATEWAY));
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.connectButton).performClick();
        Activity config = LockJobsTest.next(main);
        // The screen loads the lock's detail at its start and again once its owner check ends (that load refills the
        // fields); each load throttles the next, the confirm's own, for 2 s.
        String detail = app.api.PermissionManager.joinKeys("getLockDetail", MAC, USER);
        MqttJobsTest.await(() -> config.findViewById(R.id.confirm_button).isEnabled()
                && app.api.PermissionManager.getInstance().canExecute(2000L, detail));
        int[] digits = {R.id.digit_input_1, R.id.digit_input_2, R.id.digit_input_3, R.id.digit_input_4, R.id.digit_input_5, R.id.digit_input_6};
        for (int i = 0; i < 6; i++) {
            ((EditText) config.findViewById(digits[i])).setText(String.valueOf(6 - i));
        }
        config.findViewById(R.id.confirm_button).performClick();
    }

    /** A new password on the lock's settings screen goes through the server and the online gateway to the lock. */
    @Test
    public void passwordChangedThroughGateway() throws Exception {
        changePasswordOnSettingsScreen(true);
        MqttJobsTest.await(() -> "654321".equals(gateway.passwords.get(MAC)));
        MqttJobsTest.await(() -> "654321".equals(DeviceDatabase.getInstance(main).getDevice(MAC).getPassword()));
    }

    /** Rule: a gateway that refuses (the lock is in none of its slots) leaves the password as it was and says why. */
    @Test
    public void passwordChangeRefusedByGatewayKeepsPassword() throws Exception {
        changePasswordOnSettingsScreen(false);
        MqttJobsTest.await(() -> ShadowToast.showedToast("远程修改密码失败: 该门锁未配置到网关，请重试"));
        assertEquals("123456", DeviceDatabase.getInstance(main).getDevice(MAC).getPassword());
    }

    /** The firmware list from the server, the gateway's version by MQTT query, and the OTA command to the gateway. */
    @Test
    public void firmwareUpgradeQueriesVersionAndSendsOta() throws Exception {
        server.addFirmware("gateway_v1.2.0.bin", 1536);
        FirmwareUpgradeActivity screen = (FirmwareUpgradeActivity) AppStartTest.open(
                new Intent(main, FirmwareUpgradeActivity.class).putExtra("gateway_id", GATEWAY));
        MqttJobsTest.await(() -> screen.currentVersionText.getText().toString().contains("1.0.0"));
        MqttJobsTest.await(() -> screen.upgradeButton.isEnabled());
        screen.upgradeButton.performClick();
        MqttJobsTest.await(() -> "1.2.0".equals(gateway.version));
    }

    /** Rule: a gateway that does not answer the version query shows the query timeout. */
    @Test
    public void versionQueryWithoutAnswerTimesOut() throws Exception {
        gateway.close();
        gateway = null;
        // The main screen queries the gateway in the background too: its last answers (with the version) reach the app first.
        LockPermissionJobsTest.settle(() -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        FirmwareUpgradeActivity screen = (FirmwareUpgradeActivity) AppStartTest.open(
                new Intent(main, FirmwareUpgradeActivity.class).putExtra("gateway_id", GATEWAY));
        advanceUntil(() -> screen.currentVersionText.getText().toString().contains("未知"));
    }

    /** From the lock's row on the main screen, bind it to the gateway and unbind it again. */
    @Test
    public void lockIsBoundToGatewayAndUnbound() throws Exception {
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.settingsButton).performClick();
        Activity association = LockJobsTest.next(main);
        TextView bound = association.findViewById(R.id.bound_label);
        RecyclerView gateways = association.findViewById(R.id.gateway_list_view);
        MqttJobsTest.await(() -> gateways.getAdapter().getItemCount() == 1);
        // The screen loads the bound gateway from the server too; a late answer from before the bind would clear the label.
        LockPermissionJobsTest.settle(() -> server.requests().size());

        LockJobsTest.row(gateways, 0).findViewById(2131230823).performClick();
        MqttJobsTest.await(() -> GATEWAY.equals(server.boundGateway(MAC)) && bound.getText().toString().contains("Hall gateway"));

        LockJobsTest.row(gateways, 0).findViewById(2131230826).performClick();
        MqttJobsTest.await(() -> server.boundGateway(MAC) == null);
        assertFalse(bound.isShown());
    }
}
