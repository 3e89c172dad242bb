/*
 * Keeps a five-minute cache of each lock's share status per user in SharedPreferences, and also
 * acts as a callback whose behavior depends on kind. For the cache, saveStatus writes a status key
 * and a timestamp key, records both in an index string set, and prunes once the index holds more
 * than 1000 keys. loadStatus drops entries older than 300000 ms or holding an unknown status. The
 * remaining methods handle MQTT subscription results, crash reports, gateway sync and binding
 * results, Gson EnumSet construction and ContentInfo access. getInstance shares one kind-0
 * instance.
 */
package app.activity;

import app.api.TextCallback;

import app.lock.DialogActionListener;
import app.lock.DispatchRunnable;
import app.lock.UiTaskRunnable;

import app.api.ResultCallback;
import app.api.LockApiCallback;
import app.crash.ReportCallback;
import app.crash.CrashInfo;
import app.ble.tasks.TaskRunnable;
import app.dispatch.ActionDispatcher;
import app.util.LogUtil;
import app.diagnostics.DiagnosticManager;
import app.flags.InfrastructureManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.util2.ObjectPool;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;

import android.content.ClipData;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;

import com.telrirel.bledemo.ui.TransferPermissionActivity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves many unrelated callbacks, and kind decides both which branch runs and what
 * target holds: SharedPreferences for kind 0, ContentInfo for 4, and activities, managers, a topic
 * string or a Type for the others. Methods cast target without checking, so calling a method on an instance built for a different kind throws
 * ClassCastException.
 */
public class ButtonClickListener implements IMqttActionListener, ReportCallback, ResultCallback, TextCallback, DialogActionListener, ObjectConstructor, LockApiCallback {
    /**
     * Selects the branch in onCommand, onSuccess2 and toString. It is fixed at construction and
     * has to match the runtime type of target.
     */
    public final int kind;
    /**
     * Holds the kind-0 cache instance that getInstance creates lazily and reuses.
     */
    public static ButtonClickListener instance;
    public static ButtonClickListener fallbackInstance;
    public Object target;

    /**
     * Generic constructor: the caller must pass an obj whose type matches what the methods for
     * kind i cast it to.
     */
    public ButtonClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Kind 0 backs the share-status cache with the private preferences file
     * "lock_share_status_cache", obtained through the application context.
     */
    public ButtonClickListener(Context activity) {
        this.kind = 0;
        android.content.SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("lock_share_status_cache", 0);
        this.target = sharedPreferences;
    }

    public ButtonClickListener(ContentInfo contentInfo) {
        this.kind = 4;
        // Throws NullPointerException at once if contentInfo is null, instead of failing later in
        // a getter.
        contentInfo.getClass();
        this.target = contentInfo;
    }

    /**
     * 生成分享状态缓存键
     *
     * @param lockMac     门锁MAC地址
     * @param masterPhone 用户ID
     * @return 缓存键
     */
    public static String statusKey(String lockMac, String masterPhone) {
        // The MAC is upper-cased, so lookups with "aa:bb" and "AA:BB" hit the same key, and
        // clearLock can match on the upper-case form.
        return LogUtil.builder("share_status_", masterPhone, "_").append(lockMac.toUpperCase()).toString();
    }

