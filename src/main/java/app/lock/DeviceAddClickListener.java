/*
 * Handles two kinds of click, chosen by mode: mode 0 sends an SMS verification code for a phone
 * number typed on the permission-management screen, and any other mode runs the add-lock flow from
 * the scan screen. The generic constructor slots are cast to different types for each mode. The
 * add flow disables the dialog's positive button, stops scanning and joins six digits from the
 * inputs. It then checks the lock count for the device address and the network, and stores the
 * encoded password command and the device on the scan controller. Finally it arms a 13-second
 * timeout and connects, with a BleConnectCallback installed on the controller to receive the
 * outcome.
 */
package app.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.activity.ActivityHolder;
import app.ble.LockCodec;
import app.device3.EditTextHelper;
import app.dispatch.SortOrderManager;
import app.lock.callback.BleConnectCallback;
import app.lock.callback.DeviceOperation;
import app.lock.callback.OperationTimeoutRunnable;
import app.memory.AppPrefs;
import app.sync.PackageVersionHelper;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

import java.util.regex.Pattern;

public final class DeviceAddClickListener implements View.OnClickListener {
    /**
     * A value of 0 selects the verification-code branch; every other value selects the add-device
     * branch.
     */
    public final int mode;
    public final Activity host;
    /**
     * Cast to EditText in mode 0 and to AlertDialog otherwise; KeyEvent.Callback is only a
     * supertype both of them share.
     */
    public final KeyEvent.Callback target;
    /**
     * Holds a LinearLayout (the cooldown view) in mode 0 and an EditText array of digit boxes
     * otherwise.
     */
    public final Object data;
    /**
     * Holds a Button in mode 0 and a BluetoothDevice otherwise.
     */
    public final Object payload;

