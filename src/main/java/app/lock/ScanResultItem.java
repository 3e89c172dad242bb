package app.lock;

// 扫描结果项 Data Bean
public final class ScanResultItem {
    public String name;
    public String address;
    /**
     * Signal strength, shown with an "RSSI:" prefix.
     */
    public int rssi;
}
