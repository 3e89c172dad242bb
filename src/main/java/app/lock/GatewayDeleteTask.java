/*
 * Updates the gateway-association screen after a gateway deletion, either removing the gateway
 * locally or toasting a failure. The screen is reached through the owner's unlockingDevices field
 * cast to LockGatewayAssociationActivity, and both modes return early once isScreenActive() is
 * false. Mode 0 looks the gateway up by device id. If no record exists, it only prunes
 * gatewayList. Otherwise it deletes the record, adds the upper-cased id to a "deleted_gateway_ids"
 * preference set, clears the lock binding if this was the bound gateway, and rebuilds gatewayList
 * and ownerPermissions without any deleted id. Successful paths refresh the adapter and show a
 * toast.
 */
package app.lock;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import app.permission.share.RemoteController;
import app.unlock.HybridUnlockManager;

import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 网关删除相关的界面处理任务
 */
public final class GatewayDeleteTask implements Runnable {
    /** 0=删除操作，其他=错误提示 */
    public final int mode;
    /**
     * Only its unlockingDevices field is used, as the activity.
     */
    public final HybridUnlockManager owner;
    public final String gatewayId;

    public GatewayDeleteTask(HybridUnlockManager owner, String gatewayId, int mode) {
        this.owner = owner;
        this.gatewayId = gatewayId;
        this.mode = mode;
    }

