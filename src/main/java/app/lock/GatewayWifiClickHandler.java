/*
 * Handles three kinds of click on the WiFi provisioning screen, chosen by mode: toggling password
 * visibility, starting provisioning, or switching between the detected SSID and a manual SSID
 * field. Both toggle flags live on the Activity, so repeated clicks flip its state rather than any
 * state here. Provisioning checks the SSID first, then locks the submit button, shows progress and
 * passes the device address, SSID and password to the helper, with a ResponseHandler to receive
 * the result.
 */
package app.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telrirel.bledemo.ui.GatewayWifiConfigActivity;

import app.device3.EditTextHelper;
import app.lock.sync.ResponseHandler;

/**
 * WiFi 配网页面的点击处理器
 * mode 0：切换密码可见性
 * mode 1：开始配网
 * 其他：切换手动输入 WiFi 名称
 */
public final class GatewayWifiClickHandler implements View.OnClickListener {
    public final int mode;
    public final GatewayWifiConfigActivity activity;
    
    public GatewayWifiClickHandler(GatewayWifiConfigActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                // The old value is read before flipping, and the branch follows the old value: if
                // hidden before, the password is now shown.
                boolean wasVisible = activity.passwordVisible;
                activity.passwordVisible = !wasVisible;
                if (!wasVisible) {
                    activity.passwordInput.setInputType(145); // 文本 | 可见密码
                    activity.scanButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                } else {
                    activity.passwordInput.setInputType(129); // 文本 | 密码
                    activity.scanButton.setImageResource(android.R.drawable.ic_menu_view);
                }
                EditText passwordInput = activity.passwordInput;
                // Places the cursor at the end of the text after the input type changes.
                passwordInput.setSelection(passwordInput.getText().length());
                return;
            }
            case 1: {
                String ssid;
                // Manual mode reads the edit field through the trim helper; otherwise the detected
                // SSID label is trimmed. The password is sent untrimmed, so spaces in it are kept.
                if (activity.manualSsidMode) {
                    ssid = EditTextHelper.getTrimmedText(activity.ssidInput);
                } else {
                    ssid = activity.ssidText.getText().toString().trim();
                }
                String password = activity.passwordInput.getText().toString();
                // An empty SSID is rejected, and so is one longer than 32 Java chars: 33
                // characters fail, 32 pass. An empty password is not checked.
                if (TextUtils.isEmpty(ssid)) {
                    Toast.makeText(activity, "请确保已连接WiFi", Toast.LENGTH_SHORT).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(activity, "WiFi名称长度超过32个字符", Toast.LENGTH_SHORT).show();
                } else {
                    // The submit button is disabled and progress shown before provision is called.
                    activity.submitButton.setEnabled(false);
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.statusText.setText("正在配网...");
                    // The result goes to a ResponseHandler built with code 11 and this Activity.
                    activity.helper.provision(activity.deviceAddress, ssid, password, new ResponseHandler(11, activity));
                }
                return;
            }
            default:
                // The flag is flipped first, so this branch follows the new mode.
                activity.manualSsidMode = !activity.manualSsidMode;
                if (activity.manualSsidMode) {
                    activity.manualSsidLayout.setVisibility(View.VISIBLE);
                    activity.ssidText.setVisibility(View.GONE);
                    // 同步内容
                    activity.ssidInput.setText(activity.ssidText.getText().toString());
                    activity.ssidInput.requestFocus();
                    activity.helpButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                } else {
                    activity.manualSsidLayout.setVisibility(View.GONE);
                    activity.ssidText.setVisibility(View.VISIBLE);
                    // Leaving manual mode reloads the detected SSID, and the edited text is no
                    // longer used.
                    activity.loadCurrentSsid();
                    activity.helpButton.setImageResource(android.R.drawable.ic_menu_edit);
                }
                return;
        }
    }
}
