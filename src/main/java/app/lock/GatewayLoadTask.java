/*
 * Loads the gateway list for a lock in two stages. Kind 0 builds a quick list from locally cached
 * controllers and drops entries with no deviceId or whose id is in the locally deleted set. It
 * then reads the lock's bound gateway id, stores both on the activity, posts a UI update, and
 * schedules kind 1 on the main looper half a second later. Any other kind calls loadGatewayList
 * for the full load.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.dispatch.PermissionTaskRunnable;
import app.permission.share.RemoteController;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class GatewayLoadTask implements Runnable {
    public final int kind;
    public final LockGatewayAssociationActivity activity;

    public GatewayLoadTask(LockGatewayAssociationActivity lockGatewayAssociationActivity, int i) {
        this.kind = i;
        this.activity = lockGatewayAssociationActivity;
    }

    @Override
    public final void run() {
        LockGatewayAssociationActivity lockGatewayAssociationActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = LockGatewayAssociationActivity.STATE_IDLE;
                lockGatewayAssociationActivity.getClass();
                try {
                    ArrayList arrayList = new ArrayList();
                    try {
                        // If getAllControllers returns something other than an ArrayList, or
                        // iteration fails, the catch below logs it and the list keeps whatever was
                        // added so far, possibly nothing.
                        Iterator it = ((ArrayList) lockGatewayAssociationActivity.gatewayManager.getAllControllers()).iterator();
                        while (it.hasNext()) {
                            RemoteController remoteController = (RemoteController) it.next();
                            if (remoteController != null && !TextUtils.isEmpty(remoteController.deviceId)) {
                                // Skip gateways the user has deleted locally
                                try {
                                    // Ids are upper-cased before lookup, so the stored set only
                                    // matches entries saved in upper case; if reading the set
                                    // throws, the gateway is kept rather than dropped.
                                    if (lockGatewayAssociationActivity.getSharedPreferences("device_deleted_list", 0).getStringSet("deleted_gateway_ids", new HashSet()).contains(remoteController.deviceId.toUpperCase())) {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    Log.w("LockGatewayAssoc", "检查已删除网关列表失败", e);
                                }
                                arrayList.add(remoteController);
                            }
                        }
                    } catch (Exception e2) {
                        Log.e("LockGatewayAssoc", "从本地缓存加载网关失败", e2);
                    }
                    String str = null;
                    try {
                        // A failed lookup leaves str null, and null is what gets stored as
                        // boundGatewayId.
                        str = lockGatewayAssociationActivity.deviceStore.getGatewayId(lockGatewayAssociationActivity.lockMac);
                    } catch (Exception e3) {
                        Log.w("LockGatewayAssoc", "从绑定管理器获取绑定ID失败", e3);
                    }
                    HashMap hashMap = new HashMap();
                    lockGatewayAssociationActivity.gatewayList = arrayList;
                    lockGatewayAssociationActivity.boundGatewayId = str;
                    // The fields are assigned before the UI runnable is posted, so it sees the new
                    // list and bound id; the empty HashMap is passed through as is.
                    lockGatewayAssociationActivity.runOnUiThread(new PermissionTaskRunnable(lockGatewayAssociationActivity, hashMap, arrayList, 7));
                } catch (Exception e4) {
                    // Reaching this catch does not stop the delayed full load below from being
                    // scheduled.
                    Log.e("LockGatewayAssoc", "快速加载本地网关列表失败", e4);
                }
                // After the local list is shown, start the full load shortly afterwards
                new Handler(Looper.getMainLooper()).postDelayed(new GatewayLoadTask(lockGatewayAssociationActivity, 1), 500L);
                return;
            default:
                int i2 = LockGatewayAssociationActivity.STATE_IDLE;
                lockGatewayAssociationActivity.loadGatewayList();
                return;
        }
    }
}
