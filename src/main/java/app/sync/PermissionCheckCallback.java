package app.sync;

import app.api.LockApiCallback;
import app.api.RequestCallback;

import app.lock.PermissionFailRunnable;

import app.lock.callback.DeviceManager;
import app.lock.callback.ConfigActionRunnable;

import app.lock.sync.DeviceSyncManager;

import app.activity.ActivityHolder;

import app.dispatch.AuthCallback;
import app.dispatch.StatusUpdateTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;

import androidx.work.impl.WorkDatabase_Impl;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionCheckCallback implements LockApiCallback,
RequestCallback {

    public final int kind;
    public Object handler;
    public Object pendingChecks;

    public PermissionCheckCallback(int i) {
        this.kind = i;
        if (i != 6) {
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    public PermissionCheckCallback(final Animation animation) {
        this.kind = 5;
        this.handler = animation;
        this.pendingChecks = null;
    }

    public PermissionCheckCallback(final android.animation.Animator animator) {
        this.kind = 5;
        this.handler = null;
        this.pendingChecks = animator;
    }

    public PermissionCheckCallback(int kind, final Object target, final String data) {
        this.kind = kind;
        this.pendingChecks = target;
        this.handler = data;
    }

    public PermissionCheckCallback(WorkDatabase_Impl strings) {
        this.kind = 0;
        this.handler = strings;
        this.pendingChecks = new LockSlot(strings, 3);
    }

    @Override
    public final void onCommand(String error) {
        switch (kind) {
            case 2:
                Log.w("DeviceSyncService", "延迟检查：获取服务器门锁列表失败，不删除门锁: "
                        + (String) handler + ", error: " + error);
                return;
            case 3:
                Log.w("LockPermissionShare", "查询权限失败: " + error);
                ((LockPermissionShareActivity) pendingChecks).runOnUiThread(
                        new PermissionFailRunnable(this, 1));
                return;
            default:
                boolean isOwner;
                Log.e("DeviceConfigActivity", "检查拥有者权限失败: " + error);
                DeviceConfigActivity activity = (DeviceConfigActivity) pendingChecks;
                isOwner = activity.device == null ||
                        !activity.device.isShared();
                activity.isOwner = isOwner;
                activity.ownerCheckPending = false;
                activity.runOnUiThread(new ConfigActionRunnable(this, 2));
        }
    }

    @Override
    public final void onSuccess(final Object type) {
        switch (kind) {
            case 2: {
                ActivityHolder holder = (ActivityHolder) pendingChecks;
                String address = (String) handler;

                try {
                    if (type == null) {
                        Log.w("DeviceSyncService", "延迟检查：服务器返回的门锁列表为空，删除门锁: " + address);
                        // 列表为空，删除门锁
                        DeviceSyncManager manager = (DeviceSyncManager) holder.manager;
                        DeviceManager.getInstance((Context) manager.context)
                                .removeDevice(address,
                                        new SyncCallback(2, manager, address), true, "user");
                    } else {
                        // 检查门锁列表中是否包含该 MAC
                        JSONArray locksArray = (JSONArray) type;
                        java.util.Set<String> serverMacs = new HashSet<>();
                        for (int i = 0; i < locksArray.length(); i++) {
                            try {
                                JSONObject lockObj = locksArray.getJSONObject(i);
                                String lockMac = lockObj.optString("lock_mac", "");
                                if (!TextUtils.isEmpty(lockMac)) {
                                    serverMacs.add(lockMac.toUpperCase());
                                }
                            } catch (JSONException e) {
                                Log.w("DeviceSyncService", "延迟检查：解析服务器门锁信息失败", e);
                            }
                        }

                        if (!serverMacs.contains(address)) {
                            // 本地有但服务器没有，删除门锁
                            DeviceSyncManager manager = (DeviceSyncManager) holder.manager;
                            DeviceManager.getInstance((Context) manager.context)
                                    .removeDevice(address, new SyncCallback(2,
                                                    manager, address),
                                            true, "user");
                        }
                    }
                } catch (Exception e) {
                    Log.e("DeviceSyncService", "延迟检查过程出错", e);
                }
                return;
            }
            case 3: {
                LockPermissionShareActivity activity = (LockPermissionShareActivity)
                        pendingChecks;
                try {

                    final boolean[] hasOwnerPermission = {false};

                    if (type != null && type instanceof JSONObject) {
                        JSONObject response = (JSONObject) type;
                        JSONArray permissions = response.optJSONArray("permissions");

                        if (permissions != null) {
                            for (int i = 0; i < permissions.length(); i++) {

                                JSONObject perm = permissions.getJSONObject(i);
                                String permUserId = perm.optString("user_id");
                                String permRole = perm.optString("role", "guest");
                                String permStatus = perm.optString("status", "ACTIVE");

                                if (permUserId.equals((String) handler) &&
                                        permRole.equals("owner")
                                        && permStatus.equals("ACTIVE")) {
                                    hasOwnerPermission[0] = true;
                                    break;
                                }
                            }
                        }
                    }

                    activity.runOnUiThread(
                            new StatusUpdateTask(this, hasOwnerPermission[0], 1));
                } catch (Exception e) {
                    Log.e("LockPermissionShare",
                            "解析权限信息失败", e);
                    activity.runOnUiThread(
                            new PermissionFailRunnable(this, 0));
                }
                return;
            }
            default: {

                DeviceConfigActivity activity = (DeviceConfigActivity)
                        pendingChecks;
                try {
                    long currentTime = System.currentTimeMillis() / 1000;
                    boolean hasOwnerPermission = false;

                    if (type instanceof JSONObject) {
                        JSONObject response = (JSONObject) type;
                        JSONArray permissions = response.optJSONArray("permissions");
                        if (permissions != null) {

                            for (int i = 0; i < permissions.length(); i++) {

                                JSONObject perm = permissions.getJSONObject(i);
                                String permUserId = perm.optString("user_id");
                                String permRole = perm.optString("role", "guest");
                                String permStatus = perm.optString("status", "ACTIVE");

                                if (((String) handler).equals(permUserId)) {
                                    if (permRole.equals("owner") &&
                                            permStatus.equals("ACTIVE")) {
                                        long startsAt = perm.optLong("starts_at", 0);
                                        long expiresAt = perm.optLong("expires_at", 0);
                                        if ((startsAt == 0 || startsAt <= currentTime)
                                                && (expiresAt == 0 || expiresAt
                                                > currentTime)) {
                                            hasOwnerPermission = true;
                                            break;
                                        } else {
                                            Log.w("DeviceConfigActivity",
                                                    "Owner权限已过期或未生效: startsAt=" +
                                                            startsAt +
                                                            ", expiresAt=" + expiresAt +
                                                            ", " +
                                                            "currentTime=" + currentTime);
                                        }
                                    } else if (
                                            permRole.equals("guest")
                                            && permStatus.equals("ACTIVE")) {

                                        long startsAt = perm.optLong("starts_at", 0);
                                        long expiresAt = perm.optLong("expires_at", 0);
                                        if ((startsAt != 0 && startsAt > currentTime)
                                                || (expiresAt != 0 && expiresAt <= currentTime)) {

                                            Log.w("DeviceConfigActivity",
                                                    "被分享用户权限已过期或未生效: role=" + permRole +
                                                            ", status=" + permStatus + ", " +
                                                            "startsAt=" + startsAt +
                                                            ", expiresAt=" + expiresAt +
                                                            ", " +
                                                            "currentTime=" + currentTime);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    activity.isOwner = hasOwnerPermission;
                    activity.ownerCheckPending = false;
                    BluetoothDevice device = activity.device;
                    (device != null ? Boolean.valueOf(device.isShared()) : "null").toString();
                    if (activity.device != null) {
                        activity.device.getOwnerId();
                    }
                    activity.runOnUiThread(
                            new ConfigActionRunnable(this, 0));
                } catch (Exception e) {
                    Log.e("DeviceConfigActivity",
                            "检查拥有者权限失败", e);

                    activity.isOwner = (activity.device == null ||
                            !activity.device.isShared());
                    activity.ownerCheckPending = false;
                    activity.runOnUiThread(
                            new ConfigActionRunnable(this, 1));
                }
            }
        }
    }

    public PermissionCheckCallback(final ScanActivity textView) {
        this.kind = 1;
        textView.getApplicationContext();
        this.handler = new ConcurrentHashMap<>();
        this.pendingChecks = new ConcurrentHashMap<>();
    }

    public final void putResult(Object role, String macAddress) {
        ((ConcurrentHashMap<String, Object>) handler)
                .put(macAddress, role);
        Objects.toString(role);
    }

    public final void recordCheckTime(String macAddress) {
        ((ConcurrentHashMap<String, Long>) pendingChecks)
                .put(macAddress, System.currentTimeMillis());
    }

    public final void cancelPendingCheck() {
        final AuthCallback checkRunnable =
                (AuthCallback) pendingChecks;
        if (checkRunnable != null) {
            ((Handler) handler)
                    .removeCallbacks(checkRunnable);
            pendingChecks = null;
        }
    }
}
