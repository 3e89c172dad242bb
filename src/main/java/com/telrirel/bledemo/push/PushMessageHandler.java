package com.telrirel.bledemo.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.dispatch.MqttManager;
import app.unlock.RemoteUnlockResponder;

/**
 * 推送透传消息的接收方：与 MQTT 通道的同类消息走同一条路。
 * 开锁结果交给按 msgId 等待的远程开锁回调；门锁状态作为 LOCK_STATUS_UPDATED 广播发给各页面。
 */
public final class PushMessageHandler implements PushManager.PushMessageCallback {
    private static final String TAG = "PushManager";

    public final Context context;

    public PushMessageHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUnlockResult(boolean success, String lockMac, String msgId) {
        RemoteUnlockResponder callback = (RemoteUnlockResponder) MqttManager.getInstance().unlockCallbacks.get(msgId);
        if (callback == null) {
            Log.w(TAG, "未找到对应的开锁回调: msgId=" + msgId);
        } else if (success) {
            callback.onUnlockSuccess();
        } else {
            callback.onUnlockFailed(lockMac, "开锁失败");
        }
    }

    @Override
    public void onDeviceStatusChanged(String lockMac, boolean online) {
        if (lockMac == null || lockMac.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("lockMac", lockMac.toUpperCase());
        intent.putExtra("online", online);
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotification(String title, String content) {
        Log.i(TAG, "推送通知: " + title);
    }
}
