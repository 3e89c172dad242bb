package ble.sort;

/**
 * Plain mutable holder. Fields stay false, null or 0 until set.
 */
public final class SortOrderOutcome {
    public boolean connected;
    public String name;
    public String address;
    public int rssi;
    public int level;
    public String value;
    public long timestamp;
}
