/*
 * Holds one gateway id with two flags, remote and BLE permission.
 */
package app.lock.sync;

public final class GatewayPermission {
    
    public boolean remotePermission;
    
    public String gatewayId;
    
    public boolean blePermission;
}
