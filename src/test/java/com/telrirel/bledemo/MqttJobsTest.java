package com.telrirel.bledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceDatabase;
import app.dispatch.MqttManager;
import com.telrirel.bledemo.ui.TestRemoteUnlockActivity;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayStandIn;

/**
 * MQTT jobs against a real broker (Moquette, in-process on the port that mqtt_config.json names):
 * the app connects after the privacy consent, server messages reach the main screen, and the test
 * screen's unlock goes to a gateway and shows its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private final Server broker = new Server();

    @Before
    public void startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "1883");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(properties));
    }

    @After
    public void stopBroker() throws Exception {
        TestState.reset();
        broker.stopServer();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** First start with a stored session: the user agrees to the privacy policy, MQTT connects, MainActivity opens. */
    static Activity agreeAndConnect() throws Exception {
        return agreeAndConnect("13800000000", "t");
    }

    static Activity agreeAndConnect(String user, String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("yila_user", Context.MODE_PRIVATE).edit()
                .putString("user_id", user).putString("user_phone", user).putString("auth_token", token).commit();
        session.SessionManager.getInstance().init((YiLaApplication) app);
        Activity login = AppStartTest.start("mqtt-start.png");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> MqttManager.getInstance().isClientConnected());
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? login : AppStartTest.open(next);
    }

    @Test
    public void serverMessagesUpdateMainScreen() throws Exception {
        com.telrirel.bledemo.model.BluetoothDevice lock = new com.telrirel.bledemo.model.BluetoothDevice();
        lock.setAddress("AA:BB:CC:DD:EE:01");
        lock.setName("Front door");
        lock.setPassword("123456");
        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication()).insertDevice(lock);
        MainActivity activity = (MainActivity) agreeAndConnect();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.device_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        MqttClient server = new MqttClient(BROKER, "server", new MemoryPersistence());
        server.connect();

        server.publish("yila/locks/status", new MqttMessage(
                "{\"params\":{\"lockMac\":\"aa:bb:cc:dd:ee:01\",\"online\":true,\"battery\":4}}".getBytes()));
        await(() -> Boolean.TRUE.equals(activity.getRemoteOnlineStates().get("AA:BB:CC:DD:EE:01")));

        server.publish("yila/locks/deleted", new MqttMessage(
                "{\"action\":\"lockDeleted\",\"params\":{\"lockMac\":\"aa:bb:cc:dd:ee:01\"}}".getBytes()));
        await(() -> list.getAdapter().getItemCount() == 0);
        server.disconnect();
        server.close();
    }

    @Test
    public void testScreenUnlockGoesToTheGatewayAndShowsItsAnswer() throws Exception {
        agreeAndConnect();
        try (GatewayStandIn gateway = new GatewayStandIn(BROKER, "YiLa_GW01")) {
            gateway.slots.put(3, "AA:BB:CC:DD:EE:01");
            TestRemoteUnlockActivity screen = Robolectric.buildActivity(TestRemoteUnlockActivity.class).setup().get();
            TextView result = screen.findViewById(R.id.tv_result);

            ((EditText) screen.findViewById(R.id.et_lock_id)).setText("YiLa_GW01");
            ((EditText) screen.findViewById(R.id.et_user_id)).setText("3");
            screen.findViewById(R.id.btn_unlock).performClick();
            await(() -> result.getText().toString().startsWith("开锁指令发送成功"));

            // An empty slot: the gateway refuses and the screen shows the failure.
            ((EditText) screen.findViewById(R.id.et_user_id)).setText("4");
            screen.findViewById(R.id.btn_unlock).performClick();
            await(() -> result.getText().toString().startsWith("开锁指令发送失败"));
        }
    }
}
