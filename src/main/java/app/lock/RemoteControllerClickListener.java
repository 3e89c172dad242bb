package app.lock;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.permission.share.RemoteController;
import com.telrirel.bledemo.ui.RemoteControlCenterActivity;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.RemoteControllerListActivity;
import app.bridge.ActivityResultHandler;

public final class RemoteControllerClickListener implements View.OnClickListener {
    public final int mode;
    public final RemoteController controller;
    public final GatewayAdapter adapter;

    public RemoteControllerClickListener(GatewayAdapter adapter, RemoteController remoteController, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.controller = remoteController;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RemoteController remoteController = this.controller;
        GatewayAdapter adapter = this.adapter;
        switch (this.mode) {
            case 0:
                ActivityResultHandler resultHandler = (ActivityResultHandler) adapter.ownerPermissionMap;
                if (resultHandler != null) {
                    switch (resultHandler.getTag()) {
                        case 6:
                            Context remoteControlCenterActivity = (RemoteControlCenterActivity) resultHandler.target;
                            Intent intent = new Intent(remoteControlCenterActivity, RemoteControllerDetailActivity.class);
                            intent.putExtra("controller_id", remoteController.controllerId);
                            remoteControlCenterActivity.startActivity(intent);
                            break;
                        default:
                            Context remoteControllerListActivity = (RemoteControllerListActivity) resultHandler.target;
                            Intent intent2 = new Intent(remoteControllerListActivity, RemoteControllerDetailActivity.class);
                            intent2.putExtra("controller_id", remoteController.controllerId);
                            remoteControllerListActivity.startActivity(intent2);
                            break;
                    }
                }
                return;
            default:
                Context context = (Context) adapter.ownerId;
                Intent intent3 = new Intent(context, RemoteControllerDetailActivity.class);
                intent3.putExtra("controller_id", remoteController.controllerId);
                context.startActivity(intent3);
                return;
        }
    }
}