    /**
     * 生成分享状态更新时间缓存键
     *
     * @param lockMac     门锁MAC地址
     * @param masterPhone 用户ID
     * @return 缓存键
     */
    public static String timestampKey(String lockMac, String masterPhone) {
        // The only difference from statusKey is the extra "ts_" in the prefix, which lets
        // cleanExpired and trimOldest turn a timestamp key into its status key with a single
        // replace.
        return LogUtil.builder("share_status_ts_", masterPhone, "_").append(lockMac.toUpperCase()).toString();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance; later context
     * arguments are ignored.
     */
    public static synchronized ButtonClickListener getInstance(Context context) {
        if (instance == null) {
            instance = new ButtonClickListener(context);
        }
        return instance;
    }

    /**
     * 获取缓存键集合
     *
     * @return 缓存键集合
     */
    public Set getCacheKeys() {
        // The index set lists every key this cache wrote, because the scanning methods below walk
        // this set rather than all preference entries.
        try {
            // Any read failure is logged and treated as an empty index, so callers never see an
            // exception.
            return ((android.content.SharedPreferences) this.target).getStringSet("cache_keys_set", new HashSet());
        } catch (Exception e) {
            android.util.Log.w("ShareStatusCacheManager", "获取缓存键集合失败", e);
            return new HashSet();
        }
    }

    /**
     * 添加缓存键到集合
     *
     * @param key 缓存键
     */
    public void addCacheKey(String key) {
        try {
            // Copies the set before adding, because Android does not allow changing the set
            // returned by getStringSet; the index is then written back asynchronously with
            // apply().
            Set keys = new HashSet(getCacheKeys());
            keys.add(key);
            ((android.content.SharedPreferences) this.target).edit().putStringSet("cache_keys_set", keys).apply();
        } catch (Exception e) {
            android.util.Log.w("ShareStatusCacheManager", "添加缓存键失败: " + key, e);
        }
    }

    /**
     * 从缓存键集合中移除键
     *
     * @param key 缓存键
     */
    public void removeCacheKey(String key) {
        try {
            // Works on a copy, so calling it while another method iterates the set from
            // getCacheKeys does not disturb that iteration.
            Set keys = new HashSet(getCacheKeys());
            keys.remove(key);
            ((android.content.SharedPreferences) this.target).edit().putStringSet("cache_keys_set", keys).apply();
        } catch (Exception e) {
            android.util.Log.w("ShareStatusCacheManager", "移除缓存键失败: " + key, e);
        }
    }

    /**
     * 保存分享状态到缓存
     *
     * @param lockMac     门锁MAC地址
     * @param masterPhone 用户ID
     * @param status      分享状态（"未分享"、"已分享"或"他人分享"）
     */
    public void saveStatus(String lockMac, String masterPhone, String status) {
        // Empty or null arguments are only logged, and nothing is written.
        if (!TextUtils.isEmpty(lockMac) && !TextUtils.isEmpty(masterPhone) && !TextUtils.isEmpty(status)) {
            try {
                // Only these three status strings are stored; anything else is logged and dropped.
                boolean valid = "未分享".equals(status) || "已分享".equals(status) || "他人分享".equals(status);
                if (valid) {
                    String statusKey = statusKey(lockMac, masterPhone);
                    String tsKey = timestampKey(lockMac, masterPhone);
                    long now = System.currentTimeMillis();
                    android.content.SharedPreferences.Editor editor = ((android.content.SharedPreferences) this.target).edit();
                    editor.putString(statusKey, status);
                    editor.putLong(tsKey, now);
                    // Both keys are added to the index before the entry itself is committed.
                    addCacheKey(statusKey);
                    addCacheKey(tsKey);
                    boolean success = editor.commit();
                    if (success) {
                        try {
                            Set keys = getCacheKeys();
                            // Each saved entry adds two keys, so 1000 keys is about 500 lock/user
                            // pairs. Expired entries are removed first, and only if more than 1000
                            // keys remain is the index trimmed. For example, 1040 keys leads to
                            // trimOldest(140), which removes 70 pairs and leaves 900.
                            if (keys.size() > 1000) {
                                keys.size();
                                cleanExpired();
                                keys = getCacheKeys();
                                if (keys.size() > 1000) {
                                    trimOldest(keys.size() - 900);
                                }
                            }
                        } catch (Exception e) {
                            android.util.Log.e("ShareStatusCacheManager", "检查和清理缓存异常", e);
                        }
                    } else {
                        android.util.Log.e("ShareStatusCacheManager", "保存分享状态缓存失败: " + statusKey);
                    }
                } else {
                    android.util.Log.w("ShareStatusCacheManager", "保存分享状态失败：无效的状态值 " + status);
                }
            } catch (Exception e) {
                android.util.Log.e("ShareStatusCacheManager", LogUtil.concat("保存分享状态缓存异常: lockMac=", lockMac, ", userId=", masterPhone), e);
            }
        } else {
            android.util.Log.w("ShareStatusCacheManager", "保存分享状态失败：参数不能为空");
        }
    }

    /**
     * 从缓存获取分享状态
     *
     * @param lockMac     门锁MAC地址
     * @param masterPhone 用户ID
     * @return 分享状态，如果缓存不存在、已过期或无效返回null
     */
    public String loadStatus(String lockMac, String masterPhone) {
        // Casts target before the argument check, so a non-kind-0 instance throws
        // ClassCastException outside the try block.
        android.content.SharedPreferences sp = (android.content.SharedPreferences) this.target;
        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(masterPhone)) {
            android.util.Log.w("ShareStatusCacheManager", "加载分享状态失败：参数不能为空");
            return null;
        }
        try {
            String key = statusKey(lockMac, masterPhone);
            String tsKey = timestampKey(lockMac, masterPhone);
            String status = sp.getString(key, null);
            // A missing timestamp reads as 0, and that returns null without clearing anything.
            long savedTime = sp.getLong(tsKey, 0L);
            if (status != null && savedTime > 0L) {
                long currentTime = System.currentTimeMillis();
                // 300000 ms is five minutes. A value saved at t and read at t + 301000 is cleared
                // and reported as absent.
                boolean isExpired = (currentTime - savedTime) > 300000L;
                if (isExpired) {
                    clearStatus(lockMac, masterPhone);
                    return null;
                }
                boolean isValid = "未分享".equals(status) || "已分享".equals(status) || "他人分享".equals(status);
                if (isValid) {
                    return status;
                }
                android.util.Log.w("ShareStatusCacheManager", "缓存状态无效，自动清理: " + key + " = " + status);
                clearStatus(lockMac, masterPhone);
                return null;
            }
            return null;
        } catch (Exception e) {
            android.util.Log.e("ShareStatusCacheManager", LogUtil.concat("加载分享状态缓存异常: lockMac=", lockMac, ", userId=", masterPhone), e);
            return null;
        }
    }

