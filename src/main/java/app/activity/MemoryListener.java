/*
 * Receives MemoryCheckTask reports: low-memory snapshots, pressure level changes and leak scores
 * above 70.
 */
package app.activity;

public interface MemoryListener {

    void onLowMemory(MemorySnapshot snapshot);

    void onLevelChanged(int oldLevel, int newLevel);

    void onLeakSuspected(long score);
}
