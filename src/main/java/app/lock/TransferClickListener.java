/*
 * Handles the three buttons of the ownership-transfer screen, chosen by kind. Kind 0 validates the
 * phone number and requests a verification code on a new thread through PermissionTaskRunnable,
 * with ButtonClickListener kind 10 as the callback. Kind 1 validates the phone, the code and the
 * login state, then runs the transfer on a new thread through BackgroundTask with an
 * ActivityHolder that carries the phone and user id. Any other kind closes the activity.
 * Validation failures only show a toast and leave the buttons as they were.
 */
package app.lock;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.ui.TransferPermissionActivity;

import app.activity.ButtonClickListener;
import app.activity.ActivityHolder;
import app.api.BackgroundTask;
import app.api.DeviceApi;
import app.dispatch.PermissionTaskRunnable;
import app.device3.EditTextHelper;
import session.SessionManager;

public final class TransferClickListener implements View.OnClickListener {
    public final int kind;
    public final TransferPermissionActivity activity;

    public TransferClickListener(TransferPermissionActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        TransferPermissionActivity activity = this.activity;
        switch (kind) {
            case 0: {
                String phone = EditTextHelper.getTrimmedText(activity.firstInput);
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(activity, "请输入手机号", 0).show();
                } else if (phone.length() != 11) {
                    Toast.makeText(activity, "手机号格式不正确", 0).show();
                } else if (activity.deviceApi == null) {
                    Toast.makeText(activity, "网络连接异常，请检查网络后重试", 0).show();
                } else {
                    // The send button is disabled and relabelled before the thread starts, so it
                    // cannot be tapped again while the request runs.
                    activity.primaryButton.setEnabled(false);
                    activity.primaryButton.setText("发送中...");
                    DeviceApi deviceApi = activity.deviceApi;
                    ButtonClickListener callback = new ButtonClickListener(10, activity);
                    // The network call runs off the UI thread; PermissionTaskRunnable kind 3
                    // receives the API, the phone number and the callback.
                    new Thread(new PermissionTaskRunnable(deviceApi, phone, callback, 3)).start();
                }
                break;
            }
            case 1: {
                String phone = EditTextHelper.getTrimmedText(activity.firstInput);
                String code = EditTextHelper.getTrimmedText(activity.secondInput);
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(activity, "请输入手机号", 0).show();
                } else if (phone.length() != 11) {
                    Toast.makeText(activity, "手机号格式不正确", 0).show();
                } else if (!activity.codeSent) {
                    Toast.makeText(activity, "请先发送验证码", 0).show();
                } else if (TextUtils.isEmpty(code)) {
                    Toast.makeText(activity, "请输入验证码", 0).show();
                } else if (code.length() != 6) {
                    Toast.makeText(activity, "验证码格式不正确", 0).show();
                } else if (activity.apiRequester == null) {
                    Toast.makeText(activity, "网络连接异常，请检查网络后重试", 0).show();
                } else {
                    // The button is disabled before the login check, which is why the
                    // not-logged-in branch restores both its enabled state and its label.
                    activity.secondaryButton.setEnabled(false);
                    activity.secondaryButton.setText("转让中...");
                    // The user id comes from the session singleton; a null or empty id stops the
                    // transfer.
                    String userId = (String) SessionManager.getInstance().userId;
                    if (TextUtils.isEmpty(userId)) {
                        Toast.makeText(activity, "用户未登录", 0).show();
                        activity.secondaryButton.setEnabled(true);
                        activity.secondaryButton.setText("确认转让");
                    } else {
                        DeviceApi deviceApiField = activity.deviceApi;
                        ActivityHolder holder = new ActivityHolder(activity, phone, userId, 10);
                        // BackgroundTask kind 6 gets the API, the phone and the code, plus the
                        // holder that receives the result.
                        new Thread(new BackgroundTask(deviceApiField, phone, code, holder, 6)).start();
                    }
                }
                break;
            }
            default:
                activity.finish();
                break;
        }
    }
}
