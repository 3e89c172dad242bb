/*
 * Holds a snapshot of memory figures in bytes and formats it as the memory section of a crash
 * report.
 */
package app.crash;

import java.util.Locale;

public final class MemoryInfo {
    public final boolean lowMemory;
    public final long totalMemory;
    public final long maxMemory;
    public final long freeMemory;
    public final long usedMemory;

    @Override
    public final String toString() {
        // Each figure is truncated to whole megabytes, and lowMemory is printed as one of two
        // labels.
        return String.format(Locale.getDefault(), "最大内存: %d MB\n总内存: %d MB\n空闲内存: %d MB\n已用内存: %d MB\n低内存状态: %s", this.maxMemory / (long) 1048576, this.totalMemory / (long) 1048576, this.freeMemory / (long) 1048576, this.usedMemory / (long) 1048576, this.lowMemory ? "是" : "否");
    }

    public MemoryInfo(long maxMemory, long totalMemory, long freeMemory, boolean lowMemory) {
        this.maxMemory = maxMemory;
        this.totalMemory = totalMemory;
        this.freeMemory = freeMemory;
        // Derived rather than passed in. For example, a total of 268435456 bytes with 67108864
        // free gives 201326592 bytes used, which prints as 192 MB.
        this.usedMemory = totalMemory - freeMemory;
        this.lowMemory = lowMemory;
    }
}