    public DeviceAddClickListener(Activity host, KeyEvent.Callback callback, Object data, Object payload, int mode) {
        this.mode = mode;
        this.host = host;
        this.target = callback;
        this.data = data;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback target = this.target;
        Object payload = this.payload;
        Object data = this.data;
        Activity host = this.host;

        switch (this.mode) {
            case 0:
                Button btn = (Button) payload;
                PermissionManagementActivity activity = (PermissionManagementActivity) host;
                
                // Trimmed, so input made only of whitespace counts as empty and gets the toast.
                String phoneNumbers = ((EditText) target).getText().toString().trim();
                
                if (phoneNumbers.isEmpty()) {
                    Toast.makeText(activity, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
                } else {
                    // Made visible before the request and hidden again if sendVerificationCode
                    // throws; the button and this view are also handed to the ActivityHolder built
                    // with mode 8.
                    View cooldownView = (LinearLayout) data;
                    cooldownView.setVisibility(View.VISIBLE);
                    try {
                        SortOrderManager.getInstance().sendVerificationCode(phoneNumbers,
                            new ActivityHolder(activity, btn, cooldownView, 8));
                    } catch (Exception e) {
                        Log.e("PermissionManagement", "\u53d1\u9001\u9a8c\u8bc1\u7801\u5f02\u5e38", e);
                        Toast.makeText(activity, "\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                        cooldownView.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                AlertDialog dialog = (AlertDialog) target;
                ScanActivity scanActivity = (ScanActivity) host;
                EditText[] inputs = (EditText[]) data;
                BluetoothDevice device = (BluetoothDevice) payload;
                
                try {
                    // -1 is AlertDialog's positive button. It is disabled to block repeat taps
                    // while the add runs, and any exception, such as a null button, is swallowed.
                    dialog.getButton(-1).setEnabled(false);
                } catch (Exception ignored) {}
                
                try {
                    // Scanning stops before connecting; a failure here does not abort the add.
                    scanActivity.stopScan();
                } catch (Exception ignored) {}

                // Takes the first character of each non-empty box, so each EditText acts as one
                // digit. Six boxes holding 1 to 6 give "123456", while one blank box yields five
                // characters and fails the check below.
                StringBuilder sb = new StringBuilder();
                for (EditText et : inputs) {
                    String text = (et.getText() != null) ? EditTextHelper.getTrimmedText(et) : "";
                    if (!text.isEmpty()) sb.append(text.charAt(0));
                }
                
                String finalPass = sb.toString();
                // Accepts exactly six ASCII digits; the length test short-circuits before the
                // regex runs.
                if (finalPass.length() == 6 && Pattern.compile("^[0-9]{6}$").matcher(finalPass).matches()) {
                    device.setPassword(finalPass);
                    
                    // 检查锁数量限制
                    AppPrefs lm = scanActivity.lockManager;
                    // With no lockManager the per-device limit check is skipped entirely.
                    if (lm != null) {
                        String bmac = device.getAddress();
                        // The count is refreshed before "count_" plus the address is read from
                        // prefs; six or more blocks the add.
                        lm.refreshCount(bmac);
                        if (((SharedPreferences) lm.prefs).getInt("count_" + bmac, 0) >= 6) {
                            AppPrefs lm2 = scanActivity.lockManager;
                            String ba = device.getAddress();
                            lm2.refreshCount(ba);
                            int usedCount = ((SharedPreferences) lm2.prefs).getInt("count_" + ba, 0);
                            // Clamped at zero, so a stored count of 7 gives max(0, -1) = 0 rather
                            // than a negative number.
                            int remain = Math.max(0, 6 - usedCount);
                            String devName = device.getName() != null ? device.getName() : "该设备";
                            String msg = scanActivity.getString(R.string.device_lock_limit_reached_format, devName, Integer.valueOf(remain));
                            // The dialog cannot be cancelled, so it closes only through its
                            // button, handled by DialogDismissListener mode 3.
                            new AlertDialog.Builder(scanActivity)
                                .setTitle(scanActivity.getString(R.string.device_lock_limit_dialog_title))
                                .setMessage(msg)
                                .setPositiveButton(scanActivity.getString(R.string.device_operation_understand), new DialogDismissListener(3))
                                .setCancelable(false)
                                .show();
                            try {
                                // After the limit dialog, the controller disconnects and the
                                // positive button is re-enabled so the user can try again.
                                scanActivity.scanController.disconnect();
                            } catch (Exception ignored) {}
                            try {
                                dialog.getButton(-1).setEnabled(true);
                            } catch (Exception ignored) {}
                            return;
                        }
                    }

                    // 生成任务 ID 和开始时间
                    String taskId = "add_device_" + device.getAddress() + "_" + System.currentTimeMillis();
                    long startTime = System.currentTimeMillis();
                    
                    ActivityHolder.getInstance().logStep(taskId, "开始设备添加流程");
                    PackageVersionHelper.logElapsed(startTime, "开始设备添加");

                    // On no network the logged flow is closed with endFlow, and the button is
                    // re-enabled only while the dialog is still showing.
                    if (!scanActivity.isNetworkConnected()) {
                        ActivityHolder.getInstance().logStep(taskId, "设备添加时网络检查失败");
                        ActivityHolder.getInstance().endFlow(taskId, "添加门锁流程");
                        Toast.makeText(scanActivity, "\u6dfb\u52a0\u8bbe\u5907\u9700\u8981\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT).show();
                        if (dialog.isShowing()) {
                            try {
                                dialog.getButton(-1).setEnabled(true);
                            } catch (Exception ignored) {}
                        }
                        return;
                    }

                    // Marks the scan screen as busy adding before any connection work starts.
                    scanActivity.addingDevice = true;
                    if (finalPass.length() == 6 && finalPass.matches("^[0-9]{6}$")) {
                        device.setPassword(finalPass);
                        device.getAddress();
                    }
                    device.getAddress();
                    
                    ActivityHolder.getInstance().logStep(taskId, "开始蓝牙连接和密码初始化");
                    PackageVersionHelper.logElapsed(startTime, "开始蓝牙连接");
                    
                    // 初始化密码操作
                    DeviceOperation so = scanActivity.scanController;
                    
                    // 设置初始化回调
                    BleConnectCallback callback = new BleConnectCallback(scanActivity, taskId, startTime, dialog, device, finalPass);
                    // Installed before connect() so events from this attempt reach this task's
                    // callback.
                    so.callback = callback;

                    // 启动密码初始化
                    try {
                        // From here on, bad input is reported through onInitFailure instead of a
                        // toast.
                        if (device.getAddress() == null || device.getAddress().isEmpty()) {
                            callback.onInitFailure("\u8bbe\u5907\u5730\u5740\u65e0\u6548");
                        } else if (device.getPassword() == null || device.getPassword().isEmpty()) {
                            callback.onInitFailure("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u540e\u91cd\u8bd5");
                        } else {
                            // Any earlier timeout is cancelled first so only one is pending.
                            // OperationTimeoutRunnable mode 5 then runs on the controller's
                            // handler after 13000 ms unless cancelled.
                            so.cancelTimeout();
                            
                            // 设置13秒超时
                            so.timeoutTask = new OperationTimeoutRunnable(so, 5);
                            so.handler.postDelayed(so.timeoutTask, 13000);

                            // 构建密码命令
                            String pwd = device.getPassword();
                            if (pwd == null || pwd.isEmpty()) {
                                so.cancelTimeout();
                                callback.onInitFailure("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u540e\u91cd\u8bd5");
                            } else {
                                // Both arguments carry the same six digits here, since the device
                                // password was just set to finalPass. A null or empty command
                                // cancels the timeout and fails.
                                byte[] pwdCommand = LockCodec.setPassword(finalPass, pwd);
                                if (pwdCommand == null || pwdCommand.length == 0) {
                                    so.cancelTimeout();
                                    callback.onInitFailure("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                } else {
                                    // 存储待发送的密码指令和设备信息
                                    so.pendingCommand = pwdCommand;
                                    // The command and device are stored on the controller before
                                    // connect() is called.
                                    so.device = device;

                                    // 连接设备
                                    so.connect(device);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception cancels the timeout, reports the failure and clears the
                        // stored command and device, so a later attempt starts from empty
                        // controller state.
                        Log.e("DeviceOperator", "\u521d\u59cb\u5316\u5bc6\u7801\u64cd\u4f5c\u5f02\u5e38", e);
                        so.cancelTimeout();
                        callback.onInitFailure("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                        so.pendingCommand = null;
                        so.device = null;
                    }
                } else {
                    // An invalid password shows the input hint as a toast and re-enables the
                    // positive button.
                    Toast.makeText(scanActivity, scanActivity.getString(R.string.device_password_input_placeholder), Toast.LENGTH_SHORT).show();
                    try {
                        dialog.getButton(-1).setEnabled(true);
                    } catch (Exception ignored) {}
                }
                break;
        }
    }
}
