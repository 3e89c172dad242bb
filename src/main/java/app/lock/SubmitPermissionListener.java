/*
 * Checks the add-permission dialog's input, then either shares at once or first verifies a code. A
 * user id without the 11-digit mobile shape goes straight to sharePermissions. One with that shape
 * needs a non-empty code, which a BackgroundTask on a new thread checks through the DeviceApi held
 * by SortOrderManager. Without a DeviceApi the DiagnosticContext is told the code does not exist
 * or has expired.
 */
package app.lock;

import android.widget.Toast;

import com.telrirel.bledemo.ui.PermissionManagementActivity;

public final class SubmitPermissionListener implements android.view.View.OnClickListener {
    public final PermissionManagementActivity activity;
    public final android.widget.EditText userIdInput;
    public final android.widget.EditText nameInput;
    public final android.widget.EditText codeInput;
    /**
     * The dialog being submitted, which is passed on to sharePermissions or to the
     * DiagnosticContext.
     */
    public final androidx.appcompat.app.AlertDialog callback;
    public final java.util.HashSet selected;
    public final android.widget.CheckBox checkBox;

    public SubmitPermissionListener(android.widget.CheckBox checkBox, android.widget.EditText userIdInput, android.widget.EditText nameInput, android.widget.EditText codeInput, PermissionManagementActivity activity, androidx.appcompat.app.AlertDialog holder, java.util.HashSet selected) {
        this.activity = activity;
        this.userIdInput = userIdInput;
        this.nameInput = nameInput;
        this.codeInput = codeInput;
        this.callback = holder;
        this.selected = selected;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(android.view.View v) {
        int i = PermissionManagementActivity.DEFAULT_MODE;

        PermissionManagementActivity outer = this.activity;
        android.widget.EditText li = this.userIdInput;
        android.widget.EditText remark = this.nameInput;
        android.widget.EditText verify = this.codeInput;
        androidx.appcompat.app.AlertDialog dh = this.callback;
        java.util.HashSet selected = this.selected;
        android.widget.CheckBox cb = this.checkBox;

        // All three inputs are trimmed before the checks, so a user id of only spaces counts as
        // empty.
        String code = app.device3.EditTextHelper.getTrimmedText(li);
        String nameTrim = app.device3.EditTextHelper.getTrimmedText(remark);
        String verifyCode = app.device3.EditTextHelper.getTrimmedText(verify);

        if (code.isEmpty()) {
            Toast.makeText(outer, "请输入用户ID", 0).show();
            return;
        }

        // The pattern accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more.
        // For example, 13812345678 needs a code, while 12812345678 or any 10-digit id is shared at
        // once.
        if (!code.matches("^1[3-9]\\d{9}$")) {
            outer.sharePermissions(dh, code, nameTrim, selected, cb.isChecked(), outer.controllerId);
        } else {
            if (verifyCode.isEmpty()) {
                Toast.makeText(outer, "请输入验证码", 0).show();
                return;
            }
            app.dispatch.SortOrderManager mgr = app.dispatch.SortOrderManager.getInstance();
            app.crash.DiagnosticContext ctx = new app.crash.DiagnosticContext(
                    outer, dh, code, nameTrim, selected, cb, 5);
            if (mgr.data != null) {
                // The verification runs off the UI thread, and its outcome goes to a
                // ResponseHandler of kind 1 that wraps ctx.
                new Thread(new app.api.BackgroundTask(
                        (app.api.DeviceApi) mgr.data,
                        code,
                        verifyCode,
                        new app.lock.sync.ResponseHandler(1, ctx),
                        6)).start();
            } else {
                // A locally cached entry cannot be used as a verification result
                if (((java.util.HashMap) mgr.extra).get(code) != null) {
                    throw new ClassCastException();
                }
                ctx.onFailure("验证码不存在或已过期");
            }
        }
    }
}
