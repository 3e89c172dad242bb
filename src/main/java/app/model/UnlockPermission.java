package app.model;

/**
 * A user's unlock rights on one lock, read from the server's lock detail: remote (through the
 * gateway) and Bluetooth, the gateway (a RemoteController) and the password to unlock with.
 */
public final class UnlockPermission {
    public final int kind;
    public boolean remoteAllowed;
    public boolean bleAllowed;
    public Object gateway;
    public Object password;

    public UnlockPermission(int kind) {
        this.kind = kind;
    }
}