    @Override
    public void run() {
        HybridUnlockManager m = this.owner;
        String gwId = this.gatewayId;

        switch (mode) {
            case 0: {
                // 删除网关
                LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) m.unlockingDevices;
                // The outer catch logs failures from the liveness check itself; the inner catch
                // handles the deletion steps.
                try {
                    // 1. 检查Activity是否存活
                    if (!activity.isScreenActive()) {
                        android.util.Log.w("LockGatewayAssoc", "Activity已销毁，跳过本地删除");
                        return;
                    }

                    try {
                        // 2. 检查网关管理器是否存在
                        if (activity.gatewayManager == null) {
                            // Returns silently, with no toast, when no gateway manager exists.
                            return;
                        }

                        // 3. 先检查网关是否存在
                        RemoteController targetGateway = activity.gatewayManager.findControllerByDeviceId(gwId);

                        if (targetGateway == null) {
                            // 4. 网关不存在，直接从UI删除并更新列表，不尝试从本地数据库删除
                            if (activity.gatewayList != null) {
                                // Removes entries whose deviceId equals gwId exactly; the adapter
                                // is refreshed only when both the list and the adapter exist.
                                activity.gatewayList.removeIf(new GatewayIdMatchPredicate(gwId, 1));

                                // 刷新Adapter
                                if (activity.gatewayAdapter != null) {
                                    activity.gatewayAdapter.setOwnerId(activity.boundGatewayId);
                                    // 更新权限列表
                                    activity.updatePermissionsOnUi(null);
                                }
                            }

                            Toast.makeText(activity, "\u7f51\u5173\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 5. 尝试从本地数据库删除，检查返回值
                        boolean deleteSuccess = activity.gatewayManager.deleteController(targetGateway.controllerId);

                        if (!deleteSuccess) {
                            android.util.Log.w("LockGatewayAssoc", "从本地数据库删除网关失败: " + gwId);
                            Toast.makeText(activity, "\u7f51\u5173\u4e0d\u5b58\u5728\uff0c\u4f46\u672c\u5730\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 6. 记录已删除的网关ID到SharedPreferences，防止重新添加
                        try {
                            // The set from getStringSet must not be modified, so a copy gets the
                            // id and is written back with apply(). A failure is only logged and
                            // the deletion continues.
                            SharedPreferences deletedPrefs = activity.getSharedPreferences("device_deleted_list", 0);
                            Set<String> deletedIds = deletedPrefs.getStringSet("deleted_gateway_ids", new HashSet<>());
                            Set<String> newSet = new HashSet<>(deletedIds);
                            newSet.add(gwId.toUpperCase());
                            deletedPrefs.edit().putStringSet("deleted_gateway_ids", newSet).apply();
                            gwId.toUpperCase();
                        } catch (Exception e) {
                            android.util.Log.e("LockGatewayAssoc", "记录已删除网关失败", e);
                        }

                        // 7. 从列表中删除并更新界面
                        if (activity.gatewayList != null) {
                            // Prunes the current list; this is the state left if the reload below
                            // fails before replacing the list.
                            activity.gatewayList.removeIf(new GatewayIdMatchPredicate(gwId, 0));
                        }

                        // 8. 如果删除的是已绑定的网关，需要解除绑定关系
                        if (gwId.equals(activity.boundGatewayId)) {
                            activity.boundGatewayId = null;
                            if (activity.deviceStore != null) {
                                activity.deviceStore.clearBinding(activity.lockMac);
                            }
                        }

                        // 9. 重新加载网关列表，过滤已删除的网关
                        try {
                            // The rebuild skips null or empty ids, gwId itself and any id whose
                            // upper-cased form is in the deleted set. For example, with "ABC"
                            // stored, a controller "abc" is dropped. Each kept gateway gets
                            // permission false under its upper-cased id.
                            ArrayList<RemoteController> allGateways = activity.gatewayManager.getAllControllers();
                            activity.gatewayList = new ArrayList<RemoteController>();
                            HashMap<String, Boolean> newPermissions = new HashMap<>();

                            // Defaults to an empty set, so a failed read filters only gwId.
                            Set<String> deletedIds = new HashSet<>();
                            try {
                                SharedPreferences deletedPrefs = activity.getSharedPreferences("device_deleted_list", 0);
                                deletedIds = deletedPrefs.getStringSet("deleted_gateway_ids", new HashSet<>());
                            } catch (Exception e) {
                                android.util.Log.w("LockGatewayAssoc", "读取已删除网关列表失败", e);
                            }

                            for (RemoteController controller : allGateways) {
                                if (controller == null || TextUtils.isEmpty(controller.deviceId)) {
                                    continue;
                                }
                                String deviceIdUpper = controller.deviceId.toUpperCase();
                                if (gwId.equals(controller.deviceId) || deletedIds.contains(deviceIdUpper)) {
                                    continue;
                                }
                                activity.gatewayList.add(controller);
                                newPermissions.put(deviceIdUpper, false);
                            }

                            // 更新网关权限映射
                            activity.ownerPermissions.clear();
                            activity.ownerPermissions.putAll(newPermissions);
                        } catch (Exception e) {
                            android.util.Log.e("LockGatewayAssoc", "重新加载网关列表异常", e);
                        }

                        // 更新界面
                        if (activity.gatewayAdapter != null) {
                            // Passes the bound id, which is now null if the deleted gateway was
                            // bound.
                            activity.gatewayAdapter.setOwnerId(activity.boundGatewayId);
                            activity.updatePermissionsOnUi(null);
                        }
                        Toast.makeText(activity, "\u7f51\u5173\u4e0d\u5b58\u5728\uff0c\u5df2\u4ece\u672c\u5730\u5220\u9664", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        android.util.Log.e("LockGatewayAssoc", "从本地数据库删除网关异常: " + gwId, e);
                        Toast.makeText(activity, "\u7f51\u5173\u4e0d\u5b58\u5728\uff0c\u4f46\u5220\u9664\u672c\u5730\u8bb0\u5f55\u65f6\u51fa\u9519", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    android.util.Log.e("LockGatewayAssoc", "\u5904\u7406\u7f51\u5173\u4e0d\u5b58\u5728\u9519\u8bef\u5f02\u5e38", e);
                }
                break;
            }
            default: {
                // 显示错误提示
                LockGatewayAssociationActivity activity2 = (LockGatewayAssociationActivity) m.unlockingDevices;
                try {
                    // 检查Activity是否存活
                    if (!activity2.isScreenActive()) {
                        android.util.Log.w("LockGatewayAssoc", "Activity已销毁，跳过错误提示");
                        return;
                    }

                    // The failure toast includes the gateway id.
                    Toast.makeText(activity2, "\u5220\u9664\u7f51\u5173\u5931\u8d25: " + gwId, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    android.util.Log.e("LockGatewayAssoc", "显示错误提示异常", e);
                }
                break;
            }
        }
    }
}
