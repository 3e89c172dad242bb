/*
 * Handles clicks for many screens with one listener class: the int kind chosen at construction
 * picks a branch of onClick, and target holds the object that branch casts and acts on. A kind
 * paired with the wrong target type throws a ClassCastException on the first click. Most branches
 * check form input or session state first and stop with a toast or posted error on the first
 * failure. The work itself is then done in the UI, by starting an activity, or by handing off to a
 * new Thread, a repository call or the MQTT manager. Results from those hand-offs come back
 * through separate callback objects. Shared state is read from singletons such as SessionManager,
 * ApiClient, RemoteControllerManager, MqttManager and DeviceListManager.
 */
package app.lock;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiClient;
import app.api.BackgroundTask2;
import app.api.DeviceApi;
import app.api.LockApi;
import app.api.UnlockTokenTask;
import app.slot.SlotConfigState;
import app.device2.FormViewModel;
import app.device3.EditTextHelper;
import app.dispatch.MqttManager;
import app.dispatch.ResultHandler;
import app.bridge.ActivityResultHandler;
import app.login.LoginUIManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import app.storage.DeviceListManager;
import app.sync.GatewayWifiConfigHelper;
import app.unlock.UnlockTokenCallback;
import app.util.LogUtil;
import session.SessionManager;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.model.DeviceState;
import com.telrirel.bledemo.ui.BleProvisioningActivity;
import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;
import com.telrirel.bledemo.ui.LockAssociationActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.LockPermissionShareActivity;
import com.telrirel.bledemo.ui.PermissionManagementActivity;
import com.telrirel.bledemo.ui.RemoteControllerListActivity;
import com.telrirel.bledemo.ui.RemoteUnlockActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;
import com.telrirel.bledemo.ui.SlotConfigActivity;
import com.telrirel.bledemo.ui.TestRemoteUnlockActivity;

import info.mqtt.android.service.MqttAndroidClient;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is attached per view, and all its behaviour depends on the pair (kind, target)
 * fixed in the constructor; nothing in the listener changes after construction.
 */
public final class ActivityActionListener implements View.OnClickListener {
    /**
     * Values 0 to 14 each select a named branch of onClick; any other value falls to the default
     * branch, which toggles password visibility on a TextInputLayout.
     */
    public final int kind;
    /**
     * Cast differently in each branch, for example to FirmwareUpgradeActivity for kind 0 and to
     * AutoCompleteTextView for kind 14, so its runtime type must match the kind.
     */
    public final Object target;

