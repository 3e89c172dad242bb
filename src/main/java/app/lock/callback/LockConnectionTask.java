/*
 * Runnable that acts on the result of the checks run before a lock is added from the scan screen.
 * If the lock is occupied, it ends the add-lock flow, records the check result, sorts the fixed
 * message into an ErrorType, logs it, and shows a dialog or a toast. If Bluetooth is not ready, it
 * ends the flow, queues a formatted Bluetooth error record for the background log writer, and
 * shows a Bluetooth dialog or toast. The error dialogs retry through ScanActionTask or
 * ConnectDeviceTask and reset the device row through ScanStatusTask. Only when both checks pass
 * does it open the password dialog.
 */
package app.lock.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.activity.ActivityHolder;
import app.dispatch.ActionDispatcher;
import app.ble.BluetoothErrorRecord;
import app.crash.DialogConfig;
import app.crash.ErrorLogger;
import app.crash.ErrorType;

import com.telrirel.bledemo.ScanActivity;

/**
 * 添加门锁前的检查结果处理：设备被占用、蓝牙预检查失败，或显示密码对话框。
 */
public final class LockConnectionTask implements Runnable {
    public final ScanActivity activity;
    public final boolean lockOccupied;           // 为 false 时表示设备已被占用
    public final String lockMac;                 // 锁的MAC地址
    public final String deviceAddress;           // 设备地址
    public final String userId;                  // 用户ID
    /**
     * When false, and the lock is not occupied, the Bluetooth failure branch runs and returns
     * early.
     */
    public final boolean bluetoothReady;         // 蓝牙准备是否完成
    public final BluetoothDevice bluetoothDevice;
    /**
     * Model-side device description, passed on unchanged to showPasswordDialog.
     */
    public final com.telrirel.bledemo.model.BluetoothDevice deviceInfo;

