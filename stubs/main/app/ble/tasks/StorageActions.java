package app.ble.tasks;

/** Stand-in: log tag of WorkManager's storage-not-low tracker (see BatteryStateHolder). */
final class StorageActions {
    static final String TAG = "StorageNotLowTracker";
}
