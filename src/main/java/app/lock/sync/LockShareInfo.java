package app.lock.sync;

/**
 * The no-argument constructor leaves gatewayId null and remoteEnabled false. The same holder also
 * carries a sort-order check result in valid and message.
 */
public final class LockShareInfo {

    public boolean remoteEnabled;
    
    public String gatewayId;

    public boolean valid;

    public String message;

    public LockShareInfo(String gatewayId, boolean remoteEnabled) {
        super();
        this.remoteEnabled = remoteEnabled;
        this.gatewayId = gatewayId;
    }

    public LockShareInfo() {
    }
}
