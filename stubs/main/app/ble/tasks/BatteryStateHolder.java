package app.ble.tasks;

/**
 * Stand-in for WorkManager's broadcast-driven constraint trackers (androidx.work:work-runtime is served and is to replace this).
 * BleBroadcastReceiver kind 0 sets its state: trackerType 0 follows charging, 1 battery not low,
 * any other value storage not low.
 */
public class BatteryStateHolder {
    public final int trackerType;
    public Boolean state;

    public BatteryStateHolder(int trackerType) {
        this.trackerType = trackerType;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
