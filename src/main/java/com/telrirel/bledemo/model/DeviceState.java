/*
 * Holds one lock's snapshot of link status, battery, permissions and gateway, keyed by a MAC fixed
 * at construction. Every setter stamps lastUpdateTime with the wall clock and returns the same
 * instance, so calls can be chained. The copy constructor gives a separate snapshot that keeps the
 * source's timestamp. merge folds another snapshot of the same lock into this one and only ever
 * turns flags on or takes in positive battery and non-empty gateway values. Equality and hashing
 * use lockMac alone, so two states of one lock compare equal whatever their other fields hold.
 */
package com.telrirel.bledemo.model;

public class DeviceState {
    private boolean isRemoteOnline;
    private boolean isBleOnline;
    private int battery;
    private boolean hasRemotePermission;
    private boolean hasBlePermission;
    private String gatewayId;
    private boolean isGatewayOnline;
    /**
     * Identity of the state and must be non-null, since merge, equals and hashCode call methods on
     * it directly.
     */
    private final String lockMac;
    /**
     * Epoch milliseconds from System.currentTimeMillis, refreshed by every setter and by
     * updateTimestamp.
     */
    private long lastUpdateTime;

    public DeviceState(String lockMac) {
        this.lockMac = lockMac;
        this.isRemoteOnline = false;
        this.isBleOnline = false;
        this.battery = 0;
        this.hasRemotePermission = false;
        this.hasBlePermission = false;
        this.gatewayId = null;
        this.isGatewayOnline = false;
        // A fresh state reads as offline, unpermitted and battery 0, but it is stamped now.
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public DeviceState(DeviceState other) {
        this.lockMac = other.lockMac;
        this.isRemoteOnline = other.isRemoteOnline;
        this.isBleOnline = other.isBleOnline;
        this.battery = other.battery;
        this.hasRemotePermission = other.hasRemotePermission;
        this.hasBlePermission = other.hasBlePermission;
        this.gatewayId = other.gatewayId;
        this.isGatewayOnline = other.isGatewayOnline;
        // The timestamp is copied rather than reset, so the copy reports the same age as its
        // source.
        this.lastUpdateTime = other.lastUpdateTime;
    }

    public String getLockMac() {
        return lockMac;
    }

    public boolean isRemoteOnline() {
        return isRemoteOnline;
    }

    public DeviceState setRemoteOnline(boolean remoteOnline) {
        isRemoteOnline = remoteOnline;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public boolean isBleOnline() {
        return isBleOnline;
    }

    public DeviceState setBleOnline(boolean bleOnline) {
        isBleOnline = bleOnline;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public int getBattery() {
        return battery;
    }

    public DeviceState setBattery(int battery) {
        this.battery = battery;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public boolean hasRemotePermission() {
        return hasRemotePermission;
    }

    public DeviceState setRemotePermission(boolean remotePermission) {
        this.hasRemotePermission = remotePermission;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public boolean hasBlePermission() {
        return hasBlePermission;
    }

    public DeviceState setBlePermission(boolean blePermission) {
        this.hasBlePermission = blePermission;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public DeviceState setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public boolean isGatewayOnline() {
        return isGatewayOnline;
    }

    public DeviceState setGatewayOnline(boolean gatewayOnline) {
        isGatewayOnline = gatewayOnline;
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Marks the state as refreshed without changing any field.
     */
    public DeviceState updateTimestamp() {
        this.lastUpdateTime = System.currentTimeMillis();
        return this;
    }

    /**
     * One-way merge: a false, zero or empty value in other never clears this state. For example,
     * if this has isBleOnline true and battery 80, and other has isBleOnline false and battery 0,
     * both stay as they are; if other has battery 55, the battery becomes 55.
     */
    public DeviceState merge(DeviceState other) {
        // Throws NullPointerException rather than IllegalArgumentException if other is null.
        if (!this.lockMac.equals(other.lockMac)) {
            throw new IllegalArgumentException("Cannot merge states with different lockMac");
        }

        if (other.isRemoteOnline) {
            this.isRemoteOnline = true;
        }

        if (other.isBleOnline) {
            this.isBleOnline = true;
        }

        // A battery of zero or below in other is ignored, so a freshly constructed state cannot
        // wipe out a real reading.
        if (other.battery > 0) {
            this.battery = other.battery;
        }

        if (other.hasRemotePermission) {
            this.hasRemotePermission = true;
        }

        if (other.hasBlePermission) {
            this.hasBlePermission = true;
        }

        // A non-empty gatewayId from other replaces any existing one, while a null or empty one is
        // skipped.
        if (other.gatewayId != null && !other.gatewayId.isEmpty()) {
            this.gatewayId = other.gatewayId;
        }

        if (other.isGatewayOnline) {
            this.isGatewayOnline = true;
        }

        // Keeps the later of the two timestamps; merging never stamps the current time.
        if (other.lastUpdateTime > this.lastUpdateTime) {
            this.lastUpdateTime = other.lastUpdateTime;
        }

        return this;
    }

    @Override
    public String toString() {
        return "DeviceState{" +
                "lockMac='" + lockMac + '\'' +
                ", isRemoteOnline=" + isRemoteOnline +
                ", isBleOnline=" + isBleOnline +
                ", battery=" + battery +
                ", hasRemotePermission=" + hasRemotePermission +
                ", hasBlePermission=" + hasBlePermission +
                ", gatewayId='" + gatewayId + '\'' +
                ", isGatewayOnline=" + isGatewayOnline +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass never equals a DeviceState.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceState that = (DeviceState) o;
        // Only the MAC is compared, which matches hashCode, so a hash set holds at most one state
        // per lock.
        return lockMac.equals(that.lockMac);
    }

    @Override
    public int hashCode() {
        return lockMac.hashCode();
    }
}
