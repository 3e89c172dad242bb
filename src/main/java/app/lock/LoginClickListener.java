/*
 * Routes login screen clicks by action code. Code 0 recreates the activity. Code 1 runs
 * LoginActionRunnable code 6 (send code) and any other code runs code 7 (login), each on a newly
 * created single-thread executor. That runnable then posts the UI work back to the main thread.
 */
package app.lock;

import android.view.View;

import com.telrirel.bledemo.ui.LoginActivity;

import java.util.concurrent.Executors;

/**
 * LoginActivity 所有的点击事件监听器.
 */
public final class LoginClickListener implements View.OnClickListener {

    /**
     * 0 重新创建界面
     * 1 发送验证码
     * 其他 登录
     */
    public final int action;

    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:

                //重新创建Activity
                activity.recreate();
                break;
            case 1:

                // 发送验证码 - 在后台线程处理
                Executors.newSingleThreadExecutor().execute(new LoginActionRunnable(activity, 6));
                break;
            default:

                // 登录操作 - 在后台线程处理
                Executors.newSingleThreadExecutor().execute(new LoginActionRunnable(activity, 7));
                break;
        }
    }
}
