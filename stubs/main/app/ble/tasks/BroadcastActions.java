package app.ble.tasks;

/** Stand-in: log tag of WorkManager's charging tracker (see BatteryStateHolder). */
final class BroadcastActions {
    static final String TAG = "BatteryChargingTracker";
}
