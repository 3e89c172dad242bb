/*
 * Receiver for status text, a completion signal and command strings during provisioning.
 */
package ble.provisioning;

public interface ProvisionListener {
    void showStatus(String status);
    void onComplete();
    void onCommand(String cmd);
}
