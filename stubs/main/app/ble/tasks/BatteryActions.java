package app.ble.tasks;

/** Stand-in: log tag of WorkManager's battery-not-low tracker (see BatteryStateHolder). */
final class BatteryActions {
    static final String TAG = "BatteryNotLowTracker";
}
