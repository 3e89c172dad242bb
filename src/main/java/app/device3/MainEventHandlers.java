package app.device3;

/**
 * What the device cards' listeners (CardLongClickListener, DeviceMenuClickListener, the card
 * click in ClickActionListener and the unlock button's UnlockClickListener) read from
 * DeviceAdapter.helper. MainActivity fills it when it creates the adapter.
 */
public final class MainEventHandlers {
    /** The MainActivity that shows the cards. */
    public Object prefs;
    /** The activity's device list (the same instance the adapter shows). */
    public Object secureStorage;
    /** The DeviceAdapter the selection and swaps are applied to. */
    public Object userId;
    /** A ResponseHandler whose target holds the position of the card picked for a swap. */
    public Object userPhone;
    /** A ResultMapper that maps a lock address to its battery level. */
    public Object authToken;
    /** The DeviceManager that saves the swapped order. */
    public Object userName;
    /** The MainViewUpdater of the activity. */
    public Object updater;

    public MainEventHandlers(Object activity, Object devices, Object adapter, Object selection,
                             Object batteryLookup, Object deviceStore, Object updater) {
        this.prefs = activity;
        this.secureStorage = devices;
        this.userId = adapter;
        this.userPhone = selection;
        this.authToken = batteryLookup;
        this.userName = deviceStore;
        this.updater = updater;
    }
}
