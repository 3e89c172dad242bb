/*
 * Click handler for the SMS test screen: mode 0 requests a verification code for the entered phone
 * number, and any other mode checks the entered code. Sending passes an AppPrefs built with mode
 * 11 and the activity to SortOrderManager.sendVerificationCode. Checking uses the manager's data
 * field as a DeviceApi when it is set, running BackgroundTask mode 6 on a new thread with a
 * ResponseHandler mode 1 that wraps ResponseHandler mode 15. Otherwise it looks the number up in
 * the manager's extra map and, when no entry exists, sends a not-found message to the mode-15
 * handler.
 */
package app.lock;

import android.view.View;
import android.widget.Toast;

import app.device3.EditTextHelper;
import app.dispatch.SortOrderManager;
import app.api.BackgroundTask;
import app.api.DeviceApi;
import app.lock.sync.ResponseHandler;
import app.memory.AppPrefs;

import com.telrirel.bledemo.ui.SmsTestActivity;

import java.util.HashMap;

public final class SmsTestClickListener implements View.OnClickListener {
    public final int mode;
    public final SmsTestActivity activity;

    public SmsTestClickListener(SmsTestActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SmsTestActivity activity = this.activity;
        
        switch (this.mode) {
            case 0:
                String phone = EditTextHelper.getTrimmedText(activity.phoneInput);
                if (phone.isEmpty()) {
                    Toast.makeText(activity, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
                } else {
                    // 调用发送验证码
                    SortOrderManager.getInstance().sendVerificationCode(phone, new AppPrefs(11, activity));
                }
                break;

            default:
                String phoneNumber = EditTextHelper.getTrimmedText(activity.phoneInput);
                String code = EditTextHelper.getTrimmedText(activity.contentInput);
                // The phone number is checked before the code, so only one toast shows per tap.
                if (phoneNumber.isEmpty()) {
                    Toast.makeText(activity, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
                } else if (code.isEmpty()) {
                    Toast.makeText(activity, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show();
                } else {
                    // 校验验证码
                    SortOrderManager mgr = SortOrderManager.getInstance();
                    // Built first so both the remote and the local branch report to the same
                    // handler.
                    ResponseHandler h = new ResponseHandler(15, activity);

                    if (mgr.data != null) {
                        DeviceApi api = (DeviceApi) mgr.data;
                        ResponseHandler h2 = new ResponseHandler(1, h);
                        // Runs on a freshly started thread instead of the click thread.
                        new Thread(new BackgroundTask(api, phoneNumber, code, h2, 6)).start();
                    } else {
                        HashMap map = (HashMap) mgr.extra;
                        Object obj = map.get(phoneNumber);
                        if (obj != null) {
                            throw new ClassCastException();
                        }
                        h.onCommand("\u9a8c\u8bc1\u7801\u4e0d\u5b58\u5728\u6216\u5df2\u8fc7\u671f");
                    }
                }
                break;
        }
    }
}
