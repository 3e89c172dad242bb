package app.res;

import java.util.WeakHashMap;

/**
 * The colour state list cache of PermissionChecker.getColorStateListCompat: per ResourcesKey a
 * SparseArray of ResourceCacheEntry by resource id, its lock, and one TypedValue per thread.
 */
public final class ColorCacheHolder {
    public static final Object cacheLock = new Object();
    public static final WeakHashMap colorCache = new WeakHashMap(0);
    public static final ThreadLocal typedValues = new ThreadLocal();

    private ColorCacheHolder() {
    }
}
