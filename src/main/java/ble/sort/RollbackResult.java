package ble.sort;

/**
 * Plain mutable holder. Fields stay false, null or 0 until set.
 */
public final class RollbackResult {
    public boolean connected;
    public String name;
    public String address;
    public int rssi;
    public int level;
    public int type;
    public long timestamp;
}