    public LockConnectionTask(ScanActivity activity, boolean lockOccupied, String lockMac, 
                              String deviceAddress, String userId, 
                              boolean bluetoothReady, BluetoothDevice bluetoothDevice, com.telrirel.bledemo.model.BluetoothDevice deviceInfo) {
        this.activity = activity;
        this.lockOccupied = lockOccupied;
        this.lockMac = lockMac;
        this.deviceAddress = deviceAddress;
        this.userId = userId;
        this.bluetoothReady = bluetoothReady;
        this.bluetoothDevice = bluetoothDevice;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void run() {
        if (!lockOccupied) {
            ActivityHolder.getInstance().logStep(lockMac, "设备已被他人占用");
            // Both failure paths log the step and end the add-lock flow for lockMac before
            // recording results or showing UI.
            ActivityHolder.getInstance().endFlow(lockMac, "添加门锁流程");

            // Records the check time under a failure key, then stores the device address and user
            // id under named keys.
            activity.dialogHelper.recordCheckTime("device_availability_check_failed");
            activity.dialogHelper.putResult(deviceAddress, "device_address");
            activity.dialogHelper.putResult(userId, "user_id");

            // Event 0 makes the dialog's retry action start a new scan.
            Runnable runnable = new ScanActionTask(activity, 0);

            DialogConfig error = ActivityHolder.buildDialogConfig("设备已被占用",
                    null,
                    runnable,
                    new ScanStatusTask(
                            activity,
                            deviceAddress,
                            2
                    )
            );
            
            long currentTime = System.currentTimeMillis();

            // 根据错误信息判断错误类型
            ErrorType errorType;
            // The message is a fixed literal. It contains none of the network keywords, but it
            // does contain "已被占用", so errorType is always DEVICE_OCCUPIED here. Order matters,
            // because the first matching test wins.
            String lowerMessage = "设备已被占用".toLowerCase();
            if (lowerMessage.contains("网络") || lowerMessage.contains("连接失败") || lowerMessage.contains("network")) {
                errorType = ErrorType.NETWORK_ERROR;
            } else if (lowerMessage.contains("已被占用") || lowerMessage.contains("occupied")) {
                errorType = ErrorType.DEVICE_OCCUPIED;
            } else if (lowerMessage.contains("权限") || lowerMessage.contains("permission") || lowerMessage.contains("403")) {
                errorType = ErrorType.PERMISSION_DENIED;
            } else if (lowerMessage.contains("认证") || lowerMessage.contains("授权") || lowerMessage.contains("401")) {
                errorType = ErrorType.AUTHENTICATION_FAILED;
            } else if (lowerMessage.contains("超时") || lowerMessage.contains("timeout")) {
                errorType = ErrorType.TIMEOUT;
            } else if (lowerMessage.contains("蓝牙") || lowerMessage.contains("bluetooth")) {
                errorType = ErrorType.BLUETOOTH_ERROR;
            } else if (lowerMessage.contains("验证") || lowerMessage.contains("validation")) {
                errorType = ErrorType.VALIDATION_ERROR;
            } else if (lowerMessage.contains("服务器") || lowerMessage.contains("server") || lowerMessage.contains("5")) {
                errorType = ErrorType.SERVER_ERROR;
            } else {
                errorType = ErrorType.UNKNOWN_ERROR;
            }

            int attemptCount = 1;
            // attemptCount is fixed at 1; the entry combines the type, the message, the device
            // address (under the lockMac label) and the user id.
            String clientErrorMessage = String.format("客户端错误处理: type=%s, message=%s, lockMac=%s, userId=%s, attemptCount=%d", 
                    errorType, "设备已被占用", deviceAddress, userId, attemptCount);
            // Written through the permission helper's ErrorLogger with code 7.
            activity.permissionHelper.errorLogger.log(7, clientErrorMessage);
            
            // 根据错误类型进行特殊处理
            switch (errorType) {
                case NETWORK_ERROR:
                    activity.permissionHelper.diagnosticContext.logTimeoutError("device_availability_check", deviceAddress);
                    break;
                case BLUETOOTH_ERROR:
                    activity.permissionHelper.diagnosticContext.logBluetoothError(deviceAddress, "CONNECTION_FAILED");
                    break;
                default:
                    break;
            }

            String title = error.title;
            // A title already set on the dialog config wins; otherwise it is chosen from
            // errorType.
            if (title == null) {
                switch (errorType) {
                    case NETWORK_ERROR:
                        title = "网络连接问题";
                        break;
                    case DEVICE_OCCUPIED:
                        title = "设备已被占用";
                        break;
                    case PERMISSION_DENIED:
                        title = "权限不足";
                        break;
                    case AUTHENTICATION_FAILED:
                        title = "认证失败";
                        break;
                    case TIMEOUT:
                        title = "操作超时";
                        break;
                    case BLUETOOTH_ERROR:
                        title = "蓝牙连接问题";
                        break;
                    case VALIDATION_ERROR:
                        title = "验证失败";
                        break;
                    case SERVER_ERROR:
                        title = "服务器错误";
                        break;
                    default:
                        title = "操作失败";
                        break;
                }
            }

            String message = error.message;
            // Same fallback rule for the body. Each typed message adds suggestions or possible
            // causes after a blank line.
            if (message == null) {
                switch (errorType) {
                    case NETWORK_ERROR:
                        message = "网络连接不稳定，请检查网络设置后重试。\n\n建议：\n• 检查WiFi或移动数据连接\n• 尝试切换网络\n• 稍后重试";
                        break;
                    case DEVICE_OCCUPIED:
                        message = "该门锁已经被其他用户添加。\n\n建议：\n• 寻找附近其他可用的门锁\n• 联系设备管理员获取使用权限\n• 确认是否选择了正确的设备";
                        break;
                    case PERMISSION_DENIED:
                        message = "您没有权限执行此操作。\n\n建议：\n• 联系设备管理员获取权限\n• 检查您的账户状态\n• 重新登录后重试";
                        break;
                    case AUTHENTICATION_FAILED:
                        message = "身份验证失败，请重新登录。\n\n可能原因：\n• 登录状态已过期\n• 账户信息已更改\n• 服务器认证异常";
                        break;
                    case TIMEOUT:
                        message = "操作超时，请重试。\n\n可能原因：\n• 网络连接较慢\n• 服务器响应延迟\n• 设备距离过远";
                        break;
                    case BLUETOOTH_ERROR:
                        message = "蓝牙连接出现问题。\n\n建议：\n• 检查蓝牙是否已开启\n• 确保设备在有效范围内\n• 重启蓝牙功能";
                        break;
                    case VALIDATION_ERROR:
                        message = "输入信息验证失败。\n\n建议：\n• 检查输入格式是否正确\n• 确认所有必填项已填写\n• 重新输入后重试";
                        break;
                    case SERVER_ERROR:
                        message = "服务器暂时不可用，请稍后重试。\n\n建议：\n• 稍等几分钟后重试\n• 检查应用是否需要更新\n• 联系技术支持";
                        break;
                    default:
                        message = "设备已被占用";
                        break;
                }
            }

            // A dialog is preferred over a toast; if neither flag is set, the failure is only
            // logged and nothing is shown.
            if (error.shouldShowDialog) {
                activity.permissionHelper.showDialog(title, message, error);
            } else if (error.shouldShowToast) {
                activity.permissionHelper.showToast(message);
            }
        } else {
            if (!bluetoothReady) {
                ActivityHolder.getInstance().logStep(lockMac, "蓝牙连接预检查失败");
                ActivityHolder.getInstance().endFlow(lockMac, "添加门锁流程");

                activity.dialogHelper.recordCheckTime("bluetooth_precheck_failed");
                activity.dialogHelper.putResult(deviceAddress, "device_address");

                // Retry reruns addLock for the same device through ConnectDeviceTask; event 3
                // resets the list row in the same way as event 2.
                DialogConfig error = ActivityHolder.buildDialogConfig("蓝牙连接问题",
                        null,
                        new ConnectDeviceTask(activity, bluetoothDevice, 0),
                        new ScanStatusTask(
                                activity,
                                deviceAddress,
                                3
                        )
                );

                // The record carries address, code, message and timestamp; its toString output is
                // what gets logged.
                BluetoothErrorRecord record = new BluetoothErrorRecord();
                record.deviceAddress = deviceAddress;
                record.errorCode = "CONNECTION_FAILED";
                record.errorMessage = "无法与设备建立稳定连接";
                record.timestamp = System.currentTimeMillis();
                ErrorLogger errorLogger = activity.permissionHelper.errorLogger;
                // The entry is formatted here on the calling thread and written out later by
                // ActionDispatcher 8 on the executor, so the offer must come before execute.
                String entry = errorLogger.formatLogLine(1, record.toString());
                Log.e("ErrorLogger", "蓝牙错误: " + record);
                // 加入待写队列，由后台线程写出
                ((java.util.concurrent.ConcurrentLinkedQueue<String>) errorLogger.queue).offer(entry);
                ((java.util.concurrent.ExecutorService) errorLogger.extra).execute(new ActionDispatcher(8, errorLogger));
                activity.permissionHelper.diagnosticContext.logBluetoothError(deviceAddress, "CONNECTION_FAILED");

                String message = "无法与设备建立稳定连接";
                // The key is a constant, so the CONNECTION_FAILED case always replaces the default
                // text with the out-of-range or occupied hint.
                switch ("CONNECTION_FAILED".toUpperCase()) {
                    case "SCAN_FAILED":
                        message = "蓝牙扫描失败，请检查蓝牙权限和设备状态";
                        break;
                    case "TIMEOUT":
                        message = "蓝牙操作超时，请确保设备距离足够近";
                        break;
                    case "CONNECTION_FAILED":
                        message = "无法连接到设备，请确保设备在范围内且未被其他设备占用";
                        break;
                    case "GATT_ERROR":
                        message = "蓝牙通信错误，请重试或重启蓝牙";
                        break;
                    default:
                        break;
                }

                // The title is passed as a literal here rather than read from error.title.
                if (error.shouldShowDialog) {
                    activity.permissionHelper.showDialog("蓝牙连接问题", message, error);
                } else if (error.shouldShowToast) {
                    activity.permissionHelper.showToast(message);
                }
                // Returning here keeps the password dialog from opening after a Bluetooth failure.
                return;
            }

            // Reached only when lockOccupied and bluetoothReady are both true.
            ActivityHolder.getInstance().logStep(lockMac, "所有验证通过，准备显示密码对话框");
            activity.showPasswordDialog(bluetoothDevice, deviceInfo, lockMac);
        }
    }
}
