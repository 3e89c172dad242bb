package app.lock.sync;

/**
 * Fields stay false, null and false until set; nothing here assigns them.
 */
public final class GatewayPermission {
    
    public boolean locked;
    
    public String code;
    
    public boolean active;
}
