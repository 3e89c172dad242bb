/*
 * Runs one of two background jobs as a Supplier handed to an executor, chosen by mode. With mode 0
 * the owner is a LoginViewModel, input is the phone number and payload is the code; it calls the
 * view model's login service and returns a LoginResult, turning exceptions and interruption into
 * failure results. With any other mode the owner is a CrossUserSyncManager, input is a lock MAC
 * and payload is an array of usernames. It marks the lock's sync key as syncing, records the
 * pending usernames, broadcasts a batch update through the manager's transfer handler, reports the
 * outcome and returns a Boolean.
 */
package app.login;

import app.activity.CrossUserSyncManager;
import app.activity.DeviceTransferHandler;
import app.activity.SyncStatus;
import app.lock.IndexedEntry;

import android.util.Log;

import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 登录或多用户状态同步任务
 * 将耗时操作封装为可提交到线程池的任务，mode为0时执行登录，否则执行多用户状态同步
 */
public final class LoginOrSyncTask implements Supplier {

    /**
     * Cast in get to LoginViewModel for mode 0 and to CrossUserSyncManager otherwise; both casts
     * sit outside the try blocks, so a mismatched owner throws instead of producing a failure
     * result.
     */
    public final Object owner;
    public final String input;
    /**
     * A String code for mode 0, a String[] of usernames for every other mode.
     */
    public final Serializable payload;
    public final int mode;

    public LoginOrSyncTask(Object owner, String input, Serializable payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        // Only 0 is matched explicitly; any other mode value falls to the sync branch.
        switch (this.mode) {
            case 0 -> {
                LoginViewModel viewModel = (LoginViewModel) this.owner;
                String phone = this.input;
                String code = (String) this.payload;
                LoginResult res = null;
                try {
                    // 检查线程中断和ViewModel状态
                    if (Thread.currentThread().isInterrupted() || viewModel.destroyed) {
                        return LoginResult.failure("登录已取消");
                    }

                    res = viewModel.loginRepository.login(phone, code);

                    // 记录登录失败
                    if (!res.success) {
                        Log.w("LoginViewModel", "登录失败: " + res.message);
                    }
                } catch (Exception e) {
                    Log.e("LoginViewModel", "登录请求异常", e);
                    // Both the exception type and the thread flag are checked, so a cancellation
                    // surfacing as another exception type still reads as cancelled rather than as
                    // a request error.
                    if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                        // 恢复中断状态
                        Thread.currentThread().interrupt();
                        res = LoginResult.failure("登录已取消");
                    } else {
                        // Any other failure becomes a failure result whose message is built from
                        // the exception under the login-request label.
                        res = LoginResult.failure(BracketedText.fromException("登录请求", e).text);
                    }
                }
                return res;
            }
            default -> {
                String lockMac = (String) this.input;
                String[] deletedUsernames = (String[]) this.payload;
                // Prepared up front so the false branch and the catch block write the same failed
                // status.
                SyncStatus syncingStatus = SyncStatus.FAILED;

                CrossUserSyncManager manager = (CrossUserSyncManager) owner;
                ConcurrentHashMap<String, SyncStatus> stateCache = (ConcurrentHashMap<String, SyncStatus>) manager.stateCache;

                try {
                    int userCount = deletedUsernames.length;
                    // For lockMac "AA:BB" the key is "AA:BB_sync"; a null lockMac yields
                    // "null_sync" through string concatenation.
                    String syncKey = lockMac + "_sync";

                    // 设置同步状态为同步中
                    stateCache.put(syncKey, SyncStatus.SYNCING);

                    // 缓存待同步的用户列表，关联锁mac
                    ConcurrentHashMap<String, List<String>> syncTasks = (ConcurrentHashMap<String, List<String>>) manager.syncTasks;
                    // Arrays.asList gives a fixed-size list backed by the caller's array, so later
                    // changes to that array show through in the cached entry.
                    syncTasks.put(syncKey, Arrays.asList(deletedUsernames));

                    // 通知监听者同步状态变更
                    try {
                        ArrayList<IndexedEntry> listeners = (ArrayList<IndexedEntry>) manager.listeners;
                        for (final IndexedEntry listener : listeners) {
                            switch (listener.index) {
                                case 0 -> Objects.toString(SyncStatus.SYNCING);
                                default -> {
                                    SyncStatus syncingStatus2 = SyncStatus.SYNCING;
                                    // 只处理监听当前锁mac的Activity
                                    if (lockMac != null && lockMac.equalsIgnoreCase(((SharedPermissionsManageActivity) listener.owner).lockMac)) {
                                        Objects.toString(syncingStatus2);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CrossUserStateSync", "通知同步状态变更失败", e);
                    }

                    // 执行批量同步
                    boolean isSuccess = ((DeviceTransferHandler) manager.transferHandler).broadcastBatchUserUpdate(lockMac, deletedUsernames);

                    // On success the pending list is dropped; on failure it stays in syncTasks
                    // with a FAILED status, so the usernames still awaiting sync remain recorded.
                    if (isSuccess) {
                        // 更新缓存，广播成功
                        stateCache.put(syncKey, SyncStatus.SUCCESS);
                        syncTasks.remove(syncKey);

                        manager.broadcastSyncResult(lockMac, deletedUsernames, true, null);

                        // 通知监听者同步成功
                        manager.notifyActivities(lockMac, null, true);
                    } else {
                        stateCache.put(syncKey, syncingStatus);
                        String errorMsg = "批量更新用户状态失败";

                        // 同步失败，打印日志+广播+通知Activity刷新
                        Log.w("CrossUserStateSync", "多用户状态同步失败: lockMac=" + lockMac + ", error=" + errorMsg);
                        manager.broadcastSyncResult(lockMac, deletedUsernames, false, errorMsg);
                        manager.notifyActivities(lockMac, errorMsg, false);
                    }

                    // The primitive result is autoboxed to a Boolean, since get returns Object.
                    return isSuccess;
                } catch (Exception e) {
                    Log.e("CrossUserStateSync", "同步多用户状态异常: lockMac=" + lockMac, e);
                    // Rebuilds the key because syncKey is scoped to the try block; any exception
                    // from the state writes, listener lookup or transfer handler ends here, leaves
                    // syncTasks unchanged and returns false.
                    stateCache.put(lockMac + "_sync", syncingStatus);
                    CrossUserSyncManager crossUserSyncManager3 = (CrossUserSyncManager) owner;
                    String errorMsg2 = "同步异常: " + e.getMessage();

                    // 通知刷新Activity，广播失败
                    crossUserSyncManager3.broadcastSyncResult(lockMac, deletedUsernames, false, errorMsg2);
                    crossUserSyncManager3.notifyActivities(lockMac, errorMsg2, false);

                    return false;
                }
            }
        }
    }

}
