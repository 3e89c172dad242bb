/*
 * Drives one RecyclerView in one of five modes, fixed by viewType when the adapter is built rather
 * than chosen per row: 0 scan results, 1 lock selection with checkboxes, 2 shared permissions, 3
 * unlock records, any other value Bluetooth device selection. What items and extra hold depends on
 * that mode. Extra can be a click callback, a Set of selected lock indexes, a SimpleDateFormat for
 * record times, or a HashMap from MAC to checked state. onCreateViewHolder picks the layout and
 * holder class for the mode, and onBindViewHolder casts back to that same class, so both switches
 * must stay in step. Click and check listeners are given this adapter together with the row's
 * data.
 */
package app.lock;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lock.callback.DeviceCheckListener;
import app.lock.callback.DeviceViewHolder;
import app.lock.callback.UnlockClickListener;
import app.permission.share.PermissionEntry;
import app.permission.share.RemotePermission;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 多类型列表适配器 — 扫描设备 / 门锁选择 / 权限列表 / 开锁记录 / 蓝牙设备选择
 */
public final class MultiTypeAdapter extends RecyclerView.Adapter {
    /**
     * Every switch below branches on this field, not on the per-row itemViewType, so all rows
     * share one layout.
     */
    public final int viewType;
    /**
     * The element type follows viewType. Most modes cast the list to ArrayList, so only mode 1
     * accepts another List implementation.
     */
    public List items;
    public Object extra;

    /**
     * Leaves items and extra null. Until they are assigned, getItemCount throws for modes 0, 2 and
     * the default, and returns 0 for modes 1 and 3.
     */
    public MultiTypeAdapter(int type) { this.viewType = type; }

    public MultiTypeAdapter(ArrayList scanResults, Object callback, int type) {
        this.viewType = type;
        this.items = scanResults;
        this.extra = callback;
    }

    /**
     * Lock-selection mode. Null arguments become empty collections, so counting and the contains
     * check during binding never meet null.
     */
    public MultiTypeAdapter(List candidates, HashSet preSelected) {
        this.viewType = 1;
        this.items = candidates != null ? candidates : new ArrayList();
        this.extra = preSelected != null ? preSelected : new HashSet();
    }

    @Override
    public final int getItemCount() {
        switch (viewType) {
            case 0: return ((ArrayList) items).size();
            case 1:
                List list1 = items;
                return list1 != null ? list1.size() : 0;
            case 2: return ((ArrayList) items).size();
            case 3:
                ArrayList list2 = (ArrayList) items;
                return list2 != null ? list2.size() : 0;
            default: return ((ArrayList) items).size();
        }
    }

