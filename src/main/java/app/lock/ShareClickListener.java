/*
 * Handles the two buttons of the lock-sharing screen, each debounced per lock MAC through
 * MultiCallback. Mode 0 opens the phone contact picker when READ_CONTACTS is granted and requests
 * that permission otherwise. Any other mode checks the phone number, the time window and the
 * chosen permission kinds, then disables the share button. It sends the share directly when a
 * binding code or controller id is known. When only the access API and MAC are available, it first
 * fetches the lock detail; otherwise it sends a local-only share. Failures found before the button
 * is disabled only show a toast; later ones also re-enable the button.
 */
package app.lock;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.device3.EditTextHelper;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;
import session.SessionManager;

import java.util.Calendar;

/**
 * 选择联系人 / 确认分享 的点击回调
 * mode 0 = 选择联系人, 其他 = 确认分享
 */
public final class ShareClickListener implements View.OnClickListener {
    public final int mode;
    public final LockPermissionShareActivity activity;

    public ShareClickListener(LockPermissionShareActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {  // 选择联系人
                int userIndex = LockPermissionShareActivity.DEFAULT_INDEX;
                LockPermissionShareActivity act = activity;
                // Debounce keys are per lock, uppercased, and use unknown when the MAC is null. A
                // tap is dropped when tryAcquireDebounce refuses the key.
                String mnac = act.lockMac != null ? act.lockMac.toUpperCase() : "unknown";
                if (!MultiCallback.getInstance().tryAcquireDebounce("select_contact_" + mnac)) break;
                // 0 is PackageManager.PERMISSION_GRANTED.
                if (ContextCompat.checkSelfPermission(act, "android.permission.READ_CONTACTS") == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    act.resultLauncher.launch(intent);
                } else {
                    act.secondResultLauncher.launch("android.permission.READ_CONTACTS");
                }
                break;
            }
            default: {  // 确认分享
                int cnt = LockPermissionShareActivity.DEFAULT_INDEX;
                LockPermissionShareActivity act = activity;
                String mnac = act.lockMac != null ? act.lockMac.toUpperCase() : "unknown";
                if (!MultiCallback.getInstance().tryAcquireDebounce("share_permission_" + mnac)) break;
                // The number must be non-empty and then match 11 digits: 1, then a digit from 3 to
                // 9, then nine more. A second digit of 2 fails.
                String phone = EditTextHelper.getTrimmedText(act.userInput);
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(act, "请输入被分享人的手机号", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 校验手机号格式
                if (phone == null || !phone.matches("^1[3-9]\\d{9}$")) {
                    Toast.makeText(act, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 禁止分享给自己
                String currentUserPhone = (String) SessionManager.getInstance().userPhone;
                // An exact string comparison with the session phone. With no session phone, this
                // check is skipped.
                if (currentUserPhone != null && currentUserPhone.equals(phone)) {
                    Toast.makeText(act, "不能分享权限给自己", Toast.LENGTH_SHORT).show();
                    break;
                }
                act.shareButton.setEnabled(false);
                act.shareButton.setText("分享中...");
                act.tipText.setVisibility(View.VISIBLE);
                act.tipText.setText("正在分享...");
                // 限时分享：根据选择的起止时间计算有效期
                if (act.modeOption.isChecked()) {
                    // Timed share: all times are epoch seconds truncated to the minute, and the
                    // start defaults to now.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long startEpochSec = cal.getTimeInMillis() / 1000;
                    Calendar endCal = Calendar.getInstance();
                    // The month picker is 1-based while Calendar months are 0-based, hence the -1:
                    // picker value 3 means March, which is Calendar value 2.
                    endCal.set(
                            act.endYearPicker.getValue(),
                            act.endMonthPicker.getValue() - 1,
                            act.endDayPicker.getValue(),
                            act.endHourPicker.getValue(),
                            act.endMinutePicker.getValue(), 0);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MILLISECOND, 0);
                    long endEpochSec = endCal.getTimeInMillis() / 1000;
                    // When exclusiveCheck is unticked, the user's chosen start time is validated
                    // against now.
                    if (!act.exclusiveCheck.isChecked()) {
                        Calendar startCal = Calendar.getInstance();
                        startCal.set(
                                act.startYearPicker.getValue(),
                                act.startMonthPicker.getValue() - 1,
                                act.startDayPicker.getValue(),
                                act.startHourPicker.getValue(),
                                act.startMinutePicker.getValue(), 0);
                        startCal.set(Calendar.SECOND, 0);
                        startCal.set(Calendar.MILLISECOND, 0);
                        long selectedEpochSec = startCal.getTimeInMillis() / 1000;
                        // diff is how far the chosen start lies before now. With now 10:05, a
                        // start of 10:00 gives 300, above 180, and is rejected. A start of 10:04
                        // gives 60, which is accepted but keeps now as the start. A start of 10:10
                        // gives -300, so the start becomes 10:10.
                        long diff = startEpochSec - selectedEpochSec;
                        if (diff > 180) {
                            Toast.makeText(act, "起始时间不能早于当前时间超过3分钟",
                                    Toast.LENGTH_SHORT).show();
                            act.shareButton.setEnabled(true);
                            act.shareButton.setText("分享门锁权限");
                            break;
                        }
                        if (diff <= 0) startEpochSec = selectedEpochSec;
                        // The end must be strictly after the effective start.
                        if (endEpochSec <= startEpochSec) {
                            Toast.makeText(act, "结束时间必须晚于起始时间",
                                    Toast.LENGTH_SHORT).show();
                            act.shareButton.setEnabled(true);
                            act.shareButton.setText("分享门锁权限");
                            break;
                        }
                    } else {
                        if (endEpochSec <= startEpochSec) {
                            Toast.makeText(act, "结束时间必须晚于当前时间",
                                    Toast.LENGTH_SHORT).show();
                            act.shareButton.setEnabled(true);
                            act.shareButton.setText("分享门锁权限");
                            break;
                        }
                        // With exclusiveCheck ticked, the end is checked against now and the start
                        // is then sent as 0.
                        startEpochSec = 0;
                    }
                    // boundCheck is the remote-unlock kind that needs a gateway; at least one of
                    // the two kinds is required.
                    boolean localChecked = act.localCheck.isChecked();
                    boolean boundChecked = act.boundCheck.isChecked();
                    if (!localChecked && !boundChecked) {
                        Toast.makeText(act, "请至少选择一种权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                        break;
                    }
                    // Remote sharing is refused only when no binding is known at all: not bound,
                    // no binding code and no controller id.
                    if (boundChecked && !act.bound &&
                            TextUtils.isEmpty(act.bindingCode) && act.controllerId <= 0) {
                        Toast.makeText(act, "门锁未绑定蓝牙网关，无法分享远程开锁权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                        break;
                    }
                    // A known binding code or controller id lets the share be sent immediately.
                    if (!TextUtils.isEmpty(act.bindingCode) || act.controllerId > 0) {
                        act.sendPermission(phone, localChecked, endEpochSec,
                                startEpochSec, boundChecked);
                    } else if (act.accessApi != null && !TextUtils.isEmpty(act.lockMac)) {
                        String senderId = (String) SessionManager.getInstance().userId;
                        // With no logged-in user, the sender id falls back to the Android ID.
                        if (TextUtils.isEmpty(senderId)) {
                            senderId = android.provider.Settings.Secure.getString(act.getContentResolver(),
                                    android.provider.Settings.Secure.ANDROID_ID);
                        }
                        boolean finalLocalChecked = localChecked;
                        long finalEndEpochSec = endEpochSec;
                        long finalStartEpochSec = startEpochSec;
                        boolean finalBoundChecked = boundChecked;
                        // The lock detail is requested from the server, and GatewayLookupCallback
                        // carries the already validated arguments for the reply.
                        act.accessApi.getLockDetail(
                                act.lockMac, senderId,
                                new GatewayLookupCallback(
                                        act, phone, finalLocalChecked,
                                        finalEndEpochSec, finalStartEpochSec, finalBoundChecked));
                    } else if (boundChecked) {
                        // Without the API or MAC a remote share stops here; a local-only share is
                        // sent directly below.
                        Toast.makeText(act, "门锁未绑定蓝牙网关，无法分享远程开锁权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                    } else {
                        act.sendPermission(phone, localChecked, endEpochSec, startEpochSec, boundChecked);
                    }
                } else {
                    // Permanent share: the start is now, truncated to the minute, and the end is
                    // sent as 0.
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    long startEpochSec = now.getTimeInMillis() / 1000;
                    boolean localChecked = act.localCheck.isChecked();
                    boolean boundChecked = act.boundCheck.isChecked();
                    if (!localChecked && !boundChecked) {
                        Toast.makeText(act, "请至少选择一种权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                        break;
                    }
                    if (boundChecked && !act.bound &&
                            TextUtils.isEmpty(act.bindingCode) && act.controllerId <= 0) {
                        Toast.makeText(act, "门锁未绑定蓝牙网关，无法分享远程开锁权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                        break;
                    }
                    if (!TextUtils.isEmpty(act.bindingCode) || act.controllerId > 0) {
                        act.sendPermission(phone, localChecked, 0, startEpochSec, boundChecked);
                    } else if (act.accessApi != null && !TextUtils.isEmpty(act.lockMac)) {
                        String senderId = (String) SessionManager.getInstance().userId;
                        if (TextUtils.isEmpty(senderId)) {
                            senderId = android.provider.Settings.Secure.getString(act.getContentResolver(),
                                    android.provider.Settings.Secure.ANDROID_ID);
                        }
                        boolean finalLocalChecked = localChecked;
                        long finalStart = startEpochSec;
                        boolean finalBoundChecked = boundChecked;
                        // GatewayResponseHandler takes no end time, unlike the handler used in the
                        // timed branch.
                        act.accessApi.getLockDetail(
                                act.lockMac, senderId,
                                new GatewayResponseHandler(
                                        act, phone, finalLocalChecked,
                                        finalStart, finalBoundChecked));
                    } else if (boundChecked) {
                        Toast.makeText(act, "门锁未绑定蓝牙网关，无法分享远程开锁权限",
                                Toast.LENGTH_SHORT).show();
                        act.shareButton.setEnabled(true);
                        act.shareButton.setText("分享门锁权限");
                    } else {
                        act.sendPermission(phone, localChecked, 0, startEpochSec, boundChecked);
                    }
                }
                break;
            }
        }
    }
}
