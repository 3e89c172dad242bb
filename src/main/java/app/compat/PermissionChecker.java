/*
 * Static helpers that answer permission checks and load theme-aware color state lists through a
 * shared cache. The permission methods return 0 for granted and -1 for denied. checkOpPermission
 * also returns -2 when the permission is held but its app op is not allowed.
 * getColorStateListCompat reads the cache under ColorCacheHolder.cacheLock, inflates XML outside
 * the lock on a miss, then writes the result back under the lock.
 */
package app.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import androidx.core.util.ObjectsCompat;
import app.permission.AppOpsAccess;
import app.permission.AppOpsHelper;
import app.permission.NotificationPermissionChecker;
import app.permission.NotificationSettingsHolder;
import app.res.ColorCacheHolder;
import app.res.ColorStateListLoader;
import app.res.DefaultColorLoader;
import app.res.ResourceCacheEntry;
import app.res.ResourcesKey;

public abstract class PermissionChecker {
    public static final Object PLACEHOLDER = null;

    public static int checkPermissionGranted(Context context, String permissionName) {
        if (permissionName == null) {
            throw new NullPointerException("permission must be non-null");
        }
        // Below API 33 notifications need no runtime grant, so the answer comes from the app's
        // notification setting instead of checkPermission.
        if (Build.VERSION.SDK_INT < 33
                && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permissionName)) {
            NotificationSettingsHolder settingsHolder = new NotificationSettingsHolder(context);
            return NotificationPermissionChecker.isNotificationEnabled(settingsHolder.enabled)
                    ? 0 : -1;
        }
        int myPid = Process.myPid();
        int myUid = Process.myUid();
        return context.checkPermission(permissionName, myPid, myUid);
    }

    /**
     * Checks the manifest grant first, then the app op tied to the permission. For example, a
     * granted permission whose op mode is non-zero returns -2. A permission with no op mapping
     * returns 0 once the grant check passes.
     */
    public static int checkOpPermission(Context context, String permissionName) {
        int myPid = Process.myPid();
        int myUid = Process.myUid();
        String myPkg = context.getPackageName();

        int baseLevel = context.checkPermission(permissionName, myPid, myUid);
        int checkLevel = -1;

        if (baseLevel == checkLevel) {
            return -1;
        }

        String opStr = AppOpsHelper.toOpString(permissionName);
        if (opStr == null) {
            // checkLevel is -1, so this returns 0, meaning granted.
            return checkLevel + 1;
        }

        // With no package name, the first package sharing this uid stands in for it. A uid with no
        // packages counts as denied.
        if (myPkg == null) {
            PackageManager packageManager = context.getPackageManager();
            String[] packageNames = packageManager.getPackagesForUid(myUid);
            if (packageNames == null || packageNames.length <= 0) {
                return checkLevel;
            }
            myPkg = packageNames[0];
        }

        int effectiveUid = Process.myUid();
        String effectivePkg = context.getPackageName();

        int mode;
        // The uid and package are read again. When they match the ones resolved above, the check
        // runs as this app itself; otherwise the plain checkOp path is used.
        if (effectiveUid == myUid && ObjectsCompat.equals(effectivePkg, myPkg)) {
            // From API 29 the op is first checked for the calling uid. Only if that allows it
            // (mode 0) is it checked again for this app's uid, with the package from
            // AppOpsAccess.resolvePackageName. Both checks must allow it.
            if (Build.VERSION.SDK_INT >= 29) {
                AppOpsManager opsManager = AppOpsAccess.getManager(context);
                mode = AppOpsAccess.checkOpNoThrow(opsManager, opStr, Binder.getCallingUid(), myPkg);
                if (mode == 0) {
                    String resolvedPkg = AppOpsAccess.resolvePackageName(context);
                    mode = AppOpsAccess.checkOpNoThrow(opsManager, opStr, myUid, resolvedPkg);
                }
            } else {
                AppOpsManager opsManager = AppOpsHelper.getSystemService(context, AppOpsManager.class);
                mode = AppOpsHelper.checkOp(opsManager, opStr, myPkg);
            }
        } else {
            AppOpsManager opsManager = AppOpsHelper.getSystemService(context, AppOpsManager.class);
            mode = AppOpsHelper.checkOp(opsManager, opStr, myPkg);
        }

        // Any mode other than 0 (allowed) is reported as -2 rather than -1.
        if (mode != 0) {
            return -2;
        }
        return checkLevel + 1;
    }

    /**
     * Cache entries are keyed first by resources and theme, then by resource id. An entry is
     * reused only while the configuration and theme hash still match, and stale entries are
     * removed. On a miss the resource is inflated from XML and cached. If it is a plain color, or
     * inflation fails, it goes to DefaultColorLoader and is not cached.
     */
    public static ColorStateList getColorStateListCompat(Context context, int colorResId) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ResourcesKey cacheKey = new ResourcesKey(resources, theme);

        ColorStateList cachedList = null;
        Object colorCache;
        synchronized (colorCache = ColorCacheHolder.cacheLock) {
            SparseArray cacheCategory = (SparseArray) ColorCacheHolder.colorCache.get(cacheKey);
            if (cacheCategory != null) {
                if (cacheCategory.size() > 0) {
                    ResourceCacheEntry entry = (ResourceCacheEntry) cacheCategory.get(colorResId);
                    if (entry != null) {
                        // A null theme matches only entries stored with hash 0; otherwise the
                        // hashes must be equal. A configuration change, such as rotation, evicts
                        // the entry here.
                        if (entry.configuration.equals(resources.getConfiguration())
                                && ((theme == null && entry.themeHash == 0) || (theme != null && entry.themeHash == theme.hashCode()))) {
                            cachedList = entry.colorStateList;
                        } else {
                            cacheCategory.remove(colorResId);
                        }
                    }
                }
            }
        }

        if (cachedList == null) {
            // One TypedValue per thread is reused instead of allocating one on every miss.
            TypedValue typedValue = (TypedValue) ColorCacheHolder.typedValues.get();
            if (typedValue == null) {
                typedValue = new TypedValue();
                ColorCacheHolder.typedValues.set(typedValue);
            }

            resources.getValue(colorResId, typedValue, true);
            int type = typedValue.type;
            // Types 28 through 31 are the TypedValue color-int range, which has no XML to parse.
            boolean isColorInt = type >= 28 && type <= 31;

            if (!isColorInt) {
                XmlResourceParser xmlParser = resources.getXml(colorResId);
                try {
                    cachedList = ColorStateListLoader.load(resources, xmlParser, theme);
                } catch (Exception ex) {
                    String tag = "ResourcesCompat";
                    String msg = "Failed to inflate ColorStateList, leaving it to the framework";
                    Log.w(tag, msg, ex);
                }
            }

            // Only XML-inflated lists are cached. The lock is taken again because another thread
            // may have created the resource-id array in the meantime.
            if (cachedList != null) {
                Object cacheWriteLock;
                synchronized (cacheWriteLock = ColorCacheHolder.cacheLock) {
                    WeakHashMap globalCache = ColorCacheHolder.colorCache;
                    SparseArray themeCache = (SparseArray) globalCache.get(cacheKey);
                    if (themeCache == null) {
                        themeCache = new SparseArray();
                        globalCache.put(cacheKey, themeCache);
                    }
                    // The entry records the configuration and theme current now, so the check
                    // above can detect later changes.
                    Configuration currentConfig = cacheKey.resources.getConfiguration();
                    ResourceCacheEntry newEntry = new ResourceCacheEntry(cachedList, currentConfig, theme);
                    themeCache.append(colorResId, newEntry);
                }
            } else {
                cachedList = DefaultColorLoader.loadDefault(resources, colorResId, theme);
            }
        }

        return cachedList;
    }
}
