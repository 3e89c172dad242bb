package app.api;

public final class LogEntry {
    public final String mac;
    public final LockListFetchTask data;
    public final long createdAt;

    /**
     * createdAt is taken from the wall clock when the entry is built.
     */
    public LogEntry(String mac, LockListFetchTask data) {
        this.mac = mac;
        this.data = data;
        this.createdAt = System.currentTimeMillis();
    }
}
