/*
 * Handles server replies for a lock password change in two modes, chosen by constructor. Mode 0
 * reads the lock's gateways and posts ChangePasswordTask for an online first gateway, or falls
 * back to the Bluetooth change through GatewayConfigTask. Mode 1 follows the remote request: a
 * returned msgId is stored and registered with MqttManager. Every failure flips a shared error
 * flag once, clears the shared Handler and posts a UI message.
 */
package app.lock.callback;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.DeviceConfigActivity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.LockApiCallback;
import app.dispatch.MqttManager;
import app.lock.UiTaskRunnable;

/**
 * 远程密码处理回调
 */
public final class RemotePasswordCallback implements LockApiCallback {
    public final String address;
    public final String newPassword;
    /**
     * Depending on mode, these three fields carry either mode 0's three String values or mode 1's
     * shared error flag, Handler and msgId holder, and each use casts them to the type its mode
     * expects.
     */
    public final Serializable flags;  // String | boolean[]
    public final Object handler;      // String | Handler
    public final Serializable msgIdHolder;  // String | String[]
    public final DeviceConfigActivity activity;
    public final int mode;
    public final int attribute;
    public final int openTime;
    public final int waitTime;
    public final int closeTime;

    // 构造器1：用于网关配置流程
    public RemotePasswordCallback(DeviceConfigActivity activity, String address, String newPassword, String oldPassword, String deviceId, String deviceIdHex, int attribute, int openTime, int waitTime, int closeTime) {
        this.mode = 0;
        this.activity = activity;
        this.address = address;
        this.newPassword = newPassword;
        this.flags = oldPassword;
        this.handler = deviceId;
        this.msgIdHolder = deviceIdHex;
        this.attribute = attribute;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
    }

    // 构造器2：用于远程设置流程
    public RemotePasswordCallback(DeviceConfigActivity activity, boolean[] erroredFlag, Handler handler, String[] currentMsgIdHolder, String address, String newPassword, int attribute, int openTime, int waitTime, int closeTime) {
        // The one-element arrays are shared by reference with the caller, so writes to
        // erroredFlag[0] and currentMsgIdHolder[0] are visible to it and to any callback given the
        // same arrays.
        this.mode = 1;
        this.activity = activity;
        this.flags = erroredFlag;
        this.handler = handler;
        this.msgIdHolder = currentMsgIdHolder;
        this.address = address;
        this.newPassword = newPassword;
        this.attribute = attribute;
        this.openTime = openTime;
        this.waitTime = waitTime;
        this.closeTime = closeTime;
    }

    @Override
    public final void onCommand(String message) {
        switch (this.mode) {
            case 0:
                Log.e("DeviceConfigActivity", "从服务器获取门锁详情失败，降级到蓝牙修改密码: " + message);

                // 降级执行原来的修改密码逻辑
                GatewayConfigTask task = new GatewayConfigTask(this, (String) this.flags, (String) this.handler, (String) this.msgIdHolder, this.attribute, this.openTime, this.waitTime, this.closeTime, 1);
                activity.runOnUiThread(task);

                break;

            default:
                Log.e("DeviceConfigActivity", "远程修改密码请求失败: " + message);

                boolean[] erroredFlag = (boolean[]) this.flags;
                // Only the first failure reports. Setting the flag before clearing the Handler
                // means any later failure that sees the same array skips both the clear and the
                // message.
                if (!erroredFlag[0]) {
                    erroredFlag[0] = true;
                    ((Handler) this.handler).removeCallbacksAndMessages(null);
                    UiTaskRunnable uiTask = new UiTaskRunnable(this, 20, message);

                    this.activity.runOnUiThread(uiTask);
                }
                break;
        }

    }

    public void handleMsgIdResponse(JSONObject response) {
        DeviceConfigActivity activity = this.activity;
        Handler handler = (Handler) this.handler;
        boolean[] erroredFlag = (boolean[]) this.flags;

        if (response != null) {
            try {
                // 直接获取msgId
                String msgId = response.optString("msgId", null);

                // optString with a null fallback yields null when the key is absent, so both a
                // missing and an empty msgId take the retry branch.
                if (msgId != null && !msgId.isEmpty()) {
                    ((String[]) this.msgIdHolder)[0] = msgId;

                    // 注册MQTT回调等待响应
                    MqttManager mqttManager = MqttManager.getInstance();
                    // The callback is keyed by msgId in MqttManager.passwordCallbacks, and the
                    // same ID sits in the holder, so the reply to this request can be matched by
                    // that ID.
                    PasswordChangeCallback callback = new PasswordChangeCallback(this, msgId);
                    mqttManager.passwordCallbacks.put(msgId, callback);
                } else {
                    Log.w("DeviceConfigActivity", "服务器响应中没有msgId，提示用户重试");
                    if (!erroredFlag[0]) {
                        erroredFlag[0] = true;
                        handler.removeCallbacksAndMessages(null);
                        activity.runOnUiThread(new ErrorToastTask(this, 0));
                    }
                }
            } catch (Exception e) {
                Log.e("DeviceConfigActivity", "处理服务器响应失败", e);
                // Any exception above ends here and reports through ErrorToastTask mode 1 under
                // the same once-only flag.
                if (!erroredFlag[0]) {
                    erroredFlag[0] = true;
                    handler.removeCallbacksAndMessages(null);
                    activity.runOnUiThread(new ErrorToastTask(this, 1));
                }
            }
        }
    }

    @Override
    public final void onSuccess2(Object result) {
        DeviceConfigActivity activity = this.activity;
        try {
            if (result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                JSONArray gateways = json.optJSONArray("gateways");
                // Only the first gateway is checked. An empty or absent array counts as no gateway
                // and falls through to the Bluetooth path.
                if (gateways != null && gateways.length() > 0) {
                    JSONObject gateway = gateways.getJSONObject(0);
                    String gatewayId = gateway.optString("device_id");
                    int onlineStatus = gateway.optInt("online_status", 0);
                    // Online means online_status equal to 1. A missing status defaults to 0, so a
                    // missing status and any other value both take the fallback.
                    if (!TextUtils.isEmpty(gatewayId) && onlineStatus == 1) {
                        activity.runOnUiThread(new ChangePasswordTask(this, this.address, gatewayId, this.newPassword, (String) this.flags, (String) this.handler, (String) this.msgIdHolder, this.attribute, this.openTime, this.waitTime, this.closeTime));
                        return;
                    }
                    Log.w("DeviceConfigActivity", "网关不在线或ID为空，降级到蓝牙修改密码");
                } else {
                    Log.w("DeviceConfigActivity", "门锁没有关联的网关，降级到蓝牙修改密码");
                }
            }
        } catch (Exception e) {
            Log.e("DeviceConfigActivity", "处理服务器返回的门锁详情失败", e);
        }

        // Reached for a non-JSONObject result, when there is no usable online gateway, or after a
        // parse exception. Mode 0 marks this as the fallback taken after the lookup replied.
        activity.runOnUiThread(new GatewayConfigTask(this, (String) this.flags, (String) this.handler, (String) this.msgIdHolder, this.attribute, this.openTime, this.waitTime, this.closeTime, 0));
    }
}
