/*
 * Positive-button handler for the two delete confirmations on the device settings screen. Mode 0
 * removes the device through the activity's repository. It finishes the activity on success and
 * shows a toast on failure. Any other mode needs a user id, a lock MAC and an ApiClient. It then
 * submits a permission-removal request, and a PermissionManager bound to the activity handles the
 * result.
 */
package app.lock.callback;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.PermissionManager;
import session.SessionManager;
import com.telrirel.bledemo.DeviceConfigActivity;

// 对话框按钮点击监听器
public final class DeviceConfigDialogClick implements DialogInterface.OnClickListener {

    public final DeviceConfigActivity activity;
    public final int mode; // 0=删除设备, 1=删除权限

    public DeviceConfigDialogClick(DeviceConfigActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeviceConfigActivity a = this.activity;
        switch (mode) {
            case 0:
                // 删除设备
                boolean success = a.deviceRepository.removeDevice(a.device.getAddress(), null, true, "user");
                if (success) {
                    a.finish();
                } else {
                    Toast.makeText(a, a.getString(2131755106), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // 删除权限
                String userId = (String) SessionManager.getInstance().userId;
                // Each check that fails shows a toast and leaves the switch, so no request is
                // sent.
                if (TextUtils.isEmpty(userId)) {
                    Toast.makeText(a, "请先登录", Toast.LENGTH_SHORT).show();
                    break;
                }
                String lockMac = a.device.getAddress();
                if (TextUtils.isEmpty(lockMac)) {
                    Toast.makeText(a, "门锁地址无效", Toast.LENGTH_SHORT).show();
                    break;
                }
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient == null) {
                    Toast.makeText(a, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    break;
                }
                ApiRequester apiRequester = new ApiRequester(apiClient);
                // The request is asynchronous; this handler does not close the activity itself.
                apiRequester.submitTask(lockMac, userId, new PermissionManager(a, 7, userId));
                break;
        }
    }
}
