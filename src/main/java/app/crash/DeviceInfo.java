/*
 * Holds a fixed snapshot of device details and formats it as the device section of a crash report.
 */
package app.crash;

import java.util.Locale;

public final class DeviceInfo {
    public final String model;
    public final int apiLevel;
    /**
     * Both memory fields are in bytes. toString shows them in whole megabytes.
     */
    public final long availableMemory;
    public final long totalMemory;
    public final String manufacturer;
    public final String resolution;
    public final String androidVersion;

    @Override
    public final String toString() {
        // Integer division by 1048576 (2^20) truncates the value, for example 3221225472 bytes
        // shows as 3072 MB and 1572864 bytes as 1 MB. The default locale controls how the digits
        // are printed.
        return String.format(Locale.getDefault(), "制造商: %s\n型号: %s\nAndroid版本: %s (API %d)\n屏幕分辨率: %s\n总内存: %d MB\n可用内存: %d MB", this.manufacturer, this.model, this.androidVersion, this.apiLevel, this.resolution, this.totalMemory / (long) 1048576, this.availableMemory / (long) 1048576);
    }

    /**
     * The parameter order differs from the field order, so callers must pass manufacturer first
     * and availableMemory last.
     */
    public DeviceInfo(String manufacturer, String model, String androidVersion, int apiLevel, String resolution, long totalMemory, long availableMemory) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.androidVersion = androidVersion;
        this.apiLevel = apiLevel;
        this.resolution = resolution;
        this.totalMemory = totalMemory;
        this.availableMemory = availableMemory;
    }
}
