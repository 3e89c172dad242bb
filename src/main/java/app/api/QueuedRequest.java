package app.api;

public final class QueuedRequest {
    public final String description;
    public final LockListFetchTask action;
    public final long createdAt;

    /**
     * createdAt is taken from the wall clock when the entry is built.
     */
    public QueuedRequest(String description, LockListFetchTask action) {
        this.description = description;
        this.action = action;
        this.createdAt = System.currentTimeMillis();
    }
}
