package app.lock;

/**
 * One remote device found by the scan: its address, name and signal strength.
 */
public final class PendingRequest {
    public String address;
    public String name;
    public int rssi;
}
