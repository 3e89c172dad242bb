/*
 * Installs the submit handling for a permission-entry dialog once that dialog is on screen. The
 * constructor captures the dialog, its checkbox, three text fields and a selection set, and onShow
 * hands all of them unchanged to a SubmitPermissionListener attached to the positive button.
 */
package app.lock;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telrirel.bledemo.ui.PermissionManagementActivity;
import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final PermissionManagementActivity activity;
    public final CheckBox checkBox;
    public final AlertDialog dialogHolder;
    public final EditText macInput;
    public final EditText nameInput;
    public final EditText remarkInput;
    public final HashSet selectedSet;

    /**
     * Argument order differs from field order: the first EditText becomes nameInput, the second
     * macInput and the third remarkInput, so callers must pass them in that order.
     */
    public DialogShowListener(CheckBox checkBox, EditText editText, EditText editText2, EditText editText3, PermissionManagementActivity permissionManagementActivity, AlertDialog dialogHolder, HashSet hashSet) {
        this.activity = permissionManagementActivity;
        this.dialogHolder = dialogHolder;
        this.nameInput = editText;
        this.macInput = editText2;
        this.remarkInput = editText3;
        this.selectedSet = hashSet;
        this.checkBox = checkBox;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = PermissionManagementActivity.DEFAULT_MODE;
        PermissionManagementActivity permissionManagementActivity = this.activity;
        permissionManagementActivity.getClass();
        // getButton only returns the button once the dialog has been shown, which is why this
        // wiring happens in onShow rather than when the dialog is built.
        AlertDialog dialogHolder = this.dialogHolder;
        // Replace the dialog button's default handling so the dialog stays open until input is valid
        View button = dialogHolder.getButton(DialogInterface.BUTTON_POSITIVE);
        HashSet hashSet = this.selectedSet;
        CheckBox checkBox = this.checkBox;
        EditText editText = this.nameInput;
        EditText editText2 = this.macInput;
        EditText editText3 = this.remarkInput;
        button.setOnClickListener(new SubmitPermissionListener(checkBox, editText, editText2, editText3, permissionManagementActivity, dialogHolder, hashSet));
    }
}
