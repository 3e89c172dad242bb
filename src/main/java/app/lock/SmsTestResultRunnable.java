package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.memory.AppPrefs;
import app.scheduler.ScheduledTask;

import com.telrirel.bledemo.ui.SmsTestActivity;

/**
 * Reports verification-code send results on the SMS test screen, reached through the callback's
 * target cast to SmsTestActivity. Mode 0 toasts a send-failure text with the message appended. Any
 * other mode toasts the message, disables the send button and posts ScheduledTask mode 6 on a
 * main-looper Handler with a counter starting at 60.
 */
public final class SmsTestResultRunnable implements Runnable {
    public final int mode;
    public final AppPrefs callback;
    public final String message;

    public SmsTestResultRunnable(AppPrefs callback, String message, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // 显示验证码发送失败
                AppPrefs owner = this.callback;
                String str = "\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25: " + this.message;
                Toast.makeText((SmsTestActivity) owner.target, str, Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // 显示提示信息，启动60秒倒计时
                SmsTestActivity activity = (SmsTestActivity) this.callback.target;
                Toast.makeText(activity, this.message, Toast.LENGTH_SHORT).show();
                
                // 禁用发送按钮
                activity.sendButton.setEnabled(false);
                
                // 启动倒计时
                final int[] countdown = {60};
                // Bound to the main looper, so the countdown posts go to the main thread whichever
                // thread runs this.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ScheduledTask(activity, countdown, handler, 6));
                break;
            }
        }
    }
}
