/*
 * Logs the outcome of a battery refresh from a result and a throwable, and stays silent on
 * success.
 */
package app.battery;

import app.util.LogUtil;

import android.util.Log;

import java.util.function.BiConsumer;

/**
 * 统一的电量刷新回调
 * 负责记录刷新失败的日志
 */
public final class BatteryRefreshCallback implements BiConsumer {
    // 设备ID
    public final String lockId;

    
    /**
     * 构造函数
     * 
     * @param lockId 设备锁ID
     */
    public BatteryRefreshCallback(String lockId) {
        this.lockId = lockId;
    }
    
    @Override
    public void accept(Object result, Object t) {
        // Both arguments are cast, so a non-null result that is not a BatteryInfo throws
        // ClassCastException.
        BatteryInfo info = (BatteryInfo) result;
        Throwable exception = (Throwable) t;
        
        // A throwable takes precedence over the result, and a null result without a throwable is
        // logged as a plain failure.
        if (exception != null) {
            Log.e("BatteryManagerIntegration", "刷新电量信息异常: lockId=" + lockId, exception);
        } else if (info == null) {
            LogUtil.log("电量信息刷新失败: lockId=", lockId, "BatteryManagerIntegration");
        }
    }
}
