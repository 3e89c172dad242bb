/*
 * Routes popup-menu item ids 1 to 6 for the main screen through one shared checker whose holder is
 * the MainActivity. Ids 1 and 2 open bundled HTML pages in a web view. Id 3 opens the update
 * screen behind a one-at-a-time flag, and ids 4 and 5 open confirmation dialogs whose positive
 * buttons hand off to LogoutConfirmListener. Id 6 opens feedback only when the session has a
 * phone. Handled ids return true; any other id returns false, so the menu event is not consumed.
 */
package app.lock;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.ui.AppUpdateActivity;
import com.telrirel.bledemo.ui.FeedbackActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import app.dispatch.ActionDispatcher;
import app.memory.EnhancedPermissionChecker;
import session.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class MainMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    public final EnhancedPermissionChecker checker;

    public MainMenuClickListener(EnhancedPermissionChecker checker) {
        this.checker = checker;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        EnhancedPermissionChecker checker = this.checker;
        // getClass() here only forces an early NullPointerException if the checker is null.
        checker.getClass();
        int itemId = item.getItemId();
        MainActivity mainActivity = (MainActivity) checker.holder;
        switch (itemId) {
            case 1:
                checker.openWebView("隐私政策", "privacy_policy.html");
                return true;
            case 2:
                checker.openWebView("服务协议", "user_agreement.html");
                return true;
            case 3:
                // checker.extra must hold an AtomicBoolean. compareAndSet(false, true) lets only
                // the first tap through while the flag is set, so repeated taps do not launch the
                // update screen twice.
                AtomicBoolean atomicBoolean = (AtomicBoolean) checker.extra;
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        mainActivity.startActivity(new Intent(mainActivity, AppUpdateActivity.class));
                        // After 500 ms, a dispatcher in mode 23 runs on the main looper with the
                        // checker.
                        new Handler(Looper.getMainLooper()).postDelayed(new ActionDispatcher(23, checker), 500L);
                    } catch (Exception e) {
                        Log.e("MenuManager", "打开应用升级页面失败", e);
                        // Clearing the flag after a failed launch lets the user tap the item
                        // again.
                        atomicBoolean.set(false);
                    }
                }
                return true;
            case 4:
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                dialogBuilder.setTitle("\u786e\u8ba4\u9000\u51fa");
                dialogBuilder.setMessage("\u9000\u51fa\u767b\u5f55\u540e\uff0c\u60a8\u9700\u8981\u91cd\u65b0\u767b\u5f55\u624d\u80fd\u4f7f\u7528\u5e94\u7528");
                // Mode 1 makes the confirm button call checker.logout() directly.
                dialogBuilder.setPositiveButton("\u786e\u8ba4\u9000\u51fa", new LogoutConfirmListener(checker, 1));
                dialogBuilder.setNegativeButton("\u53d6\u6d88", null);
                dialogBuilder.show();
                return true;
            case 5:
                MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(mainActivity);
                dialogBuilder2.setTitle("\u6ce8\u9500\u8d26\u53f7");
                dialogBuilder2.setMessage("\u6ce8\u9500\u8d26\u53f7\u662f\u4e0d\u53ef\u6062\u590d\u7684\u64cd\u4f5c\u3002\n\n\u6ce8\u9500\u540e\uff1a\n1. \u60a8\u7684\u6240\u6709\u4e2a\u4eba\u4fe1\u606f\u5c06\u88ab\u5220\u9664\n2. \u60a8\u7684\u6240\u6709\u95e8\u9501\u6743\u9650\u5c06\u88ab\u6e05\u9664\n3. \u60a8\u62e5\u6709\u7684\u6240\u6709\u7f51\u5173\u5c06\u88ab\u5220\u9664\n\n\u786e\u5b9a\u8981\u7ee7\u7eed\u5417\uff1f");
                // Mode 0 starts the progress-dialog and background-request flow in
                // LogoutConfirmListener.
                dialogBuilder2.setPositiveButton("\u786e\u8ba4\u6ce8\u9500", new LogoutConfirmListener(checker, 0));
                dialogBuilder2.setNegativeButton("\u53d6\u6d88", null);
                dialogBuilder2.show();
                return true;
            case 6:
                if (!SessionManager.getInstance().hasPhone()) {
                    // Toast duration 1 is LENGTH_LONG; the item still counts as handled, so true
                    // is returned.
                    Toast.makeText(mainActivity, "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4f7f\u7528\u53cd\u9988\u5efa\u8bae\u529f\u80fd", 1).show();
                    return true;
                }
                try {
                    mainActivity.startActivity(new Intent(mainActivity, FeedbackActivity.class));
                } catch (Exception e2) {
                    Log.e("MenuManager", "打开反馈建议页面失败", e2);
                    // Duration 0 is LENGTH_SHORT.
                    Toast.makeText(mainActivity, "\u65e0\u6cd5\u6253\u5f00\u53cd\u9988\u5efa\u8bae\u9875\u9762", 0).show();
                }
                return true;
            default:
                return false;
        }
    }
}