    /**
     * The second argument is ignored, and the parameter order is (target, ignored, kind), the
     * reverse of the other constructor's (kind, target).
     */
    public ActivityActionListener(Object target, Object unused, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public ActivityActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Every branch runs on the UI thread; branches that do network work start a Thread or pass
        // a callback, so their outcome appears later.
        switch (this.kind) {
            // Firmware upgrade: the checked radio button's Integer tag is an index into
            // firmwareList, whose entry gives the file name and URL to send.
            case 0: {
                FirmwareUpgradeActivity firmwareupgradeactivity = (FirmwareUpgradeActivity) this.target;
                int selectedRadioId = firmwareupgradeactivity.firmwareGroup.getCheckedRadioButtonId();
                // A getCheckedRadioButtonId result of -1 means no button in the group is checked.
                if (selectedRadioId == -1) {
                    Toast.makeText(firmwareupgradeactivity, "\u8bf7\u5148\u9009\u62e9\u8981\u5347\u7ea7\u7684\u56fa\u4ef6\u7248\u672c", Toast.LENGTH_SHORT).show();
                    break;
                }
                RadioButton selectedRadio = (RadioButton) firmwareupgradeactivity.findViewById(selectedRadioId);
                if (selectedRadio == null) {
                    Toast.makeText(firmwareupgradeactivity, "\u9009\u62e9\u56fa\u4ef6\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = selectedRadio.getTag();
                // The instanceof test also rejects null, so a missing or non-Integer tag gets the
                // same error toast.
                if (tag == null || !(tag instanceof Integer)) {
                    Toast.makeText(firmwareupgradeactivity, "\u56fa\u4ef6\u4fe1\u606f\u65e0\u6548", Toast.LENGTH_SHORT).show();
                    break;
                }
                int firmwareIndex = ((Integer) tag).intValue();
                try {
                    // getJSONObject throws JSONException for an index outside the array, which the
                    // catch below turns into a toast.
                    JSONObject obj = firmwareupgradeactivity.firmwareList.getJSONObject(firmwareIndex);
                    String fileName = obj.optString("filename", "");
                    String firmwareUrl = obj.optString("url", "");
                    ApiClient apiclient = ApiClient.getInstance();
                    String baseUrl = apiclient.baseUrl;
                    // The base URL is loaded from config on demand when still empty, so the
                    // resolution below has a prefix to use.
                    if (TextUtils.isEmpty(baseUrl)) {
                        apiclient.loadConfig(firmwareupgradeactivity);
                        baseUrl = apiclient.baseUrl;
                    }
                    // Relative URLs are resolved against the server base URL; plain HTTP is refused
                    if (TextUtils.isEmpty(firmwareUrl)) {
                        firmwareUrl = baseUrl + "/api/firmware/" + fileName;
                    } else if (firmwareUrl.startsWith("/")) {
                        firmwareUrl = baseUrl + firmwareUrl;
                    } else if (!firmwareUrl.startsWith("http://") && !firmwareUrl.startsWith("https://")) {
                        firmwareUrl = baseUrl + "/" + firmwareUrl;
                    } else if (firmwareUrl.startsWith("http://")) {
                        Toast.makeText(firmwareupgradeactivity, "\u9519\u8bef\uff1a\u56fa\u4ef6URL\u4f7f\u7528HTTP\u534f\u8bae\u4e0d\u5b89\u5168\uff0c\u8bf7\u4f7f\u7528HTTPS", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // This second test covers URLs built from baseUrl, whose scheme is not checked
                    // above; a base URL that does not start with https is rejected here.
                    if (!firmwareUrl.startsWith("https://")) {
                        Log.e("FirmwareUpgrade", "\u56fa\u4ef6URL\u4e0d\u662fHTTPS: ".concat(firmwareUrl));
                        Toast.makeText(firmwareupgradeactivity, "\u9519\u8bef\uff1a\u56fa\u4ef6URL\u5fc5\u987b\u662fHTTPS\u534f\u8bae", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The UI goes into its busy state before the thread starts; nothing in this
                    // branch re-enables the upgrade button.
                    firmwareupgradeactivity.progressBar.setVisibility(View.VISIBLE);
                    firmwareupgradeactivity.statusText.setText("\u6b63\u5728\u53d1\u9001\u5347\u7ea7\u547d\u4ee4...");
                    firmwareupgradeactivity.upgradeButton.setEnabled(false);
                    // FirmwareOtaTask gets the activity and the final https URL, with code 0, and
                    // runs off the main thread.
                    new Thread(new FirmwareOtaTask(firmwareupgradeactivity, firmwareUrl, 0)).start();
                } catch (JSONException e) {
                    Log.e("FirmwareUpgrade", "\u83b7\u53d6\u56fa\u4ef6\u4fe1\u606f\u5931\u8d25", e);
                    Toast.makeText(firmwareupgradeactivity, "\u83b7\u53d6\u56fa\u4ef6\u4fe1\u606f\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                // Lock association: picks the distinct MAC addresses of the selected locks and
                // creates or updates each one through the gateway repository, counting successes
                // and failures.
                LockAssociationActivity lockAssociationActivity = (LockAssociationActivity) this.target;
                // The gateway is always null here, so the user is always asked to select one
                String gateway = null;
                if (TextUtils.isEmpty(gateway)) {
                    Toast.makeText(lockAssociationActivity, "\u8bf7\u9009\u62e9\u7f51\u5173", Toast.LENGTH_SHORT).show();
                    return;
                }
                // selectedSet holds adapter positions into lockList, not devices.
                if (lockAssociationActivity.selectedSet.isEmpty()) {
                    Toast.makeText(lockAssociationActivity, "\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u95e8\u9501", Toast.LENGTH_SHORT).show();
                    return;
                }
                String userId = (String) SessionManager.getInstance().userId;
                // The user must have both a non-empty user id and a phone in the session; either
                // missing stops the branch with a login toast.
                if (TextUtils.isEmpty(userId) || !SessionManager.getInstance().hasPhone()) {
                    Toast.makeText(lockAssociationActivity, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
                    return;
                }
                lockAssociationActivity.associateButton.setEnabled(false);
                lockAssociationActivity.progressBar.setVisibility(View.VISIBLE);
                lockAssociationActivity.statusText.setVisibility(View.VISIBLE);
                lockAssociationActivity.statusText.setText("\u6b63\u5728\u5173\u8054\u95e8\u9501...");
                // Positions that are negative or past the end of lockList, null devices and null
                // addresses are skipped; the set also drops duplicate addresses, compared
                // case-sensitively.
                HashSet hashSet = new HashSet();
                for (Integer pos : (HashSet<Integer>) (HashSet) lockAssociationActivity.selectedSet) {
                    if (pos >= 0) {
                        int size = lockAssociationActivity.lockList.size();
                        if (pos < size) {
                            BluetoothDevice device = (BluetoothDevice) lockAssociationActivity.lockList.get(pos);
                            if (device != null) {
                                String address = device.getAddress();
                                if (address != null) {
                                    hashSet.add(address);
                                }
                            }
                        }
                    }
                }
                // One-element arrays let the counters be shared with each ActivityHolder and
                // updated from the callback; the result is shown once success plus failure reaches
                // total.
                int[] successCount = {0};
                int[] failCount = {0};
                // total is the number of distinct addresses, so with three selected rows where two
                // share an address, total is 2.
                int total = hashSet.size();
                for (String kind : (HashSet<String>) hashSet) {
                    BluetoothDevice device = null;
                    // The device is looked up again by address, ignoring case, and the first
                    // matching entry in lockList is used.
                    List list = lockAssociationActivity.lockList;
                    if (list != null) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            BluetoothDevice candidate = (BluetoothDevice) it.next();
                            if (candidate != null && kind.equalsIgnoreCase(candidate.getAddress())) {
                                device = candidate;
                                break;
                            }
                        }
                    }
                    // An address with no matching device counts as a failure and can itself
                    // trigger the result display if it is the last one counted.
                    if (device == null) {
                        failCount[0] = failCount[0] + 1;
                        if (successCount[0] + failCount[0] >= total) {
                            lockAssociationActivity.showAssociationResult(successCount[0], failCount[0]);
                        }
                    } else {
                        String password = device.getPassword();
                        // The password must be exactly six ASCII digits: "123456" passes, while
                        // "12345" or "12345a" is logged and counted as a failure.
                        if (password == null || password.length() != 6 || !password.matches("^[0-9]{6}$")) {
                            LogUtil.log("\u95e8\u9501\u5bc6\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8df3\u8fc7: ", kind, "LockAssociation");
                            // Locks the same failCount array that is handed to the holders, so
                            // this update is guarded by the same monitor object the callbacks can
                            // use.
                            synchronized (failCount) {
                                failCount[0] = failCount[0] + 1;
                                if (successCount[0] + failCount[0] >= total) {
                                    lockAssociationActivity.showAssociationResult(successCount[0], failCount[0]);
                                }
                            }
                        } else {
                            // Battery is forwarded only when it is between 1 and 5 inclusive; a
                            // value of 0, a missing device state or a lookup exception sends null.
                            Integer electricQuantity = null;
                            try {
                                DeviceState deviceState = DeviceListManager.getInstance().findDevice(kind);
                                if (deviceState != null) {
                                    int battery = deviceState.getBattery();
                                    if (battery >= 1 && battery <= 5) {
                                        electricQuantity = Integer.valueOf(battery);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("LockAssociation", "\u83b7\u53d6\u7535\u91cf\u4fe1\u606f\u5931\u8d25: lockMac=" + kind, e);
                                electricQuantity = null;
                            }
                            LockApi lockApi = lockAssociationActivity.gatewayRepository;
                            String name = device.getName();
                            int attribute = device.getAttribute();
                            int openTime = device.getOpenTime();
                            int delayTime = device.getWaitTime();
                            // The device's close time is passed as the seventh argument of
                            // createOrUpdateLock, after open time and wait time.
                            int holderHint = device.getCloseTime();
                            // The holder bundles per-lock context for MultiCallback kind 9: the
                            // activity, MAC, user id, the shared counters and the expected total.
                            ActivityHolder holder = new ActivityHolder();
                            holder.activity = lockAssociationActivity;
                            holder.lockMac = kind;
                            holder.userId = userId;
                            holder.successCount = successCount;
                            holder.failCount = failCount;
                            holder.value = total;
                            // Asynchronous: counting for locks that reach this call happens in the
                            // callback, not in this loop.
                            lockApi.createOrUpdateLock(kind, name, password, attribute, openTime, delayTime, holderHint, userId, electricQuantity, new MultiCallback(9, holder));
                        }
                    }
                }
                break;
            }
            case 2: {
                // Nothing to do for this view
                break;
            }
            case 3: {
                ((LockPermissionCenterActivity) this.target).finish();
                break;
            }
            case 4: {
                // Permission list row click: builds a detail text for the clicked RemotePermission
                // and shows it, checking ownership either on a background thread or from the local
                // manager.
                ItemViewHolder2 holder = (ItemViewHolder2) this.target;
                int position = holder.getAdapterPosition();
                // -1 is the adapter's no-position value, returned when the holder is no longer
                // bound to a row, so a stale click is ignored.
                if (position != -1) {
                    MultiTypeAdapter adapter = holder.adapter;
                    // The adapter's extra holds the handler whose target is the
                    // PermissionManagementActivity; when it is null the click does nothing.
                    ActivityResultHandler activityResultHandler = (ActivityResultHandler) adapter.extra;
                    if (activityResultHandler != null) {
                        RemotePermission model = (RemotePermission) ((ArrayList) adapter.items).get(position);
                        PermissionManagementActivity activity = (PermissionManagementActivity) activityResultHandler.target;
                        StringBuilder sb = new StringBuilder();
                        sb.append("\u7528\u6237: ");
                        sb.append(model.userName);
                        sb.append(" (");
                        sb.append(model.userId);
                        sb.append(")\n\u89d2\u8272: ");
                        sb.append(model.isOwner() ? "\u7ba1\u7406\u5458" : "\u666e\u901a\u7528\u6237");
                        sb.append("\n");
                        // expiresAt and createdAt are in seconds and are multiplied by 1000 for
                        // Date; an expiresAt of 0 or less is shown as the permanent case.
                        if (model.expiresAt > 0L) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                            sb.append("\u5230\u671f\u65f6\u95f4: ");
                            sb.append(simpleDateFormat.format(new Date(model.expiresAt * 1000L)));
                            sb.append("\n");
                        } else {
                            sb.append("\u5230\u671f\u65f6\u95f4: \u6c38\u4e45\n");
                        }
                        sb.append("\u6388\u6743\u4eba: ");
                        sb.append(model.grantedBy);
                        sb.append("\n\u6388\u6743\u65f6\u95f4: ");
                        // createdAt is appended with Date.toString, not with the yyyy-MM-dd HH:mm
                        // format used for the expiry.
                        sb.append(new Date(model.createdAt * 1000L));
                        sb.append("\n");
                        String currentUId = (String) SessionManager.getInstance().userId;
                        String deviceId = activity.getDeviceMac();
                        // With a device MAC, BackgroundTask2 (code 6) receives the partly built
                        // StringBuilder and finishes the work off the main thread; otherwise the
                        // detail is shown at once.
                        if (deviceId != null) {
                            new Thread(new BackgroundTask2(activity, deviceId, currentUId, model, sb, 6)).start();
                        } else {
                            String detailText = sb.toString();
                            RemotePermission permission = RemoteControllerManager.getInstance().getOrGrantOwner(activity.controllerId, currentUId);
                            // The two flags are whether the current user owns the controller and
                            // whether the clicked row is the current user's own entry.
                            activity.showPermissionDetail(model, detailText, permission != null && permission.isOwner(), model.userId.equals(currentUId));
                        }
                    }
                }
                break;
            }
            case 5: {
                PermissionManagementActivity permissionManagementActivity = (PermissionManagementActivity) this.target;
                // uiHelper.value decides the action: 2 only shows a toast, 3 goes on to the
                // ownership check, and any other value shows the denied state.
                if (permissionManagementActivity.uiHelper.value == 2) {
                    Toast.makeText(permissionManagementActivity, "\u6743\u9650\u68c0\u67e5\u4e2d\uff0c\u8bf7\u7a0d\u5019...", Toast.LENGTH_SHORT).show();
                    break;
                } else if (permissionManagementActivity.uiHelper.value == 3) {
                    String currentUId = (String) SessionManager.getInstance().userId;
                    String deviceId = permissionManagementActivity.getDeviceMac();
                    if (deviceId != null) {
                        permissionManagementActivity.uiHelper.showLoading();
                        // The loading state is shown before PermissionCheckTask (code 1) starts,
                        // and that task receives the activity, MAC and user id.
                        new Thread(new PermissionCheckTask(permissionManagementActivity, deviceId, currentUId, 1)).start();
                    } else {
                        RemotePermission permission = RemoteControllerManager.getInstance().getOrGrantOwner(permissionManagementActivity.controllerId, currentUId);
                        // Without a device MAC, only an owner permission from the local manager
                        // opens the add-permission dialog; a null or non-owner permission shows
                        // the denied state.
                        if (permission != null && permission.isOwner()) {
                            permissionManagementActivity.showAddPermissionDialog();
                        } else {
                            permissionManagementActivity.uiHelper.showDeniedState();
                        }
                    }
                    break;
                } else {
                    permissionManagementActivity.uiHelper.showDeniedState();
                    break;
                }
            }
            case 6: {
                ((RemoteControllerListActivity) this.target).startActivity(new Intent((RemoteControllerListActivity) this.target, BleProvisioningActivity.class));
                break;
            }
            case 7: {
                // Remote unlock checks run in a fixed order: controller selected, controller
                // online, lock online, permission present, not expired, lock mapped, lock in
                // scope, then a non-empty auth token; the first failure posts its error and stops.
                FormViewModel vm = ((RemoteUnlockActivity) this.target).viewModel;
                if (vm == null) {
                    break;
                }
                RemoteController controller = (RemoteController) vm.selectedItem.getValue();
                // searchText is read as the lock MAC, and saving below is read as the lock-online
                // flag.
                String lockMac = (String) vm.searchText.getValue();
                // Errors use postValue, so observers get them on the main thread.
                MutableLiveData errorObs = vm.errorText;
                if (controller == null) {
                    errorObs.postValue("\u672a\u627e\u5230\u9065\u63a7\u5668\u914d\u7f6e");
                    break;
                } else if (!controller.isOnline) {
                    errorObs.postValue("\u9065\u63a7\u5668\u4e0d\u5728\u7ebf");
                    break;
                } else {
                    boolean lockOnline = Boolean.TRUE.equals(vm.saving.getValue());
                    if (!lockOnline) {
                        errorObs.postValue("\u95e8\u9501\u672a\u8fdc\u7a0b\u5728\u7ebf\uff0c\u65e0\u6cd5\u8fdc\u7a0b\u5f00\u9501");
                        break;
                    } else {
                        String currentUId = (String) SessionManager.getInstance().userId;
                        RemotePermission permission = RemoteControllerManager.getInstance().getOrGrantOwner(controller.controllerId, currentUId);
                        if (permission == null) {
                            errorObs.postValue("\u60a8\u6ca1\u6709\u8be5\u9065\u63a7\u5668\u7684\u4f7f\u7528\u6743\u9650");
                            break;
                        } else if (permission.isExpired()) {
                            errorObs.postValue("\u60a8\u7684\u6743\u9650\u5df2\u8fc7\u671f");
                            break;
                        } else {
                            // A negative index means this MAC is not configured on the selected
                            // controller, so the scope check cannot be made.
                            int lockIndex = controller.getLockIndex(lockMac);
                            if (lockIndex < 0) {
                                errorObs.postValue("\u8bbe\u5907\u672a\u914d\u7f6e\u5230\u9065\u63a7\u5668\u95e8\u9501");
                                break;
                            } else if (!permission.hasLockScope(lockIndex)) {
                                errorObs.postValue("\u60a8\u6ca1\u6709\u8be5\u95e8\u9501\u7684\u8fdc\u7a0b\u63a7\u5236\u6743\u9650");
                                break;
                            } else {
                                String token = (String) SessionManager.getInstance().authToken;
                                if (token == null || token.isEmpty()) {
                                    errorObs.postValue("\u8bf7\u5148\u767b\u5f55\u540e\u518d\u8fdb\u884c\u8fdc\u7a0b\u5f00\u9501");
                                    break;
                                } else {
                                    // The state is posted before the thread starts, so the hint is
                                    // already set when the task begins.
                                    vm.connecting.postValue(Boolean.FALSE);
                                    vm.hint.postValue("\u6b63\u5728\u53d1\u9001\u8fdc\u7a0b\u5f00\u9501\u6307\u4ee4...");
                                    RemoteControllerManager.getInstance();
                                    DeviceApi deviceApi = new DeviceApi(ApiClient.getInstance());
                                    UnlockTokenCallback unlockCallback = new UnlockTokenCallback(vm, controller, lockIndex);
                                    // The task runs on a new Thread with the controller's deviceId
                                    // and lock index; UnlockTokenCallback holds the view model, so
                                    // its results reach the UI through it.
                                    new Thread(new UnlockTokenTask(deviceApi, controller.deviceId, lockIndex, unlockCallback)).start();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            case 8: {
                // The adapter's extra is the scan permission listener; when it is null the click
                // does nothing.
                ScanPermissionCallback listener = (ScanPermissionCallback) ((RemoteListAdapter) this.target).extra;
                if (listener != null) {
                    ScanRemoteDeviceActivity scanActivity = listener.activity;
                    // Scanning is stopped before leaving, and finish removes the scan screen, so
                    // Back from provisioning does not return to it.
                    scanActivity.stopScan();
                    scanActivity.startActivity(new Intent(scanActivity, BleProvisioningActivity.class));
                    scanActivity.finish();
                }
                break;
            }
            case 9: {
                SharedPermissionsManageActivity sharedPermissionsManageActivity = (SharedPermissionsManageActivity) this.target;
                // Only owners can add a share; others get a long toast and nothing else happens.
                if (!sharedPermissionsManageActivity.isOwner) {
                    Toast.makeText(sharedPermissionsManageActivity, "\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6267\u884c\u6b64\u64cd\u4f5c", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    // The debounce key is per lock, and the MAC is upper-cased so "aa:bb" and
                    // "AA:BB" share a key; a null MAC uses "unknown". A false result ignores the
                    // click.
                    MultiCallback singleton = MultiCallback.getInstance();
                    String lockMac2 = sharedPermissionsManageActivity.lockMac;
                    if (lockMac2 != null) {
                        lockMac2 = lockMac2.toUpperCase();
                    }
                    if (singleton.tryAcquireDebounce("add_share_" + (lockMac2 != null ? lockMac2 : "unknown"))) {
                        Intent sharedIntent = new Intent(sharedPermissionsManageActivity, LockPermissionShareActivity.class);
                        // The extra carries the MAC as stored on the activity, not the upper-cased
                        // copy used for the debounce key.
                        sharedIntent.putExtra("lock_mac", sharedPermissionsManageActivity.lockMac);
                        sharedIntent.putExtra("lock_name", sharedPermissionsManageActivity.lockName);
                        // The controller id and lock index extras are sent only when controllerId
                        // is positive.
                        if (sharedPermissionsManageActivity.controllerId > 0) {
                            sharedIntent.putExtra("controller_id", sharedPermissionsManageActivity.controllerId);
                            sharedIntent.putExtra("lock_index", sharedPermissionsManageActivity.lockIndex);
                        }
                        sharedPermissionsManageActivity.startActivity(sharedIntent);
                    }
                    break;
                }
            }
            case 10: {
                // Slot configuration: checks the door name and three timings, then sends the lock
                // config for the chosen slot to the controller over MQTT.
                SlotConfigActivity slotConfigActivity = (SlotConfigActivity) this.target;
                // The lock spinner position becomes the slot index, and the device spinner
                // position indexes the devices list.
                int slotIndex = slotConfigActivity.lockSpinner.getSelectedItemPosition();
                int selectedItemPosition = slotConfigActivity.deviceSpinner.getSelectedItemPosition();
                String doorName = EditTextHelper.getTrimmedText(slotConfigActivity.firstValueInput);
                String openTimeStr = EditTextHelper.getTrimmedText(slotConfigActivity.secondValueInput);
                String delayTimeStr = EditTextHelper.getTrimmedText(slotConfigActivity.thirdValueInput);
                String closeTimeStr = EditTextHelper.getTrimmedText(slotConfigActivity.fourthValueInput);
                if (TextUtils.isEmpty(doorName)) {
                    Toast.makeText(slotConfigActivity, "\u8bf7\u8f93\u5165\u95e8\u9501\u540d\u79f0", Toast.LENGTH_SHORT).show();
                    return;
                }
                int openTime;
                int delayTime;
                int closeTime;
                try {
                    // All three fields are parsed in one try, so an empty or non-numeric value in
                    // any of them, such as "" or "1.5", shows one shared format error.
                    openTime = Integer.parseInt(openTimeStr);
                    delayTime = Integer.parseInt(delayTimeStr);
                    closeTime = Integer.parseInt(closeTimeStr);
                } catch (NumberFormatException e2) {
                    Toast.makeText(slotConfigActivity, "\u65f6\u95f4\u53c2\u6570\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The ranges are inclusive and checked in order: open 100 to 5000, wait 500 to
                // 10000, close 100 to 5000. An open time of 99 is rejected and 100 is accepted.
                if (openTime < 100 || openTime > 5000) {
                    Toast.makeText(slotConfigActivity, "\u5f00\u9501\u65f6\u95f4\u5e94\u5728 100-5000ms \u4e4b\u95f4", Toast.LENGTH_SHORT).show();
                    return;
                } else if (delayTime < 500 || delayTime > 10000) {
                    Toast.makeText(slotConfigActivity, "\u7b49\u5f85\u65f6\u95f4\u5e94\u5728 500-10000ms \u4e4b\u95f4", Toast.LENGTH_SHORT).show();
                    return;
                } else if (closeTime < 100 || closeTime > 5000) {
                    Toast.makeText(slotConfigActivity, "\u5173\u9501\u65f6\u95f4\u5e94\u5728 100-5000ms \u4e4b\u95f4", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // This expects the device spinner to have a selection; a position of -1 or one
                    // past the list makes devices.get throw.
                    BluetoothDevice device = (BluetoothDevice) slotConfigActivity.devices.get(selectedItemPosition);
                    // The form is locked and the status shown before sending; SlotConfigState gets
                    // the slot, device, name and timings for handling the result.
                    slotConfigActivity.setFormBusy(true);
                    slotConfigActivity.showError("\u6b63\u5728\u914d\u7f6e\u95e8\u9501...");
                    String doorLockPassword = device.getPassword();
                    // The lock key is the MD5 of the password, or all zeros when there is none
                    byte[] lockPassword = new byte[16];
                    if (!TextUtils.isEmpty(doorLockPassword)) {
                        try {
                            MessageDigest digest = MessageDigest.getInstance("MD5");
                            // MD5 of the password bytes in the platform default charset gives a
                            // 16-byte key, matching the array size allocated above.
                            lockPassword = digest.digest(doorLockPassword.getBytes());
                        } catch (Exception e) {
                            lockPassword = new byte[16];
                        }
                    }
                    // The config is addressed to the controller's deviceId, not to the lock, and
                    // carries the lock's own MAC and attribute with the entered timings.
                    MqttManager.getInstance().sendLockConfig(slotConfigActivity.controller.deviceId, slotIndex, device.getAddress(), lockPassword, device.getAttribute(), openTime, delayTime, closeTime, new SlotConfigState(slotConfigActivity, slotIndex, device, doorName, openTime, delayTime, closeTime));
                    break;
                }
            }
            case 11: {
                // Test unlock: builds a signed unlock command by hand and publishes it over MQTT,
                // with MultiCallback kind 13 receiving the outcome.
                TestRemoteUnlockActivity testRemoteUnlockActivity = (TestRemoteUnlockActivity) this.target;
                String deviceId2 = EditTextHelper.getTrimmedText(testRemoteUnlockActivity.lockIdInput);
                // The text of userIdInput is used as the lock index.
                String lockIndexStr = EditTextHelper.getTrimmedText(testRemoteUnlockActivity.userIdInput);
                if (deviceId2.isEmpty()) {
                    Toast.makeText(testRemoteUnlockActivity, "\u8bf7\u8f93\u5165\u8bbe\u5907ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (lockIndexStr.isEmpty()) {
                    Toast.makeText(testRemoteUnlockActivity, "\u8bf7\u8f93\u5165\u95e8\u9501\u7f16\u53f7", Toast.LENGTH_SHORT).show();
                    return;
                }
                int lockIndex;
                try {
                    lockIndex = Integer.parseInt(lockIndexStr);
                } catch (NumberFormatException e8) {
                    Toast.makeText(testRemoteUnlockActivity, "\u95e8\u9501\u7f16\u53f7\u5fc5\u987b\u662f\u6570\u5b57", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepted indexes are 0 to 19 inclusive; for example 20 or -1 is rejected.
                if (lockIndex < 0 || lockIndex > 19) {
                    Toast.makeText(testRemoteUnlockActivity, "\u95e8\u9501\u7f16\u53f7\u5fc5\u987b\u57280-19\u4e4b\u95f4", Toast.LENGTH_SHORT).show();
                    return;
                }
                testRemoteUnlockActivity.unlockButton.setEnabled(false);
                testRemoteUnlockActivity.resultText.setText("\u6b63\u5728\u53d1\u9001\u5f00\u9501\u6307\u4ee4...");
                MqttManager mqttManager = MqttManager.getInstance();
                MultiCallback callback = new MultiCallback(13, testRemoteUnlockActivity);
                // One reconnect attempt: reset, sleep 500 ms on the calling thread, and check
                // again; if it is still disconnected the error goes through callback.onError.
                if (!mqttManager.isClientConnected()) {
                    Log.w("MqttClient", "MQTT\u672a\u8fde\u63a5\uff0c\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5");
                    mqttManager.resetConnection();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e3) {
                    }
                    if (!mqttManager.isClientConnected()) {
                        Log.e("MqttClient", "MQTT\u8fde\u63a5\u5931\u8d25\uff0c\u65e0\u6cd5\u53d1\u9001\u5f00\u9501\u6307\u4ee4");
                        callback.onError("MQTT\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
                        return;
                    }
                }
                try {
                    JSONObject msg = new JSONObject();
                    // The msgId is the prefix plus the first 8 characters of a random UUID, and it
                    // keys resultCallbacks so a reply can be matched to this request.
                    String msgId = "app_unlock_" + UUID.randomUUID().toString().substring(0, 8);
                    msg.put("msgId", msgId);
                    // The timestamp is in seconds, not milliseconds.
                    msg.put("timestamp", System.currentTimeMillis() / 1000);
                    msg.put("action", "unlock");
                    JSONObject params = new JSONObject();
                    params.put("lock", lockIndex);
                    params.put("userId", "android_app");
                    try {
                        String token = (String) SessionManager.getInstance().authToken;
                        if (token != null && !token.isEmpty()) {
                            params.put("token", token);
                        }
                    } catch (Exception e4) {
                    }
                    msg.put("params", params);
                    // The signature is an MD5 hex of the message as serialized before the
                    // signature field is added, covering msgId, timestamp, action and params.
                    msg.put("signature", MqttManager.md5Hex(msg.toString()));
                    // The handler is registered before publishing, so a reply that arrives quickly
                    // can still be matched by msgId.
                    mqttManager.resultCallbacks.put(msgId, new ResultHandler(callback, 0));
                    // A non-empty currentGatewayId takes priority; the typed device id is used
                    // only when the gateway id is null or empty.
                    String targetDeviceId = (mqttManager.currentGatewayId != null && !mqttManager.currentGatewayId.isEmpty()) ? mqttManager.currentGatewayId : deviceId2;
                    if (targetDeviceId != null) {
                        targetDeviceId.equals(deviceId2);
                    }
                    // The message is published to the command topic of the target device.
                    String responseTopic = "yila/device/" + targetDeviceId + "/command";
                    msg.toString();
                    mqttManager.isClientConnected();
                    MqttMessage message = new MqttMessage(msg.toString().getBytes());
                    // QoS 1 gives at-least-once delivery, and the message is not retained by the
                    // broker.
                    message.setQos(1);
                    message.setRetained(false);
                    message.getQos();
                    message.isRetained();
                    int payloadLength = message.getPayload().length;
                    MqttAndroidClient client = mqttManager.client;
                    // GatewayWifiConfigHelper (code 1) is the publish action listener, and it gets
                    // the topic, msgId and callback.
                    client.publish(responseTopic, message, (Object) null, new GatewayWifiConfigHelper(mqttManager, responseTopic, msgId, callback, 1));
                    break;
                } catch (JSONException e5) {
                    Log.e("MqttClient", "\u6784\u5efa\u6d88\u606f\u5931\u8d25", e5);
                    callback.onError("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    return;
                } catch (Exception e6) {
                    Log.e("MqttClient", "publish\u8c03\u7528\u5f02\u5e38", e6);
                    callback.onError("\u8fdc\u7a0b\u5f00\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    return;
                }
            }
            case 12: {
                LoginUIManager loginUIManager = (LoginUIManager) this.target;
                if (loginUIManager.activity == null) {
                    return;
                }
                // setResult(0) is RESULT_CANCELED and is set only when the UI was configured; the
                // activity is finished either way.
                if (loginUIManager.uiConfigured) {
                    loginUIManager.activity.setResult(0);
                }
                loginUIManager.activity.finish();
                break;
            }
            case 13: {
                // Clear-text end icon: empties the layout's EditText and refreshes the icon; a
                // layout without an EditText is left alone.
                TextInputLayout clearTextLayout = (TextInputLayout) this.target;
                EditText clearTextInput = clearTextLayout.getEditText();
                if (clearTextInput != null) {
                    Editable text = clearTextInput.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // Refreshing keeps the end icon's drawable state in step with the now-empty
                    // field.
                    clearTextLayout.refreshEndIconDrawableState();
                    break;
                }
                break;
            }
            case 14: {
                // The dropdown toggles: a click while the popup is showing closes it, otherwise it
                // opens it.
                AutoCompleteTextView dropdown = (AutoCompleteTextView) this.target;
                if (dropdown.isPopupShowing()) {
                    dropdown.dismissDropDown();
                } else {
                    dropdown.showDropDown();
                }
                break;
            }
            default: {
                // Password toggle: a PasswordTransformationMethod means the text is hidden, so it
                // is removed to show plain text; otherwise it is set to hide the text.
                TextInputLayout passwordLayout = (TextInputLayout) this.target;
                EditText passwordInput = passwordLayout.getEditText();
                if (passwordInput != null) {
                    // The cursor position is saved before the transformation changes and restored
                    // after it, so the cursor stays where the user left it.
                    int selStart = passwordInput.getSelectionEnd();
                    boolean z2 = passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod;
                    if (passwordInput != null && z2) {
                        passwordInput.setTransformationMethod(null);
                    } else {
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selStart >= 0) {
                        passwordInput.setSelection(selStart);
                    }
                    // Refreshing updates the end icon's checked state to match the new visibility.
                    passwordLayout.refreshEndIconDrawableState();
                    break;
                }
                break;
            }
        }
    }
}
