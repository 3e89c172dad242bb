/*
 * Holds one detection result: whether a device is online, its signal strength, and the reporting
 * gateway. It converts to and from a flat JSON object whose key names match on both sides. JSON
 * failures are rethrown as unchecked RuntimeException. Missing values fall back to defaults: the
 * current time for the timestamp and -100 for the signal strength.
 */
package com.telrirel.bledemo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测回报模型
 * 
 * 定义检测结果数据结构
 * 包含设备在线状态和信号强度信息
 * 支持JSON序列化和反序列化
 * 
 */
public class DetectionResponse {
    
    /** 响应设备MAC地址 */
    private String deviceMac;
    
    /** 设备是否在线 */
    private boolean isOnline;
    
    /** 设备信号强度（RSSI） */
    private int rssi;
    
    /** 响应时间戳 */
    private long timestamp;
    
    /** 回报网关MAC地址 */
    private String gatewayMac;
    
    /**
     * 默认构造函数
     */
    public DetectionResponse() {
        // Construction time is the default timestamp; fromJson and the setter can replace it.
        this.timestamp = System.currentTimeMillis();
        this.rssi = -100; // 默认无信号
    }
    
    /**
     * 带参数构造函数
     * @param deviceMac 设备MAC地址
     * @param isOnline 设备是否在线
     * @param rssi 信号强度
     * @param gatewayMac 网关MAC地址
     */
    public DetectionResponse(String deviceMac, boolean isOnline, int rssi, String gatewayMac) {
        // this() runs first, then the passed rssi replaces the -100 default.
        this();
        this.deviceMac = deviceMac;
        this.isOnline = isOnline;
        this.rssi = rssi;
        this.gatewayMac = gatewayMac;
    }

    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }

    public boolean isOnline() { return isOnline; }
    public void setOnline(boolean online) { isOnline = online; }
    
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    
    public String getGatewayMac() { return gatewayMac; }
    public void setGatewayMac(String gatewayMac) { this.gatewayMac = gatewayMac; }
    
    /**
     * 转换为JSON字符串
     * @return JSON格式的字符串
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // A null deviceMac or gatewayMac removes that key in org.json, so it reads back as "".
            json.put("deviceMac", deviceMac);
            // isOnline and rssi are written as JSON boolean and number values, not strings.
            json.put("isOnline", isOnline);
            json.put("rssi", rssi);
            json.put("timestamp", timestamp);
            json.put("gatewayMac", gatewayMac);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Failed to convert DetectionResponse to JSON", e);
        }
    }
    
    /**
     * 从JSON字符串创建实例
     * @param jsonString JSON格式的字符串
     * @return DetectionResponse实例
     */
    public static DetectionResponse fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            DetectionResponse response = new DetectionResponse();
            response.deviceMac = json.optString("deviceMac");
            // optBoolean treats an absent key as offline and also accepts the string "true".
            response.isOnline = json.optBoolean("isOnline", false);
            // An absent rssi gives -100, the same as the no-signal default. optInt also converts
            // numeric values, so -67.8 becomes -67.
            response.rssi = json.optInt("rssi", -100);
            // A response without a timestamp gets the parse time.
            response.timestamp = json.optLong("timestamp", System.currentTimeMillis());
            response.gatewayMac = json.optString("gatewayMac");
            return response;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to parse DetectionResponse from JSON", e);
        }
    }
    
    @Override
    public String toString() {
        return "DetectionResponse{" +
                "deviceMac='" + deviceMac + '\'' +
                ", isOnline=" + isOnline +
                ", rssi=" + rssi +
                ", timestamp=" + timestamp +
                ", gatewayMac='" + gatewayMac + '\'' +
                '}';
    }
}
