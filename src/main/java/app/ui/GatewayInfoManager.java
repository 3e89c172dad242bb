package app.ui;

import com.telrirel.bledemo.MainActivity;

/**
 * Refreshes the gateways' online states from the server for the main screen. The refresh itself
 * runs as ActionDispatcher 14 and reports through ApiResultCallback 9, which clears updating.
 */
public final class GatewayInfoManager {
    public MainActivity mainActivity;
    /** True while a refresh is running. */
    public volatile boolean updating = false;

    public GatewayInfoManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** Marks a refresh as running. */
    public void prepare() {
        updating = true;
    }
}
