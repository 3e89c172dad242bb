/*
 * Handles the privacy dialog buttons. Action 0 records acceptance in the app_config preferences,
 * starts the application's sensitive features and initializes the login components. Action 1 or
 * any other code closes the activity.
 */
package app.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.telrirel.bledemo.YiLaApplication;
import com.telrirel.bledemo.ui.LoginActivity;

/**
 * 登录时的弹出对话框的点击事件监听器.
 */
public final class LoginDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final LoginActivity activity;

    public LoginDialogClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // apply saves in the background, but the flag is already set in memory when the
                // steps below run.
                activity.getSharedPreferences("app_config", Activity.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).apply();

                // 用户同意隐私政策后，初始化敏感功能
                try {
                    YiLaApplication.instance.initSensitiveFeatures();
                } catch (Exception e) {
                    Log.e("LoginActivity", "初始化敏感功能失败", e);
                }

                // 隐私政策同意后，初始化组件
                activity.initComponents();
                break;
            default:
            case 1:
                activity.finish();
                break;
        }
    }
}
