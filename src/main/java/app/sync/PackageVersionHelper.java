package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * 设备/版本信息收集、耗时日志和已删除门锁列表的存取
 */
public final class PackageVersionHelper {
    // 已删除门锁列表（"MAC|删除时间"）
    private static final String DELETED_KEY = "deleted_lock_macs";

    private PackageVersionHelper() {
    }

    public static JSONObject collectDeviceInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("sdkVersion", Build.VERSION.SDK_INT);
        info.put("androidVersion", Build.VERSION.RELEASE);
        return info;
    }

    public static JSONObject loadVersionInfo(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject info = new JSONObject();
        info.put("versionName", packageInfo.versionName);
        info.put("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo));
        return info;
    }

    // 记录从开始到当前步骤的耗时
    public static void logElapsed(long startTime, String step) {
        Log.d("PerformanceMonitor", step + " 耗时: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public static HashSet<String> loadDeletedList(SharedPreferences prefs) {
        // A copy, since the set returned by getStringSet must not be modified.
        return new HashSet<>(prefs.getStringSet(DELETED_KEY, new HashSet<>()));
    }

    public static void saveDeletedList(SharedPreferences prefs, HashSet<String> deletedList) {
        prefs.edit().putStringSet(DELETED_KEY, deletedList).apply();
    }

    public static void removeDeletedEntry(SharedPreferences prefs, String entry) {
        HashSet<String> deletedList = loadDeletedList(prefs);
        if (deletedList.remove(entry)) {
            saveDeletedList(prefs, deletedList);
        }
    }
}
