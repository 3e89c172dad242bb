package com.telrirel.bledemo.push;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * 个推第三方消息推送服务（GTIntentService）
 */
public class GeTuiIntentService extends GTIntentService {

    private static final String TAG = "GeTuiIntentService";

    /**
     * Forwarded to PushManager so that GeTui, vivo and HMS IDs all reach the same handler.
     */
    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // 转入 PushManager，与 vivo/HMS 共用同一收口
        PushManager.getInstance().onReceiveCid(clientId);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        // The title and content are read but not used; an arrived notification triggers no further
        // handling.
        String title   = msg.getTitle();
        String content = msg.getContent();
    }

    /**
     * 通知点击回调
     */
    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        String title   = msg.getTitle();
        String content = msg.getContent();
    }

    /**
     * 透传消息到达：后端推送 transmission 时回调
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String taskId      = msg.getTaskId();
        String messageId   = msg.getMessageId();
        byte[] payload     = msg.getPayload();
        String appId       = msg.getAppid();
        String pkgName     = msg.getPkgName();

        // A null payload is only logged and never reaches PushManager.
        if (payload != null) {
            // The bytes are decoded with the platform default charset, so the payload's encoding
            // must match it.
            String payloadStr = new String(payload);
            // 委托 PushManager 统一处理
            PushManager.getInstance().onReceiveTransmitMessage(payloadStr);
        } else {
            Log.w(TAG, "onReceiveMessageData: payload is null");
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // SDK 检测到客户端上下线状态回调
    }

    /**
     * The command action is read and its result dropped.
     */
    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        // SDK 执行指令的反馈
        cmdMessage.getAction();
    }

    @Override
    public void onReceiveDeviceToken(Context context, String s) {}
}