    /**
     * 清理指定门锁的分享状态缓存
     *
     * @param lockMac     门锁MAC地址
     * @param masterPhone 用户ID
     */
    public void clearStatus(String lockMac, String masterPhone) {
        // Removes only the single lock/user pair, both from the preferences and from the index.
        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(masterPhone)) {
            android.util.Log.w("ShareStatusCacheManager", "清理分享状态失败：参数不能为空");
            return;
        }
        try {
            String key = statusKey(lockMac, masterPhone);
            String tsKey = timestampKey(lockMac, masterPhone);
            android.content.SharedPreferences.Editor editor = ((android.content.SharedPreferences) this.target).edit();
            editor.remove(key);
            editor.remove(tsKey);
            removeCacheKey(key);
            removeCacheKey(tsKey);
            // commit() writes synchronously and returns false if the write failed; a failure is
            // only logged.
            boolean success = editor.commit();
            if (!success) {
                android.util.Log.e("ShareStatusCacheManager", "清理分享状态缓存失败: " + key);
            }
        } catch (Exception e) {
            android.util.Log.e("ShareStatusCacheManager", LogUtil.concat("清理分享状态缓存异常: lockMac=", lockMac, ", userId=", masterPhone), e);
        }
    }

    /**
     * 清理指定门锁的所有分享状态缓存
     *
     * @param lockMac 门锁MAC地址
     */
    public void clearLock(String lockMac) {
        if (TextUtils.isEmpty(lockMac)) {
            android.util.Log.w("ShareStatusCacheManager", "清理门锁分享状态失败：lockMac不能为空");
            return;
        }
        try {
            // Matches any index key containing "_" plus the upper-cased MAC, so status and
            // timestamp keys for every user of that lock are removed in a single commit.
            String filterMacPart = lockMac.toUpperCase();
            Set keys = getCacheKeys();
            android.content.SharedPreferences.Editor editor = ((android.content.SharedPreferences) this.target).edit();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (key.contains("_" + filterMacPart)) {
                    editor.remove(key);
                    removeCacheKey(key);
                }
            }
            editor.commit();
        } catch (Exception e) {
            LogUtil.logError(e, "清理门锁分享状态缓存异常: lockMac=", lockMac, "ShareStatusCacheManager");
        }
    }

    /**
     * 清理过期的缓存（超过5分钟）
     */
    public void cleanExpired() {
        // Only timestamp keys are examined. A status key whose timestamp key is expired is removed
        // through the derived name, while a status key with no timestamp key is left alone.
        android.content.SharedPreferences sp = (android.content.SharedPreferences) this.target;
        try {
            Set keys = getCacheKeys();
            android.content.SharedPreferences.Editor editor = sp.edit();
            long currentTime = System.currentTimeMillis();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String k = (String) iterator.next();
                if (k.startsWith("share_status_ts_")) {
                    long savedTime = sp.getLong(k, 0L);
                    // A timestamp of 0, meaning missing, is never treated as expired.
                    if (savedTime > 0L && currentTime - savedTime > 300000L) {
                        editor.remove(k);
                        removeCacheKey(k);
                        String statusKey = k.replace("share_status_ts_", "share_status_");
                        editor.remove(statusKey);
                        removeCacheKey(statusKey);
                    }
                }
            }

            // All removals are batched in one editor and written with a single synchronous commit.
            editor.commit();
        } catch (Exception e) {
            android.util.Log.e("ShareStatusCacheManager", "清理过期缓存异常", e);
        }
    }

    /**
     * 按缓存键集合的迭代顺序清理缓存
     *
     * @param count 要清理的键数量（每项含状态键和时间键两个）
     */
    public void trimOldest(int count) {
        // The index is not sorted by timestamp, so "oldest" here means first in the set's
        // iteration order.
        try {
            Set keys = getCacheKeys();
            android.content.SharedPreferences.Editor editor = ((android.content.SharedPreferences) this.target).edit();
            int cleaned = 0;
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String k = (String) iterator.next();
                if (cleaned >= count) {
                    break;
                }
                if (k.startsWith("share_status_ts_")) {
                    editor.remove(k);
                    removeCacheKey(k);
                    String statusKey = k.replace("share_status_ts_", "share_status_");
                    editor.remove(statusKey);
                    removeCacheKey(statusKey);
                    // Each removed timestamp key also takes its status key, so the count grows by
                    // two. The loop can therefore remove one pair more than count when count is
                    // odd.
                    cleaned += 2;
                }
            }

            editor.commit();
        } catch (Exception e) {
            android.util.Log.e("ShareStatusCacheManager", "清理最老缓存异常", e);
        }
    }

    @Override
    public void onCommand(String result) {
        // Kind 5 forwards the error to the ObjectPool and kind 7 only logs with the gateway's
        // deviceId. Kind 9 and the default case post a runnable carrying the message to their
        // activity's UI thread.
        switch (this.kind) {
            case 5:
                ((ObjectPool) this.target).onCommand(result);
                break;
            case 7:
                android.util.Log.w("DeviceSyncService", "网关同步失败: " + ((RemoteController) this.target).deviceId + ", error: " + result);
                break;
            case 9:
                android.util.Log.e("LockGatewayAssoc", "绑定失败: " + result);
                TaskRunnable runnable = new TaskRunnable(this, 20, result);
                ((LockGatewayAssociationActivity) this.target).runOnUiThread(runnable);
                break;
            default:
                UiTaskRunnable runnable2 = new UiTaskRunnable(this, 6, result);
                ((TransferPermissionActivity) this.target).runOnUiThread(runnable2);
                break;
        }
    }

    @Override
    public void onError(String error) {
        // Errors take the same per-kind path as onCommand.
        onCommand(error);
    }

    @Override
    public void onResult(String result) {
        // The result string is not used; only a DispatchRunnable with code 2 is posted to the
        // TransferPermissionActivity's UI thread.
        DispatchRunnable runnable = new DispatchRunnable(2, this);
        ((TransferPermissionActivity) this.target).runOnUiThread(runnable);
    }

    @Override
    public void onSuccess2(Object successObject) {
        // Kind 5 applies gateway online states, kind 7 does nothing, and every other kind records
        // a lock-to-gateway binding.
        switch (this.kind) {
            case 5:
                if (successObject instanceof JSONArray) {
                    JSONArray jsonData = (JSONArray) successObject;
                    ((ObjectPool) this.target).getClass();
                    try {
                        if (jsonData instanceof JSONArray) {
                            for (int i = 0; i < jsonData.length(); i++) {
                                JSONObject gateway = jsonData.getJSONObject(i);
                                String deviceId = gateway.optString("device_id");
                                // Only online_status 1 counts as online; a missing field defaults
                                // to 0, which means offline. Entries with an empty device_id are
                                // skipped.
                                int onlineStatus = gateway.optInt("online_status", 0);
                                boolean isOnline = onlineStatus == 1;
                                if (deviceId != null && !deviceId.isEmpty()) {
                                    RemoteControllerManager.getInstance().updateOnlineStatus(deviceId, isOnline);
                                }
                            }
                        } else {
                            android.util.Log.w("GatewayStatusSync", "【网关状态同步】服务器返回的数据格式不正确");
                        }
                    } catch (Exception e) {
                        android.util.Log.e("GatewayStatusSync", "【网关状态同步】处理服务器返回数据失败", e);
                    }
                } else {
                    ((ObjectPool) this.target).onCommand("返回数据格式错误");
                }
                break;
            case 7:
                String deviceId2 = ((RemoteController) this.target).deviceId;
                break;
            default:
                Objects.toString(successObject);
                LockGatewayAssociationActivity activity = (LockGatewayAssociationActivity) this.target;
                // Copies lockName into boundGatewayId, saves the binding under lockMac, and only
                // then posts ActionDispatcher code 16 to the UI thread.
                activity.boundGatewayId = activity.lockName;
                activity.deviceStore.saveBinding(activity.lockMac, activity.boundGatewayId);
                activity.runOnUiThread(new ActionDispatcher(16, this));
                break;
        }
    }

    @Override
    public void onAction() {
        ((Runnable) this.target).run();
    }

    @Override
    public void onSuccess(IMqttToken mqttToken) {
    }

    @Override
    public void onFailure(IMqttToken mqttToken, Throwable th) {
        // For this callback, target holds the status topic that failed to subscribe.
        android.util.Log.e("MqttClient", "订阅网关status topic失败: " + ((String) this.target), th);
    }

    @Override
    public void onResult(CrashInfo crashEvent) {
        // Crash reports are forwarded only when the manager has a metrics object; otherwise they
        // are dropped.
        InfrastructureManager manager = (InfrastructureManager) this.target;
        DiagnosticManager metrics = (DiagnosticManager) manager.metrics;
        if (metrics != null) {
            metrics.recordCrash(crashEvent);
        }
    }

    public ClipData getClipData() {
        // The ContentInfo getters below require a kind-4 instance and read straight through to the
        // wrapped ContentInfo.
        return ((ContentInfo) this.target).getClip();
    }

    public int getFlags2() {
        return ((ContentInfo) this.target).getFlags();
    }

    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    public int getSource2() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public Object construct() {
        // Gson calls this to create an empty EnumSet for the Type held in target.
        Object type = this.target;
        if (!(type instanceof ParameterizedType)) {
            throw new JsonIOException("Invalid EnumSet type: " + ((Type) type).toString());
        }
        // For example, a target of EnumSet<Color> yields EnumSet.noneOf(Color.class). A raw
        // EnumSet or a wildcard argument throws JsonIOException.
        Type typeArgument = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (!(typeArgument instanceof Class)) {
            throw new JsonIOException("Invalid EnumSet type: " + ((Type) this.target).toString());
        }
        return EnumSet.noneOf((Class) typeArgument);
    }

    @Override
    public String toString() {
        // Only kind 4 gets a custom form, wrapping the ContentInfo text in
        // "ContentInfoCompat{...}"; other kinds use Object.toString.
        String tag;
        switch (this.kind) {
            case 4:
                StringBuilder builder = new StringBuilder("ContentInfoCompat{");
                ContentInfo contentInfo = (ContentInfo) this.target;
                builder.append(contentInfo);
                builder.append("}");
                tag = builder.toString();
                break;
            default:
                tag = super.toString();
                break;
        }
        return tag;
    }
}
