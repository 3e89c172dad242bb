package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceDatabase;
import app.dispatch.MqttManager;
import app.api.PermissionManager;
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



import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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
 * Gateways (set-up over Bluetooth, the controller lists, delete, server messages) from the
 * app's start, against the server and gateway stand-ins and a real MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    static final String BROKER = "tcp://127.0.0.1:1883";
    /** The gateway's Bluetooth MAC; its Wi-Fi MAC, and so its id, is two below. */
    static final String GATEWAY_MAC = "C0:FF:EE:00:00:33";
    static final String GATEWAY_ID = "YiLa_C0FFEE000031";

    final LockJobsTest login = new LockJobsTest();
    final MqttJobsTest broker = new MqttJobsTest();
    ServerStandIn server;
    GatewayStandIn gateway;

    @Before
    public void start() throws Exception {
        broker.startBroker();
        login.logIn();
        server = login.server;
        server.connectBroker(BROKER);
        // As the Application does at start (the previous test's manager was dropped).
        RemoteControllerManager.getInstance().init(RuntimeEnvironment.getApplication());
        gateway = new GatewayStandIn(BROKER, GATEWAY_ID).onBluetooth(GATEWAY_MAC, "YILA_REMOTE_0033", "HomeNet", "secret123");
    }

    @After
    public void stop() throws Exception {
        if (gateway != null) {
            gateway.close();
        }
        login.close();
        broker.stopBroker();
    }

    /** Main screen scan, the gateway's row, its Wi-Fi set-up with the name typed by hand; returns once the set-up screen closes. */
    GatewayWifiConfigActivity setUpFromScan(MainActivity main) throws Exception {
        main.findViewById(R.id.scan_button).performClick();
        ScanActivity scan = (ScanActivity) LockJobsTest.next(main);
        LockJobsTest.idle(600);
        gateway.advertise();
        LockJobsTest.idle(100);
        LockJobsTest.row(scan.findViewById(R.id.recycler_view), 0).findViewById(2131230872).performClick();
        GatewayWifiConfigActivity setup = (GatewayWifiConfigActivity) LockJobsTest.next(scan);
        setup.findViewById(R.id.btnWifiHelp).performClick();
        ((EditText) setup.findViewById(R.id.etSsid)).setText("HomeNet");
        ((EditText) setup.findViewById(R.id.etPassword)).setText("secret123");
        setup.findViewById(R.id.btnSubmitWifiConfig).performClick();
        LockJobsTest.until(setup::isFinishing);
        return setup;
    }

    @Test
    public void setUpGatewayFromScanRegistersIt() throws Exception {
        MainActivity main = (MainActivity) AppStartTest.start("gateway-main.png");
        setUpFromScan(main);

        assertEquals("HomeNet", gateway.wifi.getString("ssid"));
        assertEquals(LockJobsTest.USER, server.gateway(GATEWAY_ID).getString("owner_id"));
        RemoteControllerListActivity list = (RemoteControllerListActivity) AppStartTest.open(new Intent(main, RemoteControllerListActivity.class));
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
    }

    /** A gateway that another user registered first joins the Wi-Fi but is not kept in this user's list. */
    @Test
    public void gatewayOfAnotherOwnerIsNotKept() throws Exception {
        server.addGateway("13900000000", GATEWAY_ID, "Neighbour");
        GatewayWifiConfigActivity setup = setUpFromScan((MainActivity) AppStartTest.start("gateway-main.png"));
        assertEquals("配网成功，但您没有该网关的管理员权限", setup.statusText.getText().toString());
        assertEquals(0, RemoteControllerManager.getInstance().getAllControllers().size());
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
        // The screen found no Wi-Fi name and says why in its place: that text is no network name to send.
        provision(setup, "secret123");
        assertEquals("请输入WiFi名称", ShadowToast.getTextOfLatestToast());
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

    /** A gateway the user set up, with the lock in slot 0, on the server, in the app and in the gateway. */
    void setUpGateway() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server.addGateway(LockJobsTest.USER, GATEWAY_ID, "Hall gateway");
        server.addLock(LockJobsTest.USER, LockJobsTest.MAC, "Front door");
        DeviceDatabase.getInstance(app).insertDevice(ScreensOpenTest.lock(LockJobsTest.MAC, "Front door"));
        RemoteControllerManager controllers = RemoteControllerManager.getInstance();
        RemoteController controller = new RemoteController();
        controller.deviceId = GATEWAY_ID;
        controller.deviceName = "Hall gateway";
        controllers.addController(controller);
        controllers.addLockSlot(controller.controllerId, 0, LockJobsTest.MAC, "Front door", 0, 650, 2000, 650);
        controllers.getOrGrantOwner(controller.controllerId, LockJobsTest.USER);
        gateway.slots.put(0, LockJobsTest.MAC);
    }

    /** When the gateway reports, a pending record's lock joins it only in a free slot: the gateway's own slot 0 stays. */
    @Test
    public void gatewayStatusMergesAPendingRecordWithoutReplacingASlot() throws Exception {
        setUpGateway();
        RemoteControllerManager controllers = RemoteControllerManager.getInstance();
        RemoteController pending = new RemoteController();
        pending.deviceId = "YiLa_PENDING_1";
        pending.deviceName = "New gateway";
        controllers.addController(pending);
        controllers.addLockSlot(pending.controllerId, 0, "AA:BB:CC:DD:EE:01", "Back door", 0, 650, 2000, 650);
        MqttJobsTest.await(() -> MqttManager.getInstance().isClientConnected());
        MainActivity main = (MainActivity) AppStartTest.start("gateway-main.png");
        AppStartTest.open(new Intent(main, RemoteControllerListActivity.class));
        LockJobsTest.until(() -> controllers.findControllerByDeviceId("YiLa_PENDING_1") == null);
        RemoteController merged = controllers.findControllerByDeviceId(GATEWAY_ID);
        assertEquals(1, merged.lockList.size());
        assertEquals(LockJobsTest.MAC, merged.lockList.get(0).ownerId);
    }

    /** The online state that the first row of a controller list shows. */
    static String status(RecyclerView list) {
        return ((ItemViewHolder4) list.getChildViewHolder(LockJobsTest.row(list, 0))).statusText.getText().toString();
    }

    /** How often the app has read the user's gateways from the server. */
    long gatewayReads() {
        return server.requests().stream().filter(request -> request.startsWith("GET /api/devices?")).count();
    }

    /** The lists and the detail show the gateway online (it answers the app's status query), then offline once it leaves the broker; deleting it removes it everywhere. */
    @Test
    public void controllerListsShowOnlineStateAndDeleteRemovesGateway() throws Exception {
        setUpGateway();
        MqttJobsTest.await(() -> MqttManager.getInstance().isClientConnected());
        MainActivity main = (MainActivity) AppStartTest.start("gateway-main.png");
        RemoteControllerListActivity list = (RemoteControllerListActivity) AppStartTest.open(new Intent(main, RemoteControllerListActivity.class));
        LockJobsTest.until(() -> status(list.recyclerView).equals("在线"));
        RemoteControlCenterActivity center = (RemoteControlCenterActivity) AppStartTest.open(new Intent(main, RemoteControlCenterActivity.class));
        LockJobsTest.row(center.recyclerView, 0).performClick();
        RemoteControllerDetailActivity detail = (RemoteControllerDetailActivity) LockJobsTest.next(center);
        assertEquals("在线", ((TextView) detail.findViewById(R.id.status_text)).getText().toString());
        assertEquals(1, detail.slotsRecyclerView.getAdapter().getItemCount());

        // The gateway drops off the broker: the app re-reads the server's gateways (once its own reads have ended and their
        // 2 s throttle has passed), which say it is offline too.
        LockPermissionJobsTest.settle(() -> server.requests().size());
        String key = PermissionManager.joinKeys("getDeviceList", LockJobsTest.USER, "false");
        MqttJobsTest.await(() -> PermissionManager.getInstance().canExecute(2000L, key));
        long reads = gatewayReads();
        gateway.dropOff();
        gateway = null;
        LockJobsTest.until(() -> gatewayReads() > reads);
        LockPermissionJobsTest.settle(() -> server.requests().size());
        assertEquals("离线", status(list.recyclerView));

        // Delete: the lock's gateway page, a long press on the gateway, confirm.
        LockJobsTest.row(main.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.settingsButton).performClick();
        LockGatewayAssociationActivity gateways = (LockGatewayAssociationActivity) LockJobsTest.next(main);
        RecyclerView rows = gateways.findViewById(R.id.gateway_list_view);
        LockJobsTest.until(() -> rows.getAdapter().getItemCount() == 1);
        LockJobsTest.row(rows, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        LockJobsTest.until(() -> server.gateway(GATEWAY_ID) == null && rows.getAdapter().getItemCount() == 0);
        assertEquals(null, RemoteControllerManager.getInstance().findControllerByDeviceId(GATEWAY_ID));
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    /** The server's gateway-deleted message removes the gateway from the app: the main screen says so, the center lists none. */
    @Test
    public void gatewayDeletedMessageUpdatesScreens() throws Exception {
        setUpGateway();
        MqttJobsTest.await(() -> MqttManager.getInstance().isClientConnected());
        MainActivity main = (MainActivity) AppStartTest.start("gateway-main.png");
        RemoteControlCenterActivity center = (RemoteControlCenterActivity) AppStartTest.open(new Intent(main, RemoteControlCenterActivity.class));
        assertEquals(1, center.recyclerView.getAdapter().getItemCount());
        MqttClient backend = new MqttClient(BROKER, "server", new MemoryPersistence());
        backend.connect();
        LockJobsTest.idle(2500);
        backend.publish("yila/gateways/deleted", new MqttMessage(
                ("{\"action\":\"gatewayDeleted\",\"params\":{\"gatewayId\":\"" + GATEWAY_ID + "\"}}").getBytes()));
        LockJobsTest.until(() -> "网关已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, center.emptyView.getVisibility());
        assertEquals(null, RemoteControllerManager.getInstance().findControllerByDeviceId(GATEWAY_ID));
        backend.disconnect();
        backend.close();
    }

    void provision(BleProvisioningActivity setup, String password) throws Exception {
        gateway.wifi = null;
        ((EditText) setup.findViewById(R.id.input_password)).setText(password);
        setup.findViewById(R.id.btn_provision).performClick();
        gateway.advertise();
    }
}
