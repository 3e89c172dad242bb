package app.activity;

import app.api.LockApiCallback;
import app.api.RequestCallback;

import app.flags.InfrastructureManager;
import app.lock.sync.DeviceSyncManager;
import app.lock.sync.GatewayPermission;
import app.lock.callback.OperationListener;
import app.lock.callback.DeviceManager;
import app.dispatch.ActionDispatcher;
import app.util.LogUtil;
import app.permission.PermissionState;
import app.view.ActionModeWrapper;
import app.view.CompatActionMode;
import app.menu.CompatMenu;
import app.menu.MenuItemWrapper;
import app.menu.MenuWrapper;
import app.menuitem.CompatMenuItem;
import app.collection.GraphMap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Behaviour depends on mode, and each mode reuses the same untyped fields for different things, so
 * the casts in each method only hold for the mode whose constructor filled them.
 */
public final class PermissionCallback implements LockApiCallback, RequestCallback {

    public static PermissionCallback instance;
    public final int mode;
    public Object target;
    public final Object key;
    public final Object callback;
    public Object listener;

    public PermissionCallback(InfrastructureManager infrastructureManager,
                              String phone, String lockId, BluetoothDevice device,
                              HashMap hashMap, Object callback) {
        // Mode 1 holds the manager in target, the phone in key and the lock id in callback.
        mode = 1;
        target = infrastructureManager;
        this.key = phone;
        this.callback = lockId;
        listener = callback;
    }

    public PermissionCallback(Activity activity) {
        this.mode = 0;
        // Mode 0 keeps only the application context, so the singleton never holds on to the
        // activity it was created from.
        this.callback = new Handler(Looper.getMainLooper());
        this.key = activity.getApplicationContext();
    }

    /**
     * Mode 3 adapts action-mode callbacks: listener caches mode wrappers and target caches menu
     * wrappers.
     */
    public PermissionCallback(Context context, ActionMode.Callback callback) {
        this.mode = 3;
        this.key = context;
        this.callback = callback;
        this.listener = new ArrayList();
        this.target = new GraphMap();
    }

    public PermissionCallback(Object target, String key, Object callback, Object listener, int mode) {
        this.mode = mode;
        this.target = target;
        this.key = key;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Only the first caller's activity is used; later calls return the existing instance whatever
     * activity they pass.
     */
    public static synchronized PermissionCallback getInstance(Activity activity) {
        if (instance == null) {
            instance = new PermissionCallback(activity);
        }
        return instance;
    }

    @Override
    public void onCommand(String str2) {
        switch (mode) {
            case 1:
                String lockId = (String) callback;
                Log.e("LockStatusSyncManager", "从服务器获取门锁详情失败: lockMac=" + lockId + ", error=" + str2);
                return;
            case 2:
                LogUtil.log("获取门锁权限信息失败: ", str2, "LockPermissionCenter");
                return;
            // Reached for every mode other than 1 and 2, and it expects key to be a String and
            // listener an OperationListener or null.
            default:
                String obj = (String) key;
                Log.w("DeviceManager", "服务器删除权限失败: " + obj + ", error: " + str2);
                OperationListener operationListener = (OperationListener) this.listener;
                if (operationListener != null) {
                    operationListener.onCommand("删除权限失败: " + str2);
                    return;
                }
                return;
        }
    }

    /**
     * Wrappers are matched by identity with the wrapped mode, so the same mode always yields the
     * same wrapper; the list only grows.
     */
    public ActionModeWrapper getActionModeWrapper(CompatActionMode actionMode) {
        ArrayList wrappers = (ArrayList) this.listener;
        int size = wrappers.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) wrappers.get(i);
            if (wrapper != null && wrapper.wrappedMode == actionMode) {
                return wrapper;
            }
        }
        ActionModeWrapper wrapper = new ActionModeWrapper((Context) key, actionMode);
        wrappers.add(wrapper);
        return wrapper;
    }

    @Override
    public void onSuccess2(Object obj) {
        switch (mode) {
            case 1:
                {
                    InfrastructureManager manager = (InfrastructureManager) target;
                    String lockId = (String) callback;
                    try {
                        // A null permission means the current user has no entry, and the local
                        // state is then left untouched.
                        GatewayPermission permission = manager.findUserPermission(obj, (String) key, lockId);
                        if (permission == null) {
                            Log.w("LockStatusSyncManager",
                                    "未找到当前用户的权限信息，不进行同步: lockMac=" + lockId);
                        } else {
                            InfrastructureManager.applyPermission(manager, lockId, permission);
                        }
                    } catch (Exception e) {
                        LogUtil.logError(e, "处理服务器返回的门锁详情失败: lockMac=", lockId,
                                "LockStatusSyncManager");
                    }
                    return;
                }
            case 2:
                try {
                    if (obj instanceof JSONObject) {
                        JSONArray permissions = ((JSONObject) obj).optJSONArray("permissions");
                        if (permissions != null) {
                            for (int i = 0; i < permissions.length(); i++) {
                                JSONObject permission = permissions.getJSONObject(i);
                                String userId = permission.optString("user_id");
                                // An entry with no status counts as active.
                                String status = permission.optString("status", "ACTIVE");
                                // The first active entry for this user wins; later entries are not
                                // examined.
                                if (userId.equals((String) key) && status.equals("ACTIVE")) {
                                    // A missing expires_at is stored as 0.
                                    long expiresAt = permission.optLong("expires_at", 0L);
                                    ((PermissionState) callback).expiresAt = expiresAt;
                                    ((LockPermissionCenterActivity) target).runOnUiThread(new ActionDispatcher(19, this));
                                    return;
                                }
                            }
                        }
                    }
                    // Reached both when the response is not a JSONObject and when no active entry
                    // matches.
                    Log.w("LockPermissionCenter", "未找到当前用户的权限信息: lockMac=" + (String) listener);
                } catch (Exception e) {
                    Log.e("LockPermissionCenter", "解析权限信息失败", e);
                }
                return;
            default:
                try {
                    // Removes the device locally after the server has accepted the delete; the
                    // manager is initialised first with the device manager's context.
                    DeviceSyncManager syncManager = DeviceSyncManager.getInstance();
                    syncManager.init((Context) ((DeviceManager) target).appContext);
                    syncManager.removeLock((String) callback);
                } catch (Exception e) {
                    // local cleanup failures are ignored
                }
                return;
        }
    }

    public boolean onActionItemClicked(CompatActionMode actionMode, MenuItem item) {
        ActionModeWrapper wrapper = getActionModeWrapper(actionMode);
        MenuItemWrapper itemWrapper = new MenuItemWrapper((Context) key, (CompatMenuItem) item);
        return ((ActionMode.Callback) callback).onActionItemClicked(wrapper, itemWrapper);
    }

    public boolean onCreateActionMode(CompatActionMode actionMode, CompatMenu menu) {
        ActionModeWrapper wrapper = getActionModeWrapper(actionMode);
        GraphMap menus = (GraphMap) target;
        // Menu wrappers are cached per menu, so repeated create calls reuse the same wrapper.
        Menu wrappedMenu = (Menu) menus.getOrDefault(menu, null);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper((Context) key, menu);
            menus.put(menu, wrappedMenu);
        }
        return ((ActionMode.Callback) callback).onCreateActionMode(wrapper, wrappedMenu);
    }
}
