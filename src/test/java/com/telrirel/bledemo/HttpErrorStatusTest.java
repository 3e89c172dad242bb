package com.telrirel.bledemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.device.DeviceDatabase;
import standin.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The HTTP client on an error status: the server refuses an ended session with 401 and a message
 * in the body, and the screen shows that message, read by ApiClient from the error body.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpErrorStatusTest {
    private final ServerStandIn server = new ServerStandIn();

    public HttpErrorStatusTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        server.close();
        ApiClient.getInstance().token = ApiClient.getInstance().authToken = null;
        TestState.reset();
    }

    @Test
    public void closingAccountWithEndedSessionShowsServerMessage() throws Exception {
        Context app = ScreensOpenTest.loggedIn("13800000001", "ended");
        ApiClient client = ApiClient.getInstance();
        client.baseUrl = server.baseUrl();
        client.token = client.authToken = "ended";
        Activity main = AppStartTest.start("http-error.png");

        // Menu, "注销账号", then its confirmation.
        main.findViewById(R.id.action_bar_back_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(5, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        String shown = "";
        for (int i = 0; i < 300 && !shown.contains("登录已过期"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            shown = message == null ? "" : message.getText().toString();
        }
        assertTrue(shown, shown.startsWith("服务器响应失败: 登录已过期，请重新登录"));
        assertTrue(server.requests().contains("DELETE /api/auth/me"));
    }
}
