package app.lock;

/**
 * One share of a lock as the server lists it (times in epoch seconds; 0 means none). pending marks
 * a share whose start time is still ahead.
 */
public final class PermissionData {
    public long id;
    public String userId;
    public String userName;
    public String role;
    public long startsAt;
    public long expiresAt;
    public boolean bleAllowed;
    public boolean remoteAllowed;
    public long createdAt;
    public boolean pending;
}
