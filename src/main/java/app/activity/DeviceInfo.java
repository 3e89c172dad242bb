/*
 * Immutable snapshot of device and OS facts, which toString prints as a labelled multi-line block,
 * the same block CompatibilityReport appends at its end.
 */
package app.activity;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInfo {
    public final long availableMemory;
    public final String brand;
    /**
     * Kept exactly as passed and not included in toString.
     */
    public final Map extras;
    public final String manufacturer;
    public final String model;
    public final String product;
    public final int sdkVersion;
    public final ScreenInfo screenInfo;
    /**
     * toString prints this and availableMemory with an MB label and does no conversion, so the
     * values must already be in megabytes.
     */
    public final long totalMemory;
    public final String androidVersion;

    public DeviceInfo(String manufacturer, String model, String brand, String product, int sdkVersion, String androidVersion, long totalMemory, long availableMemory, ScreenInfo screenInfo, HashMap extras) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.brand = brand;
        this.product = product;
        this.sdkVersion = sdkVersion;
        this.androidVersion = androidVersion;
        this.totalMemory = totalMemory;
        this.availableMemory = availableMemory;
        this.screenInfo = screenInfo;
        this.extras = extras;
    }

    public final String toString() {
        // screenInfo must be non-null because its toString is called directly. Null strings simply
        // print as null.
        return String.format("设备信息:\n- 制造商: %s\n- 型号: %s\n- 品牌: %s\n- 产品: %s\n- Android版本: %s (API %d)\n- 总内存: %d MB\n- 可用内存: %d MB\n- 屏幕信息: %s", this.manufacturer, this.model, this.brand, this.product, this.androidVersion, this.sdkVersion, this.totalMemory, this.availableMemory, this.screenInfo.toString());
    }
}
