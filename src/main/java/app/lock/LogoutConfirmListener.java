/*
 * Handles the positive button of two confirmation dialogs built by MainMenuClickListener. Mode 0
 * shows a progress dialog that cannot be cancelled, then starts a background thread that sends a
 * request through the API client, with a ConnectStateMachine holding that dialog for the result.
 * Any other mode calls logout() on the shared checker.
 */
package app.lock;

import android.app.Dialog;
import android.content.DialogInterface;

import com.telrirel.bledemo.MainActivity;

import app.memory.EnhancedPermissionChecker;
import app.api.ApiClient;
import app.api.ApiRequester;
import app.sync.ConnectStateMachine;
import app.ble.tasks.TaskRunnable;
import session.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LogoutConfirmListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final EnhancedPermissionChecker checker;

    public LogoutConfirmListener(EnhancedPermissionChecker checker2, int i) {
        this.mode = i;
        this.checker = checker2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                EnhancedPermissionChecker checker2 = this.checker;
                // The checker's holder must be a MainActivity; the cast fails otherwise.
                MainActivity mainActivity = (MainActivity) checker2.holder;
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                dialogBuilder.setTitle("\u8bf7\u7a0d\u5019");
                dialogBuilder.setMessage("\u6b63\u5728\u6ce8\u9500\u8d26\u53f7...");
                // The dialog cannot be dismissed by back or outside taps, so it stays up until
                // dismissed in code; it is handed to the ConnectStateMachine below.
                dialogBuilder.setCancelable(false);
                Dialog dismissDialog = dialogBuilder.create();
                dismissDialog.show();
                SessionManager sessionManager = SessionManager.getInstance();
                ConnectStateMachine connectStateMachine = new ConnectStateMachine(checker2, 3, dismissDialog);
                sessionManager.getClass();
                ApiClient apiClient = ApiClient.getInstance();
                if (apiClient == null) {
                    try {
                        apiClient.init(mainActivity);
                    } catch (Exception e) {
                    }
                }
                if (apiClient != null) {
                    EnhancedPermissionChecker permissionChecker = new EnhancedPermissionChecker(sessionManager, connectStateMachine);
                    // The request runs on a new thread so the dialog click handler returns without
                    // waiting on the network.
                    new Thread(new TaskRunnable(new ApiRequester(apiClient), 2, permissionChecker)).start();
                    return;
                }
                // When no client is available, this message goes straight to the state machine and
                // no request is sent.
                connectStateMachine.onCommand("API客户端未初始化");
                return;
            default:
                this.checker.logout();
                return;
        }
    }
}
