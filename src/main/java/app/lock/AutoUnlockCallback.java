/*
 * Logs a failed automatic unlock under the RemoteProvisioning tag, naming the lock. Success and
 * progress reports are ignored.
 */
package app.lock;

import android.util.Log;

import app.unlock.UnlockCallback;

/**
 * 自动开锁回调
 */
public final class AutoUnlockCallback implements UnlockCallback {
    public final String lockName;

    public AutoUnlockCallback(String lockName) { this.lockName = lockName; }

    @Override
    public void onFailure(String error) {
        Log.w("RemoteProvisioning", "自动开锁失败: " + lockName + ", error: " + error);
    }
    @Override
    public void onSuccess(String result) {}
    @Override
    public void onProgress(String progress) {}
}
