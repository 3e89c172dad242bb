package app.util;

import android.util.Log;

import java.util.Iterator;

/**
 * 日志与字符串拼接工具
 */
public final class LogUtil {

    private LogUtil() {
    }

    // 警告日志：前缀 + 值
    public static void log(String prefix, Object value, String tag) {
        Log.w(tag, prefix + value);
    }

    // 错误日志：前缀 + 值
    public static void logError(String prefix, Object value, String tag) {
        Log.e(tag, prefix + value);
    }

    // 错误日志：前缀 + 值，附带异常
    public static void logError(Throwable e, String prefix, Object value, String tag) {
        Log.e(tag, prefix + value, e);
    }

    public static void debug(Object value) {
        Log.d("LogUtil", String.valueOf(value));
    }

    public static StringBuilder builder(String prefix, Object value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    // 日志级别名称（android.util.Log 的优先级）
    public static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return String.valueOf(level);
        }
    }

    public static void requireValue(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    public static IllegalStateException unexpectedElement(Iterator iterator) {
        return new IllegalStateException("Unexpected element: " + iterator.next());
    }
}
