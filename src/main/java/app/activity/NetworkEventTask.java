/*
 * Runs network-event work for a NetworkEventManager, chosen by mode. Mode 0 only starts a new
 * thread that runs a mode 1 copy of this task, so the work leaves the calling thread. Mode 1
 * returns early when the session holds a non-empty auth token. Otherwise it reads the secure
 * android_id setting through the manager's context holder, and it ignores any failure of that
 * read.
 */
package app.activity;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.ble.tasks.NetworkEventManager;
import session.SessionManager;

public final class NetworkEventTask implements Runnable {
    public final NetworkEventManager owner;
    public final int mode;

    public NetworkEventTask(NetworkEventManager owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The new task shares the same manager; only the mode differs.
                new Thread(new NetworkEventTask(owner, 1)).start();
                break;
            default:
                try {
                    SessionManager session = SessionManager.getInstance();
                    String token;
                    if (session != null) {
                        token = (String) session.authToken;
                    } else {
                        token = null;
                    }
                    // An empty token is treated the same as a missing session or a null token.
                    if (token != null && !token.isEmpty()) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("NetworkEventManager",
                            "\u7f51\u7edc\u6062\u590d\u540e\u91cd\u8bd5\u5f85\u540c\u6b65\u961f\u5217\u5931\u8d25",
                            e);
                    // If reading the session throws, the task logs the error and ends before the
                    // settings read.
                    return;
                }
                try {
                    Settings.Secure.getString(((Context) ((AppContextHolder) owner.contextHolder).context).getContentResolver(), "android_id");
                } catch (Exception e) {
                }
                break;
        }
    }
}
