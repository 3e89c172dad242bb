package app.memory;

import app.activity.MemoryListener;
import app.activity.MemorySnapshot;
import app.api.ApiClient;
import app.api.DeviceApi;
import app.api.TextCallback;
import app.flags.InfrastructureManager;
import app.lock.DispatchRunnable;
import app.lock.SmsTestResultRunnable;
import app.lock.UiTaskRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * One class in several roles, chosen by the constructor:
 * the singleton (getInstance) caches permission details in preferences;
 * (Context, ApiClient) holds a DeviceApi for gateway sync;
 * (Context) counts wrong passwords per lock for the scan screen ("count_" + MAC in prefs);
 * (kind, target) is a callback: 1 forwards SMS results to the TextCallback in target, 11 shows
 * them on the SmsTestActivity in target, 8 is the force sync of the Activity in target, 4 is the
 * memory listener of the InfrastructureManager in target, 10 is the ownership transfer of the
 * ActivityHolder in target.
 */
public final class AppPrefs implements TextCallback, MemoryListener {
    private static final long COUNT_PERIOD = 24 * 60 * 60 * 1000L;

    public static AppPrefs instance;
    public final int kind;
    public final Object target;
    public Context context;
    public DeviceApi deviceApi;
    public SharedPreferences prefs;

    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs(0, null);
        }
        return instance;
    }

    public AppPrefs(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public AppPrefs(Context context, ApiClient apiClient) {
        this(2, null);
        this.context = context.getApplicationContext();
        this.deviceApi = new DeviceApi(apiClient);
    }

    public AppPrefs(Context activity) {
        this(3, null);
        this.context = activity.getApplicationContext();
        this.prefs = activity.getSharedPreferences("wrong_password_count", Context.MODE_PRIVATE);
    }

    /**
     * 保存服务器下发的门锁权限详情（按门锁和用户）
     */
    public void cachePermissions(JSONObject detail, String lockMac, String userId) {
        context.getSharedPreferences("permission_cache", Context.MODE_PRIVATE).edit()
                .putString(lockMac.toUpperCase() + "_" + userId, detail.toString()).apply();
    }

    /**
     * 错误次数按天计：上次输错超过24小时后清零
     */
    public void refreshCount(String mac) {
        if (System.currentTimeMillis() - prefs.getLong("time_" + mac, 0L) > COUNT_PERIOD) {
            prefs.edit().remove("count_" + mac).remove("time_" + mac).apply();
        }
    }

    /**
     * 记录输错时间；次数由调用方累加
     */
    public void onWrongPassword(String mac) {
        refreshCount(mac);
        prefs.edit().putLong("time_" + mac, System.currentTimeMillis()).apply();
    }

    @Override
    public void onResult(String text) {
        if (kind == 1) {
            ((TextCallback) target).onResult(text);
        } else {
            ((Activity) target).runOnUiThread(new SmsTestResultRunnable(this, text, 1));
        }
    }

    @Override
    public void onError(String error) {
        switch (kind) {
            case 1:
                ((TextCallback) target).onError(error);
                break;
            case 10:
                new Handler(Looper.getMainLooper()).post(new UiTaskRunnable(this, 8, error));
                break;
            default:
                ((Activity) target).runOnUiThread(new SmsTestResultRunnable(this, error, 0));
                break;
        }
    }

    /**
     * 权限转让成功
     */
    public void onSuccess(JSONObject data) {
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(3, this));
    }

    /**
     * 强制同步时拉取门锁列表失败
     */
    public void onCommand(String error) {
        Log.w("ForceSyncManager", "HTTP拉取门锁列表失败: " + error);
    }

    @Override
    public void onLowMemory(MemorySnapshot snapshot) {
        ((InfrastructureManager) target).cleanMemory();
    }

    @Override
    public void onLevelChanged(int oldLevel, int newLevel) {
        Log.w("InfrastructureManager", "内存等级变化: " + oldLevel + " -> " + newLevel);
    }

    @Override
    public void onLeakSuspected(long score) {
        Log.w("InfrastructureManager", "疑似内存泄漏，分数: " + score);
    }
}
