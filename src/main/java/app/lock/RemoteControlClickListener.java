package app.lock;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.RemoteControlCenterActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

public final class RemoteControlClickListener implements View.OnClickListener {
    public final int mode;
    public final RemoteControlCenterActivity activity;

    public RemoteControlClickListener(RemoteControlCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                RemoteControlCenterActivity activity = this.activity;
                try {
                    activity.startActivity(new Intent(activity, ScanRemoteDeviceActivity.class));
                    return;
                } catch (Exception e) {
                    Log.e("RemoteControlCenter", "打开扫描页面失败", e);
                    Toast.makeText(activity, "无法打开扫描页面", 0).show();
                    return;
                }
            default:
                RemoteControlCenterActivity activity2 = this.activity;
                activity2.finish();
                return;
        }
    }
}
