/*
 * Holds one detection command and converts it to and from a flat JSON object with five keys.
 * toJson and fromJson use the same key names, and each wraps JSONException in an unchecked
 * RuntimeException, so callers need no checked handling. A new command is stamped with its
 * creation time unless the JSON supplies one.
 */
package com.telrirel.bledemo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测指令模型
 * 
 * 定义检测指令数据结构
 * 支持JSON序列化和反序列化
 * 
 */
public class DetectionCommand {
    
    /** 指令类型，默认为"direct_detection" */
    private String commandType = "direct_detection";
    
    /** 目标设备MAC地址 */
    private String deviceMac;
    
    /** 目标网关MAC地址 */
    private String gatewayMac;
    
    /** 指令时间戳 */
    private long timestamp;
    
    /** 用户ID */
    private String userId;
    
    /**
     * 默认构造函数
     */
    public DetectionCommand() {
        // The timestamp is the construction time; fromJson overwrites it when the JSON has a
        // "timestamp" key.
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * 带参数构造函数
     * @param deviceMac 目标设备MAC地址
     * @param gatewayMac 目标网关MAC地址
     * @param userId 用户ID
     */
    public DetectionCommand(String deviceMac, String gatewayMac, String userId) {
        // Calling this() first keeps the creation timestamp for commands built with arguments.
        this();
        this.deviceMac = deviceMac;
        this.gatewayMac = gatewayMac;
        this.userId = userId;
    }

    public String getCommandType() { return commandType; }
    public void setCommandType(String commandType) { this.commandType = commandType; }

    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }

    public String getGatewayMac() { return gatewayMac; }
    public void setGatewayMac(String gatewayMac) { this.gatewayMac = gatewayMac; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    
    /**
     * 转换为JSON字符串
     * @return JSON格式的字符串
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("commandType", commandType);
            // In org.json, putting a null value removes the key. A null deviceMac is therefore
            // left out, and after fromJson it comes back as "" instead of null.
            json.put("deviceMac", deviceMac);
            json.put("gatewayMac", gatewayMac);
            json.put("timestamp", timestamp);
            json.put("userId", userId);
            return json.toString();
        } catch (JSONException e) {
            // The unchecked wrapper lets toJson be called without a checked-exception handler.
            throw new RuntimeException("Failed to convert DetectionCommand to JSON", e);
        }
    }
    
    /**
     * 从JSON字符串创建实例
     * @param jsonString JSON格式的字符串
     * @return DetectionCommand实例
     */
    public static DetectionCommand fromJson(String jsonString) {
        try {
            // Malformed text throws JSONException here, which becomes the RuntimeException below.
            JSONObject json = new JSONObject(jsonString);
            DetectionCommand command = new DetectionCommand();
            // A missing commandType falls back to "direct_detection"; the missing string fields
            // below become "" through optString.
            command.commandType = json.optString("commandType", "direct_detection");
            command.deviceMac = json.optString("deviceMac");
            command.gatewayMac = json.optString("gatewayMac");
            // A missing timestamp becomes the parse time, not the time the command was sent.
            command.timestamp = json.optLong("timestamp", System.currentTimeMillis());
            command.userId = json.optString("userId");
            return command;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to parse DetectionCommand from JSON", e);
        }
    }
    
    @Override
    public String toString() {
        return "DetectionCommand{" +
                "commandType='" + commandType + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", gatewayMac='" + gatewayMac + '\'' +
                ", timestamp=" + timestamp +
                ", userId='" + userId + '\'' +
                '}';
    }
}