    /**
     * Binds row pos. The holder must be the class that onCreateViewHolder builds for the same viewType, or the
     * cast fails.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int pos) {
        switch (viewType) {
            case 0: {
                DeviceHolder holder0 = (DeviceHolder) baseHolder;
                ScanResultItem scanItem = (ScanResultItem) ((ArrayList) items).get(pos);
                holder0.nameText.setText(scanItem.name);
                holder0.addressText.setText(scanItem.address);
                holder0.rssiText.setText("RSSI:" + scanItem.rssi);
                holder0.itemView.setOnClickListener(new ClickActionListener(this, 0, scanItem));
                break;
            }
            case 1: {
                FeedbackViewHolder fbHolder = (FeedbackViewHolder) baseHolder;
                PermissionEntry permEntry = (PermissionEntry) items.get(pos);
                // A null entry is skipped without resetting the row's views.
                if (permEntry == null) break;
                // flags serves as the lock index: it numbers unnamed locks and is the key looked
                // up in the selected Set.
                int lockIndex = permEntry.flags;
                String permName = permEntry.name;
                String permMac = permEntry.ownerId;
                String displayTitle;
                if (permName != null && !permName.isEmpty()) {
                    displayTitle = permName;
                } else {
                    // Unnamed locks get a 1-based label, e.g. flags 0 gives 门锁1.
                    displayTitle = "门锁" + (lockIndex + 1);
                }
                // The ownerId suffix is added only when a name exists, e.g. name A with ownerId X
                // shows "A (X)". An unnamed lock never shows it.
                if (permName != null && !permName.isEmpty() && permMac != null && !permMac.isEmpty()) {
                    displayTitle = displayTitle + " (" + permMac + ")";
                }
                fbHolder.titleView.setText(displayTitle);
                Integer lockKey = lockIndex;
                boolean isSelected = ((Set) extra).contains(lockKey);
                fbHolder.checkBox.setChecked(isSelected);
                // The row and the checkbox each get a toggle listener for the same index; only the
                // last argument differs, 0 for the row and 1 for the box.
                fbHolder.itemView.setOnClickListener(new CheckBoxToggleListener(
                        this, fbHolder, lockIndex, 0));
                fbHolder.checkBox.setOnClickListener(new CheckBoxToggleListener(
                        this, fbHolder, lockIndex, 1));
                break;
            }
            case 2: {
                ItemViewHolder2 viewHolder2 = (ItemViewHolder2) baseHolder;
                RemotePermission rp = (RemotePermission) ((ArrayList) items).get(pos);
                String userName = rp.userName;
                viewHolder2.titleText.setText(userName);
                String uid = rp.userId;
                viewHolder2.subtitleText.setText(uid);
                // Owners are shown in blue as 管理员; everyone else is shown in green as 普通用户.
                if (rp.isOwner()) {
                    viewHolder2.statusText.setText("管理员");
                    viewHolder2.statusText.setTextColor(0xFF2196F3);
                } else {
                    viewHolder2.statusText.setText("普通用户");
                    viewHolder2.statusText.setTextColor(0xFF4CAF50);
                }
                long expiry = rp.expiresAt;
                // expiresAt is in epoch seconds, and zero or below means no expiry. The date is
                // formatted in the China locale and the device's default time zone.
                if (expiry > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String dateStr = sdf.format(new Date(rp.expiresAt * 1000L));
                    viewHolder2.valueText.setText("到期: " + dateStr);
                } else {
                    viewHolder2.valueText.setText("永久有效");
                }
                break;
            }
            case 3: {
                DeviceRowHolder row0 = (DeviceRowHolder) baseHolder;
                ProvisionRecord prov = (ProvisionRecord) ((ArrayList) items).get(pos);
                if (prov == null) break;
                // timestamp is taken as epoch seconds and formatted with the SimpleDateFormat held
                // in extra.
                Date date = new Date(prov.timestamp * 1000L);
                row0.nameText.setText(((SimpleDateFormat) extra).format(date));
                String operType;
                // name carries the channel code and address carries the result code. Any code not
                // listed shows 未知.
                if ("BLE".equals(prov.name)) {
                    operType = "本地蓝牙";
                } else if ("REMOTE".equals(prov.name)) {
                    operType = "远程云端";
                } else {
                    operType = "未知";
                }
                row0.addressText.setText(operType);
                String statusText;
                if ("SUCCESS".equals(prov.address)) {
                    statusText = "成功";
                } else if ("FAILED".equals(prov.address)) {
                    statusText = "失败";
                } else if ("TIMEOUT".equals(prov.address)) {
                    statusText = "超时";
                } else {
                    statusText = "未知";
                }
                row0.statusText.setText(statusText);
                // Only SUCCESS is green; FAILED, TIMEOUT and unknown results are all orange.
                if ("SUCCESS".equals(prov.address)) {
                    row0.statusText.setTextColor(0xFF4CAF50);
                } else {
                    row0.statusText.setTextColor(0xFFFF5722);
                }
                // The session user id identifies the viewer. When it is empty, the fallback below
                // applies.
                String currentUserId = (String) SessionManager.getInstance().userId;
                if (TextUtils.isEmpty(currentUserId)) {
                    // 未登录时以设备 ID 识别本人，取不到则为 "guest"
                    currentUserId = "guest";
                    // Any exception while reading the Android ID leaves the guest value in place.
                    try {
                        String androidId = android.provider.Settings.Secure.getString(
                                row0.itemView.getContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID);
                        if (androidId != null) {
                            currentUserId = androidId;
                        }
                    } catch (Exception e_1) {}
                }
                String operatorDisplay = null;
                // Operator priority: a key equal to the current user shows 我, then code, then
                // value, then the raw key. E.g. key u1 for user u1 shows 开锁人: 我; otherwise a
                // non-empty code wins over value.
                if (!TextUtils.isEmpty(prov.key) && prov.key.equals(currentUserId)) {
                    operatorDisplay = "开锁人: 我";
                } else if (!TextUtils.isEmpty(prov.code)) {
                    operatorDisplay = "开锁人: " + prov.code;
                } else if (!TextUtils.isEmpty(prov.value)) {
                    operatorDisplay = "开锁人: " + prov.value;
                } else if (!TextUtils.isEmpty(prov.key)) {
                    operatorDisplay = "开锁人: " + prov.key;
                }
                if (!TextUtils.isEmpty(operatorDisplay)) {
                    // 0 and 8 are View.VISIBLE and View.GONE. The line is hidden when none of the
                    // operator fields is set.
                    row0.detailText.setVisibility(0);
                    row0.detailText.setText(operatorDisplay);
                    row0.detailText.setTextColor(0xFF666666);
                } else {
                    row0.detailText.setVisibility(8);
                }
                break;
            }
            default: {
                DeviceViewHolder dvHolder = (DeviceViewHolder) baseHolder;
                BluetoothDevice btDevice = (BluetoothDevice) ((ArrayList) items).get(pos);
                if (btDevice == null) break;
                dvHolder.titleText.setText(btDevice.getName() != null ? btDevice.getName() : "未知设备");
                String deviceMac = btDevice.getAddress();
                // A MAC absent from the map binds as unchecked.
                boolean checked = (Boolean) ((HashMap) extra).getOrDefault(deviceMac, Boolean.FALSE);
                // The old listener is detached before setChecked, so restoring state on a recycled
                // row does not fire the listener left from its previous item.
                dvHolder.checkBox.setOnCheckedChangeListener(null);
                dvHolder.checkBox.setChecked(checked);
                dvHolder.checkBox.setOnCheckedChangeListener(new DeviceCheckListener(this, btDevice));
                // Tapping the row goes to UnlockClickListener; only the checkbox drives
                // DeviceCheckListener.
                dvHolder.itemView.setOnClickListener(new UnlockClickListener(this, btDevice, dvHolder));
                break;
            }
        }
    }

    /**
     * Called once per holder. itemViewType is ignored because the whole adapter runs in a single
     * mode.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        switch (viewType) {
            case 0: {
                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bt_device, parent, false);
                DeviceHolder h0 = new DeviceHolder(v0);
                h0.nameText = (TextView) v0.findViewById(R.id.tv_device_name);
                h0.addressText = (TextView) v0.findViewById(R.id.tv_device_address);
                h0.rssiText = (TextView) v0.findViewById(R.id.tv_rssi);
                return h0;
            }
            case 1: {
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_feedback, parent, false);
                FeedbackViewHolder h1 = new FeedbackViewHolder(v1);
                h1.titleView = (TextView) v1.findViewById(R.id.tv_device_title);
                h1.checkBox = (CheckBox) v1.findViewById(R.id.checkbox);
                return h1;
            }
            case 2: {
                // This holder receives the adapter and looks up its own views.
                return new ItemViewHolder2(this, LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_permission, parent, false));
            }
            case 3: {
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_unlock_record, parent, false);
                DeviceRowHolder h3 = new DeviceRowHolder(v3);
                h3.nameText = (TextView) v3.findViewById(R.id.tv_record_time);
                h3.addressText = (TextView) v3.findViewById(R.id.tv_record_type);
                h3.statusText = (TextView) v3.findViewById(R.id.tv_record_status);
                h3.detailText = (TextView) v3.findViewById(R.id.tv_record_operator);
                return h3;
            }
            default: {
                View v_default = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_key, parent, false);
                DeviceViewHolder dh = new DeviceViewHolder(v_default);
                dh.titleText = (TextView) v_default.findViewById(R.id.device_title);
                dh.checkBox = (CheckBox) v_default.findViewById(2131230889);
                return dh;
            }
        }
    }
}
