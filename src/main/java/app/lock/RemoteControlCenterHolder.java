package app.lock;

import com.telrirel.bledemo.ui.RemoteControlCenterActivity;
import com.google.android.material.tabs.TabLayout;
import control.ControlCallback;

public final class RemoteControlCenterHolder implements ControlCallback {
    public final RemoteControlCenterActivity activity;

    public RemoteControlCenterHolder(RemoteControlCenterActivity activity) {
        this.activity = activity;
    }

    /** Filters the list by the selected tab. */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        this.activity.applyTabFilter(tab.getPosition());
    }
}
