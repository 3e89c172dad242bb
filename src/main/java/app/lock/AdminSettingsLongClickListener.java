/*
 * Long-press handler that opens a dialog for editing one hex value kept in the "admin_config"
 * shared preferences. It builds a single-line text field and prefills it with the stored
 * "unlock_token_secret_hex" entry when reading works. It then shows the field in a Material dialog
 * whose positive button gets a DialogClickListener in mode 0, which is given both the activity and
 * the field to act on the entered text. The negative button has no listener, so cancelling only
 * dismisses.
 */
package app.lock;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;


import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AdminSettingsLongClickListener implements View.OnLongClickListener {
    public final BleProvisioningActivity activity;

    public AdminSettingsLongClickListener(BleProvisioningActivity bleProvisioningActivity) {
        this.activity = bleProvisioningActivity;
    }

    @Override
    public final boolean onLongClick(View v) {
        BleProvisioningActivity bleProvisioningActivity = this.activity;
        bleProvisioningActivity.getClass();
        EditText editText = new EditText(bleProvisioningActivity);
        editText.setHint("unlock_token_secret_hex");
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        try {
            // Mode 0 is private access, and a missing key returns the empty default, so the field
            // then starts blank; any exception while reading is swallowed so the dialog still
            // opens.
            String string = bleProvisioningActivity.getSharedPreferences("admin_config", 0).getString("unlock_token_secret_hex", "");
            if (string != null) {
                editText.setText(string);
            }
        } catch (Exception e) {
        }
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(bleProvisioningActivity);
        dialogBuilder.setTitle("管理员设置");
        dialogBuilder.setMessage("设置网关令牌密钥（十六进制，不对普通用户展示）");
        dialogBuilder.setView(editText);
        dialogBuilder.setPositiveButton("保存", new DialogClickListener(bleProvisioningActivity, editText, 0));
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.show();
        // Returning true marks the long press as consumed.
        return true;
    }
}
