package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceDatabase;
import app.dispatch.MqttManager;
import app.lock.ItemViewHolder4;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.RemoteControlCenterActivity;
import com.telrirel.bledemo.ui.RemoteControllerListActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayStandIn;
import standin.ServerStandIn;

/**
 * Issue 13: gateways (set-up over Bluetooth, the controller lists, delete, server messages) from the
 * app's start, against the server and gateway stand-ins and a real MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    static final String BROKER = "tcp://127.0.0.1:1883";
    /** The gateway's Bluetooth MAC; its Wi-Fi MAC, and so its id, is two below. */
    static final String GATEWAY_MAC = "C0:FF:EE:00:00:33";
    static final String GATEWAY_ID = "YiLa_C0FFEE000031";

    final LockJobsTest login = new LockJobsTest();
    final Server broker = new Server();
    ServerStandIn server;
    GatewayStandIn gateway;

    @Before
    public void start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "1883");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(properties));
        login.logIn();
        server = login.server;
        gateway = new GatewayStandIn(BROKER, GATEWAY_ID).onBluetooth(GATEWAY_MAC, "YILA_REMOTE_0033", "HomeNet", "secret123");
    }

    @After
    public void stop() throws Exception {
        if (MqttManager.instance != null && MqttManager.instance.client != null) {
            MqttManager.instance.client.disconnect();
        }
        MqttManager.instance = null;
        RemoteControllerManager.instance = null;
        gateway.close();
        login.close();
        broker.stopServer();
    }

    @Test
    public void setUpGatewayFromScanRegistersIt() throws Exception {
        MainActivity main = (MainActivity) AppStartTest.start("gateway-main.png");
        main.findViewById(R.id.scan_button).performClick();
        ScanActivity scan = (ScanActivity) LockJobsTest.next(main);
        LockJobsTest.idle(600);
        gateway.advertise();
        LockJobsTest.idle(100);
        LockJobsTest.row(scan.findViewById(R.id.recycler_view), 0).findViewById(2131230872).performClick();
        GatewayWifiConfigActivity setup = (GatewayWifiConfigActivity) LockJobsTest.next(scan);
        // No Wi-Fi name to read here: the user types it.
        setup.findViewById(R.id.btnWifiHelp).performClick();
        ((EditText) setup.findViewById(R.id.etSsid)).setText("HomeNet");
        ((EditText) setup.findViewById(R.id.etPassword)).setText("secret123");
        setup.findViewById(R.id.btnSubmitWifiConfig).performClick();
        LockJobsTest.until(setup::isFinishing);

        assertEquals("HomeNet", gateway.wifi.getString("ssid"));
        assertEquals(LockJobsTest.USER, server.gateway(GATEWAY_ID).getString("owner_id"));
        RemoteControllerListActivity list = (RemoteControllerListActivity) AppStartTest.open(new Intent(main, RemoteControllerListActivity.class));
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
    }

    /** From the controller center: a wrong password is refused, a silent gateway times out, then set-up ends. */
    @Test
    public void provisioningShowsRefusalAndTimeout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RemoteControlCenterActivity center = (RemoteControlCenterActivity) AppStartTest.open(new Intent(app, RemoteControlCenterActivity.class));
        center.findViewById(R.id.fab_add).performClick();
        ScanRemoteDeviceActivity scan = (ScanRemoteDeviceActivity) LockJobsTest.next(center);
        gateway.advertise();
        LockJobsTest.idle(100);
        LockJobsTest.row(scan.deviceList, 0).performClick();
        BleProvisioningActivity setup = (BleProvisioningActivity) LockJobsTest.next(scan);
        setup.findViewById(R.id.btn_clear_ssid).performClick();
        ((EditText) setup.findViewById(R.id.input_ssid)).setText("HomeNet");
        TextView status = setup.findViewById(R.id.status_text);

        provision(setup, "wrong");
        LockJobsTest.until(() -> status.getText().toString().equals("失败：ERROR:WIFI_AUTH_FAILED"));
        gateway.silent = true;
        provision(setup, "secret123");
        LockJobsTest.until(() -> gateway.wifi != null);
        LockJobsTest.idle(30_000);
        assertEquals("失败：等待设备响应超时", status.getText().toString());
        gateway.silent = false;
        provision(setup, "secret123");
        LockJobsTest.until(setup::isFinishing);
        assertEquals(app.getSharedPreferences("admin_config", 0).getString("unlock_token_secret_hex", null), gateway.wifi.getString("secret"));
    }

    /** First start with the stored session: the user agrees to the privacy policy, MQTT connects, MainActivity opens. */
    static MainActivity agreeAndConnect() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().putBoolean("privacy_policy_accepted", false).commit();
        Activity login = AppStartTest.start("gateway-start.png");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        MqttJobsTest.await(() -> MqttManager.getInstance().isClientConnected());
        return (MainActivity) LockJobsTest.next(login);
    }

    /** A gateway the user set up, with the lock in slot 0, on the server, in the app and in the gateway. */
    RemoteController setUpGateway() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server.addGateway(LockJobsTest.USER, GATEWAY_ID, "Hall gateway");
        server.addLock(LockJobsTest.USER, LockJobsTest.MAC, "Front door");
        DeviceDatabase.getInstance(app).insertDevice(ScreensOpenTest.lock(LockJobsTest.MAC, "Front door"));
        RemoteControllerManager controllers = RemoteControllerManager.getInstance();
        controllers.init(app);
        RemoteController controller = new RemoteController();
        controller.deviceId = GATEWAY_ID;
        controller.deviceName = "Hall gateway";
        controllers.addController(controller);
        controllers.addLockSlot(controller.controllerId, 0, LockJobsTest.MAC, "Front door", 0, 650, 2000, 650);
        gateway.slots.put(0, LockJobsTest.MAC);
        return controller;
    }

    static String status(RecyclerView list) {
        return ((ItemViewHolder4) list.findViewHolderForAdapterPosition(0)).statusText.getText().toString();
    }

    /** The lists show the gateway online once it answers the app's status query; deleting it removes it everywhere. */
    @Test
    public void controllerListsShowOnlineStateAndDeleteRemovesGateway() throws Exception {
        RemoteController controller = setUpGateway();
        MainActivity main = agreeAndConnect();
        RemoteControllerListActivity list = (RemoteControllerListActivity) AppStartTest.open(new Intent(main, RemoteControllerListActivity.class));
        LockJobsTest.row(list.recyclerView, 0);
        LockJobsTest.until(() -> status(list.recyclerView).equals("在线"));
        RemoteControlCenterActivity center = (RemoteControlCenterActivity) AppStartTest.open(new Intent(main, RemoteControlCenterActivity.class));
        LockJobsTest.row(center.recyclerView, 0).performClick();
        RemoteControllerDetailActivity detail = (RemoteControllerDetailActivity) LockJobsTest.next(center);
        assertEquals("在线", ((TextView) detail.findViewById(R.id.status_text)).getText().toString());
        assertEquals(1, detail.slotsRecyclerView.getAdapter().getItemCount());

        // Delete: the lock's gateway page, a long press on the gateway, confirm.
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.settingsButton).performClick();
        LockGatewayAssociationActivity gateways = (LockGatewayAssociationActivity) LockJobsTest.next(main);
        RecyclerView rows = gateways.findViewById(R.id.gateway_list_view);
        LockJobsTest.until(() -> rows.getAdapter().getItemCount() == 1);
        LockJobsTest.row(rows, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        LockJobsTest.until(() -> server.gateway(GATEWAY_ID) == null && rows.getAdapter().getItemCount() == 0);
        assertEquals(null, RemoteControllerManager.getInstance().findControllerByDeviceId(GATEWAY_ID));
        assertEquals(0, list.recyclerView.getAdapter().getItemCount());
    }

    void provision(BleProvisioningActivity setup, String password) throws Exception {
        gateway.wifi = null;
        ((EditText) setup.findViewById(R.id.input_password)).setText(password);
        setup.findViewById(R.id.btn_provision).performClick();
        gateway.advertise();
    }
}
