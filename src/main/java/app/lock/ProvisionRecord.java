/*
 * Plain holder of provisioning fields, public and without behaviour.
 */
package app.lock;

public final class ProvisionRecord {
    public String address;
    public String code;
    public String key;
    public String name;
    public long timestamp;
    public String value;
}
