package app.lock;

import com.telrirel.bledemo.ui.RemoteControlCenterActivity;
import control.ControlCallback;

public final class RemoteControlCenterHolder implements ControlCallback {
    public final RemoteControlCenterActivity activity;

    public RemoteControlCenterHolder(RemoteControlCenterActivity activity) {
        this.activity = activity;
    }
}
