/*
 * A Runnable with two roles chosen by kind. Kind 0 builds an OTA command as JSON and publishes it
 * through the shared MqttManager on the activity gateway's command topic. It then posts its
 * outcome to the UI thread: FirmwareUpgradeTask kind 4 when the client is not connected, kind 5
 * after sending, or FirmwareUpgradeRunnable kind 2 on any exception. Any other kind is itself a
 * UI-thread step that shows a message.
 */
package app.lock;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.dispatch.MqttManager;

import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;

import org.json.JSONObject;

public final class FirmwareOtaTask implements Runnable {

    public final int kind;
    public final FirmwareUpgradeActivity activity;
    public final String firmwareUrl;

    public FirmwareOtaTask(FirmwareUpgradeActivity firmwareUpgradeActivity, String str, int i) {
        this.kind = i;
        this.activity = firmwareUpgradeActivity;
        this.firmwareUrl = str;
    }

    @Override
    public final void run() {
        FirmwareUpgradeActivity firmwareUpgradeActivity = this.activity;
        String str = this.firmwareUrl;
        if (this.kind != 0) {
            // In this branch the firmwareUrl field carries message text, not a URL: the progress
            // bar is hidden, and the text is shown and toasted.
            firmwareUpgradeActivity.progressBar.setVisibility(8);
            firmwareUpgradeActivity.statusText.setText(str);
            Toast.makeText(firmwareUpgradeActivity, str, 0).show();
            return;
        }
        String currentVersion;
        try {
            JSONObject command = new JSONObject();
            command.put("action", "ota");
            command.put("msgId", "ota_" + System.currentTimeMillis());
            // msgId uses milliseconds, while timestamp is in whole seconds.
            command.put("timestamp", System.currentTimeMillis() / 1000);
            JSONObject params = new JSONObject();
            params.put("firmwareUrl", str);
            // The version follows the last "v" of the URL, without a trailing ".bin"
            if (str.contains("v") && str.contains(".")) {
                int lastIndexOf = str.lastIndexOf("v");
                int dotIndex = str.indexOf(".", lastIndexOf);
                if (dotIndex > lastIndexOf) {
                    // Example: ".../fw_v1.2.3.bin" has a dot after its last v, so the text after
                    // that v is "1.2.3.bin", and stripping ".bin" gives "1.2.3". A URL with no dot
                    // after its last v yields no version.
                    currentVersion = str.substring(lastIndexOf + 1);
                    if (currentVersion.endsWith(".bin")) {
                        currentVersion = currentVersion.substring(0, currentVersion.length() - 4);
                    }
                } else {
                    currentVersion = null;
                }
            } else {
                currentVersion = null;
            }
            // An empty version, for example from a URL ending in "v.bin", is left out of params.
            if (!TextUtils.isEmpty(currentVersion)) {
                params.put("version", currentVersion);
            }
            command.put("params", params);
            String payload = command.toString();
            MqttManager mqttManager = MqttManager.getInstance();
            // With no connection nothing is published or queued; kind 4 is posted instead.
            if (!mqttManager.isClientConnected()) {
                firmwareUpgradeActivity.runOnUiThread(new FirmwareUpgradeTask(firmwareUpgradeActivity, 4));
                return;
            }
            mqttManager.sendOrQueue("yila/device/" + firmwareUpgradeActivity.gatewayId + "/command", payload);
            firmwareUpgradeActivity.runOnUiThread(new FirmwareUpgradeTask(firmwareUpgradeActivity, 5));
        } catch (Exception e) {
            Log.e("FirmwareUpgrade", "发送OTA命令异常", e);
            firmwareUpgradeActivity.runOnUiThread(new FirmwareUpgradeRunnable(firmwareUpgradeActivity, e, 2));
        }
    }
}
