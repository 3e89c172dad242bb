/*
 * Holds an immutable memory reading in MB, together with its used-to-total ratio, and formats it
 * for logs.
 */
package app.activity;

public final class MemorySnapshot {

    public final long usedMb;
    public final long freeMb;
    public final double usageRatio;
    public final long totalMb;
    public final boolean lowMemory;

    public MemorySnapshot(long usedMb, long freeMb, long totalMb, boolean lowMemory) {
        System.currentTimeMillis();
        this.usedMb = usedMb;
        this.freeMb = freeMb;
        this.totalMb = totalMb;
        // A total of 0 or less gives a ratio of 0 instead of dividing by zero; 600 of 2000 MB
        // gives 0.3.
        this.usageRatio = totalMb > 0 ? (double) usedMb / (double) totalMb : 0.0;
        this.lowMemory = lowMemory;
    }

    @Override
    public String toString() {
        // The ratio is shown as a percentage with one decimal, so 0.3 prints as 30.0%.
        return String.format("内存使用: %d/%d MB (%.1f%%), 空闲: %d MB, 低内存: %s",
                usedMb, totalMb, usageRatio * 100.0, freeMb, lowMemory ? "是" : "否");
    }
}
