package app.password;

import android.util.Log;

import app.api.LockApiCallback;
import app.api.PermissionManager;

/**
 * The server's answer to DeviceConfigActivity.syncPasswordToServer (kind 4): the throttled request
 * ends either way, so the next change can sync again.
 */
public final class PasswordSyncCallback implements LockApiCallback {
    public final int kind;
    /** Bytes 4-11 of the password's MD5, in hex. */
    public final String passwordHash;
    public final PermissionManager throttle;
    public final String requestKey;
    public final String lockMac;

    public PasswordSyncCallback(int kind, String passwordHash, PermissionManager throttle, String requestKey, String lockMac) {
        this.kind = kind;
        this.passwordHash = passwordHash;
        this.throttle = throttle;
        this.requestKey = requestKey;
        this.lockMac = lockMac;
    }

    @Override
    public void onSuccess2(Object data) {
        this.throttle.removeRequest(this.requestKey);
        Log.i("DeviceConfigActivity", "密码已同步到服务器: lockMac=" + this.lockMac);
    }

    @Override
    public void onCommand(String msg) {
        this.throttle.removeRequest(this.requestKey);
        Log.e("DeviceConfigActivity", "同步密码到服务器失败: lockMac=" + this.lockMac + ", " + msg);
    }
}
