/*
 * Acts as a Function whose meaning depends on kind, and the holder must be the matching activity
 * type or the cast throws. Kind 0 takes a Throwable from a failed manual sync on
 * LockPermissionCenterActivity, logs it, posts ActivityTask kind 5 on the UI thread and returns
 * null. Any other kind maps a device address to its battery level from the main view model, or to
 * null.
 */
package app.lock;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

import java.util.function.Function;

import app.device2.DeviceRepositoryViewModel;
import app.battery.BatteryUtil;

public final class ResultMapper implements Function {
    public final int kind;
    public final AppCompatActivity holder;

    public ResultMapper(AppCompatActivity holder, int i) {
        kind = i;
        this.holder = holder;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0: {
                Throwable err = (Throwable) o;
                LockPermissionCenterActivity activity = (LockPermissionCenterActivity) holder;
                Log.w("LockPermissionCenter", "手动强制同步失败", err);
                activity.runOnUiThread(new ActivityTask(activity, 5));
                return null;
            }
            default: {
                String address = (String) o;
                MainActivity mvm = (MainActivity) holder;
                Integer result = null;
                // Null is returned for a null address, a missing view model, an absent entry, an
                // out-of-range level or a lookup error.
                if (address != null) {
                    DeviceRepositoryViewModel mvmDeviceRepositoryViewModel = mvm.mainViewModel;
                    if (mvmDeviceRepositoryViewModel != null) {
                        try {
                            // The lookup key is the uppercased address, e.g. aa:bb becomes AA:BB;
                            // a map value that is not an Integer throws ClassCastException, which
                            // the catch logs before returning null.
                            Integer levelInstance = (Integer) BatteryUtil.getBatteryMap(mvmDeviceRepositoryViewModel)
                                    .get(address.toUpperCase());
                            // Only levels in the range 1..5 are accepted
                            if (levelInstance != null && levelInstance.intValue() >= 1 && levelInstance.intValue() <= 5) {
                                // e.g. a stored 3 is returned, while 0 or 6 leaves the result
                                // null.
                                result = levelInstance;
                            }
                        } catch (Exception lambdaE_Exception) {
                            Log.w("MainActivity", "获取电量失败: ".concat(address), lambdaE_Exception);
                        }
                    }
                }
                return result;
            }
        }
    }
}
