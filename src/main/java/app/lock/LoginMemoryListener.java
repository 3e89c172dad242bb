package app.lock;

import android.util.Log;

import androidx.lifecycle.Observer;

import app.activity.MemoryListener;
import app.activity.MemorySnapshot;

import com.telrirel.bledemo.ui.LoginActivity;

/**
 * Memory listener of the login screen, and observer of the SMS code countdown: while seconds are
 * left the send button shows them and stays disabled; at 0 it is enabled again.
 */
public final class LoginMemoryListener implements MemoryListener, Observer<Object> {
    public final LoginActivity loginActivity;

    public LoginMemoryListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        Integer seconds = (Integer) obj;
        if (seconds == null || this.loginActivity.uiManager == null) {
            return;
        }
        if (seconds > 0) {
            this.loginActivity.uiManager.postSendCodeState("重新发送(" + seconds + "秒)", false);
        } else {
            this.loginActivity.uiManager.postSendCodeState("发送验证码", true);
        }
    }

    @Override
    public final void onLowMemory(MemorySnapshot snapshot) {
        Log.w("LoginActivity", "内存不足: " + snapshot);
        this.loginActivity.emergencyMemoryCleanup();
    }

    @Override
    public final void onLevelChanged(int oldLevel, int newLevel) {
        Log.w("LoginActivity", "内存等级变化: " + oldLevel + " -> " + newLevel);
    }

    @Override
    public final void onLeakSuspected(long score) {
        Log.w("LoginActivity", "疑似内存泄漏，分数: " + score);
    }
}
