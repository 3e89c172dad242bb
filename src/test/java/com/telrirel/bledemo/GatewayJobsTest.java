package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.dispatch.MqttManager;

import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;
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
        app.permission.share.RemoteControllerManager.instance = null;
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

    void provision(BleProvisioningActivity setup, String password) throws Exception {
        gateway.wifi = null;
        ((EditText) setup.findViewById(R.id.input_password)).setText(password);
        setup.findViewById(R.id.btn_provision).performClick();
        gateway.advertise();
    }
}
