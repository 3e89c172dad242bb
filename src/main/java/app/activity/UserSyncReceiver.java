/*
 * Broadcast receiver with two roles, chosen by mode, that turns incoming broadcasts into work on a
 * CrossUserSyncManager. In mode 0, a successful permission transfer triggers a state sync for both
 * users involved plus the signed-in user. A failed transfer hands its details to a background task
 * on the manager's executor instead. Any other mode reads a lock MAC and a user id array and
 * forwards them to syncUserStates. Bad extras are logged as warnings, and exceptions are logged
 * and never rethrown.
 */
package app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.api.BackgroundTask2;
import session.SessionManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UserSyncReceiver extends BroadcastReceiver {
    /**
     * 0 means transfer-result broadcasts; any other value means sync requests.
     */
    public final int mode;
    public final CrossUserSyncManager syncManager;

    public UserSyncReceiver(CrossUserSyncManager syncManager, int mode) {
        this.mode = mode;
        this.syncManager = syncManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Mode 0 handles permission transfer results, any other mode handles sync requests.
        switch (this.mode) {
            case 0: {
                String action = intent.getAction();
                // Only the two transfer actions are handled here; any other action arriving in
                // mode 0 is ignored.
                if ("com.telrirel.bledemo.PERMISSION_TRANSFERRED".equals(action)) {
                    try {
                        String lockMac = intent.getStringExtra("lockMac");
                        String fromUserId = intent.getStringExtra("fromUserId");
                        String toUserId = intent.getStringExtra("toUserId");
                        // All three extras must be non-empty, otherwise nothing is synced.
                        if (!TextUtils.isEmpty(lockMac) && !TextUtils.isEmpty(fromUserId) && !TextUtils.isEmpty(toUserId)) {
                            ArrayList<String> userIds = new ArrayList<String>();
                            userIds.add(fromUserId);
                            userIds.add(toUserId);
                            String currentUserId = (String) SessionManager.getInstance().userId;
                            // The session user is added only when known and not already listed, so
                            // no id repeats. For a transfer from A to B, session user A gives [A,
                            // B] and session user C gives [A, B, C].
                            if (!TextUtils.isEmpty(currentUserId) && !userIds.contains(currentUserId)) {
                                userIds.add(currentUserId);
                            }
                            this.syncManager.syncUserStates(lockMac, userIds.toArray(new String[0]));
                        } else {
                            Log.w("CrossUserStateSync", "\u6743\u9650\u8f6c\u8ba9\u6210\u529f\u5e7f\u64ad\u53c2\u6570\u65e0\u6548");
                        }
                    } catch (Exception e) {
                        Log.e("CrossUserStateSync", "\u5904\u7406\u6743\u9650\u8f6c\u8ba9\u6210\u529f\u5e7f\u64ad\u5f02\u5e38", e);
                    }
                } else if ("com.telrirel.bledemo.PERMISSION_TRANSFER_FAILED".equals(action)) {
                    try {
                        String lockMac = intent.getStringExtra("lockMac");
                        String fromUserId = intent.getStringExtra("fromUserId");
                        String toUserId = intent.getStringExtra("toUserId");
                        String errorMessage = intent.getStringExtra("errorMessage");
                        // Only lockMac is required here. The user ids and the error message are
                        // passed on even when they are null.
                        if (TextUtils.isEmpty(lockMac)) {
                            Log.w("CrossUserStateSync", "\u6743\u9650\u8f6c\u8ba9\u5931\u8d25\u5e7f\u64ad\u53c2\u6570\u65e0\u6548");
                        } else {
                            ExecutorService executor = (ExecutorService) this.syncManager.executor;
                            // If the manager's pool has been shut down, a new single-thread
                            // executor runs this one task instead.
                            if (executor.isShutdown()) {
                                executor = Executors.newSingleThreadExecutor();
                            }
                            // The task receives the manager, the lock MAC, both user ids, the
                            // error message and the mode value 7.
                            executor.execute(new BackgroundTask2(this.syncManager, lockMac, fromUserId, toUserId, errorMessage, 7));
                        }
                    } catch (Exception e) {
                        Log.e("CrossUserStateSync", "\u5904\u7406\u6743\u9650\u8f6c\u8ba9\u5931\u8d25\u5e7f\u64ad\u5f02\u5e38", e);
                    }
                }
                return;
            }
            default:
                try {
                    String lockMac = intent.getStringExtra("lockMac");
                    String[] userIds = intent.getStringArrayExtra("userIds");
                    // The same checks as in syncUserStates, done here first so that a bad request
                    // is logged with this receiver's own message.
                    if (!TextUtils.isEmpty(lockMac) && userIds != null && userIds.length != 0) {
                        this.syncManager.syncUserStates(lockMac, userIds);
                    } else {
                        Log.w("CrossUserStateSync", "\u540c\u6b65\u8bf7\u6c42\u5e7f\u64ad\u53c2\u6570\u65e0\u6548");
                    }
                } catch (Exception e) {
                    Log.e("CrossUserStateSync", "\u5904\u7406\u540c\u6b65\u8bf7\u6c42\u5e7f\u64ad\u5f02\u5e38", e);
                }
                return;
        }
    }
}
