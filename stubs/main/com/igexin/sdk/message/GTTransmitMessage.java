// Stand-in for com.igexin.sdk.message.GTTransmitMessage (GeTui push SDK, not served): a
// pass-through message.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final String taskId;
    private final String messageId;
    private final byte[] payload;
    private final String appid;
    private final String pkgName;

    public GTTransmitMessage(String taskId, String messageId, byte[] payload, String appid, String pkgName) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.payload = payload;
        this.appid = appid;
        this.pkgName = pkgName;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getAppid() {
        return appid;
    }

    public String getPkgName() {
        return pkgName;
    }
}
