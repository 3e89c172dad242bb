/*
 * Serves three hooks of ScanRemoteDeviceActivity at once. Pull-to-refresh clears the results and
 * rescans. Closing the dialog reports missing permission. The activity result re-runs the
 * permission check only when the user accepted.
 */
package app.lock;

import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 扫描页的回调：权限就绪后开始扫描，权限被拒或蓝牙未开启时提示用户。
 */
public final class ScanPermissionCallback
        implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener, DialogCloseListener {

    public final ScanRemoteDeviceActivity activity;

    public ScanPermissionCallback(ScanRemoteDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // The list, the address index and the adapter are reset together, so no entries from the
        // previous scan remain before the new one starts.
        activity.devices.clear();
        activity.devicesByAddress.clear();
        activity.adapter.notifyDataSetChanged();
        activity.startScan();
    }

    @Override
    public void onClose() {
        ScanRemoteDeviceActivity host = activity;
        Toast.makeText(host, "未授权蓝牙权限，无法扫描设备", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(Object param) {
        // The cast assumes the launcher was registered with a contract that returns an
        // ActivityResult.
        ActivityResult result = (ActivityResult) param;

        ScanRemoteDeviceActivity host = activity;
        // -1 is Activity.RESULT_OK; any other code, including cancel, only shows the toast.
        if (result.getResultCode() == -1) {
            host.checkPermissionsAndScan();
        } else {
            Toast.makeText(host, "未开启蓝牙，无法扫描", Toast.LENGTH_SHORT).show();
        }
    }
}
