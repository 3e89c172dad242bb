/*
 * One click listener, chosen by mode, for the buttons on the device settings screen. Save
 * validates the name, parses the three timings, joins the six PIN cells and then calls either
 * changePassword or updateDeviceSettings on the activity. Cancel finishes the activity. Delete
 * opens a confirmation dialog whose positive button is a DeviceConfigDialogClick. The confirm
 * button is disabled at the start of a save and re-enabled on each failure path. On the two
 * success calls it is left disabled, and those activity methods take over.
 */
package app.lock.callback;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.lock.DialogDismissListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telrirel.bledemo.DeviceConfigActivity;

// 按钮点击监听器 (共用类型)
public final class DeviceConfigButtonClick implements View.OnClickListener {

    public final DeviceConfigActivity activity;
    public final int mode; // 0=保存配置, 1=取消, 2=删除操作

    public DeviceConfigButtonClick(DeviceConfigActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        DeviceConfigActivity a = this.activity;
        switch (mode) {
            case 0:
                // 保存配置
                saveDeviceConfig(a);
                break;
            case 1:
                // 取消
                a.finish();
                break;
            default:
                // 删除操作
                handleDeleteDevice(a);
                break;
        }
    }

    private void saveDeviceConfig(DeviceConfigActivity a) {
        Log.e("DeviceConfigActivity", "===== 确认按钮被点击了！！！=====");
        // Disabled first so a second tap cannot start another save while this one runs.
        a.setConfirmEnabled(false);
        try {
            String name = a.nameInput.getText() != null ? a.nameInput.getText().toString().trim() : "";
            if (TextUtils.isEmpty(name)) {
                Log.e("DeviceConfigActivity", "名称为空，返回");
                Toast.makeText(a, a.getString(2131755127), Toast.LENGTH_SHORT).show();
                a.setConfirmEnabled(true);
            } else {
                // parseInt throws on empty or non-numeric text. The catch below then shows a toast
                // and re-enables the button.
                int openTime = Integer.parseInt(a.openTimeText.getText().toString());
                int waitTime = Integer.parseInt(a.waitTimeText.getText().toString());
                int closeTime = Integer.parseInt(a.closeTimeText.getText().toString());
                int attribute = a.attributeSwitch.isChecked() ? 1 : 0;

                EditText[] digitInputs = {
                        a.digitInput1, a.digitInput2, a.digitInput3,
                        a.digitInput4, a.digitInput5, a.digitInput6
                };
                StringBuilder sb = new StringBuilder();
                // Null or blank cells are skipped, so the digits join without gaps. For example,
                // cells "1", "", "3" give "13", whose length of 2 is then rejected.
                for (int i = 0; i < 6; i++) {
                    EditText et = digitInputs[i];
                    if (et != null && et.getText() != null) {
                        String digit = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(digit)) {
                            sb.append(digit);
                        }
                    }
                }
                String newPassword = sb.toString();
                // Accepts either no password at all or exactly six characters. Anything else shows
                // a toast and re-enables the button.
                if (TextUtils.isEmpty(newPassword) || newPassword.length() == 6) {
                    String oldPassword = a.device.getPassword();
                    // The password counts as changed whenever the new value differs from the
                    // stored one. A null old password with a non-empty new one changes it, and
                    // null with empty only updates settings. A stored "123456" with empty cells
                    // also takes the change path, passing an empty new password.
                    if (oldPassword == null ? !TextUtils.isEmpty(newPassword) : !oldPassword.equals(newPassword)) {
                        a.changePassword(oldPassword, newPassword, name, openTime, waitTime, closeTime, attribute);
                    } else {
                        a.updateDeviceSettings(name, openTime, waitTime, closeTime, attribute);
                    }
                } else {
                    Toast.makeText(a, "密码必须是6位数字", Toast.LENGTH_SHORT).show();
                    a.setConfirmEnabled(true);
                }
            }
        } catch (Exception e) {
            Toast.makeText(a, "修改失败，请重试", Toast.LENGTH_SHORT).show();
            Log.e("DeviceConfigActivity", "修改门锁参数异常", e);
            a.setConfirmEnabled(true);
        }
    }

    private void handleDeleteDevice(DeviceConfigActivity a) {
        String lockMac = a.device.getAddress();
        // Owners are offered removal of the whole device (mode 0). Other users are offered removal
        // of only their own permission (mode 1).
        if (a.ownerCheckPending ? a.isOwner : a.isOwner) {
            try {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
                builder.setTitle(a.getString(2131755109));
                builder.setMessage(a.getString(2131755105));
                builder.setNegativeButton(a.getString(2131755073),
                        new DialogDismissListener(1));
                builder.setPositiveButton(a.getString(2131755103),
                        new DeviceConfigDialogClick(a, 0));
                builder.show();
            } catch (Exception e) {
                Toast.makeText(a, "删除门锁操作异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
                builder.setTitle("删除我的权限");
                builder.setMessage("确定要删除您对此门锁的权限吗？删除后您将无法再使用此门锁。");
                builder.setNegativeButton(a.getString(2131755073),
                        new DialogDismissListener(2));
                builder.setPositiveButton("删除", new DeviceConfigDialogClick(a, 1));
                builder.show();
            } catch (Exception e) {
                Toast.makeText(a, "删除权限操作异常", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
