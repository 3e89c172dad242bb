package app.activity;

import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import app.api.RequestCallback;
import com.telrirel.bledemo.DeviceConfigActivity;

import org.json.JSONObject;

/**
 * 设备配置页（非管理员）从服务器读取门锁密码的回调（kind 25）：
 * 取到6位原始密码时填入密码框，否则密码框显示空白；非管理员的密码框都不可编辑
 */
public final class ActivityBridge implements RequestCallback {
    public final int kind;
    public final DeviceConfigActivity activity;
    public final String userId;
    public final EditText[] digitInputs;

    public ActivityBridge(DeviceConfigActivity activity, String userId, EditText[] digitInputs, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.userId = userId;
        this.digitInputs = digitInputs;
    }

    @Override
    public void onCommand(String error) {
        Log.w("DeviceConfigActivity", "非管理员获取门锁密码失败: " + error);
        showPassword("");
    }

    @Override
    public void onSuccess2(Object data) {
        String password = data instanceof JSONObject ? ((JSONObject) data).optString("original_password", "") : "";
        showPassword(!TextUtils.isEmpty(password) && password.length() == 6 ? password : "");
    }

    private void showPassword(String password) {
        activity.runOnUiThread(() -> {
            for (int i = 0; i < digitInputs.length; i++) {
                digitInputs[i].setText(i < password.length() ? String.valueOf(password.charAt(i)) : "");
                digitInputs[i].setEnabled(false);
            }
        });
    }
}
