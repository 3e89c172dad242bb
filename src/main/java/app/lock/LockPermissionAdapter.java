/*
 * RecyclerView adapter that serves one of two lists, chosen by which constructor runs: viewType 0
 * binds DeviceInfo lock-permission rows with a share label, sharer details and three action
 * buttons, and viewType 1 binds scanned BluetoothDevice rows with a five-bar signal meter, battery
 * text and one enabled-or-dimmed action button. The untyped fields are shared by both modes and
 * cast differently in each, so each public method only works in the mode it reads its fields for.
 * Share-status updates may arrive on any thread; updateShareStatus and updateShareLabel post
 * themselves to the main looper before touching items or views.
 */
package app.lock;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;

import app.activity.ButtonClickListener;
import app.dispatch.PermissionTaskRunnable;
import app.battery.BatteryUtil;
import app.lock.callback.DeviceItemViewHolder;
import app.lock.callback.ScanItemClickListener;
import app.lock.callback.ScanResultHandler;
import session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 列表适配器
 * viewType=0 时绑定 DeviceInfo（门锁权限列表），viewType=1 时绑定扫描到的蓝牙设备
 */
public final class LockPermissionAdapter extends RecyclerView.Adapter {
    /**
     * Set only by the constructor and never changed; getItemCount, onCreateViewHolder and
     * onBindViewHolder all switch on it and treat any value other than 0 like 1.
     */
    public final int viewType;
    /**
     * Cast to ScanActivity when binding scan rows; the no-argument constructor leaves it null.
     */
    public Object activity;
    /**
     * Holds DeviceInfo entries in mode 0 and BluetoothDevice entries in mode 1, read by position;
     * the constructor stores the reference it is given.
     */
    public ArrayList items;
    public Object listener;
    public Object labelMap;   // viewType=1: <mac, label>；viewType=0: 结果回调
    public Object enabledMap; // viewType=1: <mac, enabled>；viewType=0: 日期格式
    /**
     * Compared with each scan row's address by equals, so letter case must match exactly; null
     * means no row is pending.
     */
    public Object pendingMac; // 当前待处理的设备MAC

    /**
     * 门锁权限列表的构造函数
     */
    public LockPermissionAdapter() {
        super();
        // No other field is set here: items, labelMap and enabledMap stay null until assigned, and
        // a status-2 row with a positive timestamp needs enabledMap to be a SimpleDateFormat.
        this.viewType = 0;
    }

    /**
     * 扫描设备列表的构造函数
     * @param items 扫描到的设备列表
     */
    public LockPermissionAdapter(ArrayList items, ScanResultHandler listener, ScanActivity activity) {
        super();
        this.viewType = 1;
        // Both maps start empty, so scan rows have no label and no explicit enabled flag until the
        // setters below fill them.
        this.labelMap = new HashMap();
        this.enabledMap = new HashMap();
        this.items = items;
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Matches status against three fixed strings through a hash-then-equals switch, turning a
     * match into index 0 to 2 and then into a text and background colour pair. Any other string,
     * including one whose hash matches but whose text differs, gets fallback colours and a
     * warning. A null status throws inside the try, so it is only logged and the view keeps its
     * previous colours.
     */
    public static void applyShareStateStyle(TextView textView, String status) {
        int textColor;
        int bgColor;

        try {
            byte index = -1;
            switch(status.hashCode()) {
                case 23783127:
                    if (status.equals("\u5df2\u5206\u4eab")) {
                        index = 1;
                    }
                    break;
                case 26051087:
                    if (status.equals("\u672a\u5206\u4eab")) {
                        index = 0;
                    }
                    break;
                case 621281033:
                    if (status.equals("\u4ed6\u4eba\u5206\u4eab")) {
                        index = 2;
                    }
            }

            switch(index) {
                case 0:
                    textColor = -6710887;
                    bgColor = -986896;
                    break;
                case 1:
                    textColor = -1;
                    bgColor = -14575885;
                    break;
                case 2:
                    textColor = -1;
                    bgColor = -26624;
                    break;
                default:
                    textColor = -10066330;
                    bgColor = -2039584;
                    Log.w("LockPermissionAdapter", "未知的分享状态标签: " + status);
            }

            textView.setTextColor(textColor);
            textView.setBackgroundColor(bgColor);
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        } catch (Exception e) {
            Log.e("LockPermissionAdapter", "应用状态标签样式异常", e);
        }
    }

    @Override
    public final int getItemCount() {
        // Mode 0 reports zero rows for a null list; mode 1 reads the size directly and relies on
        // its constructor having set items.
        switch (viewType) {
            case 0:
                ArrayList list = items;
                return list != null ? list.size() : 0;

            case 1:
            default:
                return this.items.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Boolean enabled;
        boolean finalEnabled;

        switch (this.viewType) {
            case 0:
                // The cast relies on onCreateViewHolder building a LockItemViewHolder in mode 0; a
                // null entry returns without touching the holder, so a recycled row keeps its
                // earlier contents.
                LockItemViewHolder lockHolder = (LockItemViewHolder) holder;
                DeviceInfo item = (DeviceInfo) this.items.get(position);
                if (item != null) {
                    // 标题为空时回退显示 name；副标题显示 MAC
                    lockHolder.titleView.setText((CharSequence) (item.address == null ? item.name : item.address));
                    // The subtitle prints item.name, the same field updateShareStatus matches
                    // against a lock MAC.
                    lockHolder.subtitleView.setText((CharSequence) ("MAC: " + item.name));
                    this.updateShareLabel(lockHolder, item);

                    // 状态行始终隐藏
                    if (item.token != null && !item.token.isEmpty()) {
                        lockHolder.statusView.setText((CharSequence) item.token);
                        lockHolder.statusView.setVisibility(8);
                    } else {
                        lockHolder.statusView.setVisibility(8);
                    }

                    // 他人分享的设备显示分享人详情
                    LinearLayout actionRow = lockHolder.actionRow;
                    TextView countView = lockHolder.countView;
                    TextView noteView = lockHolder.noteView;
                    // Status 2 rows show who shared the lock and until when; other rows reveal the
                    // action row only when token equals the literal compared below.
                    if (item.status == 2) {
                        actionRow.setVisibility(0);
                        if (item.secret != null && !item.secret.isEmpty()) {
                            // An 11-character sharer keeps its first three and last four
                            // characters around four asterisks, so "ABCDEFGHIJK" shows as
                            // "ABC****HIJK"; any other length is shown whole.
                            String sharer = item.secret;
                            // 11位时中间四位打码
                            countView.setText((CharSequence) ("分享人: "
                                    + (sharer.length() == 11 ? sharer.substring(0, 3) + "****" + sharer.substring(7) : sharer)));
                        } else {
                            countView.setText((CharSequence) "分享人: 未知");
                        }

                        // 有效期逻辑
                        if (item.timestamp > 0) {
                            // timestamp is read as seconds and scaled to milliseconds, the long
                            // literal keeping the product in long arithmetic; zero or negative
                            // values take the permanent branch.
                            Date expireDate = new Date(item.timestamp * 1000L);
                            noteView.setText((CharSequence) ("有效期至: " + ((SimpleDateFormat) this.enabledMap).format(expireDate)));
                        } else {
                            noteView.setText((CharSequence) "永久有效");
                        }
                    } else {
                        // 其他类型，如果已分享，显示一些信息
                        if ("已分享".equals(item.token)) {
                            actionRow.setVisibility(0);
                            countView.setText((CharSequence) "已分享给他人");
                            noteView.setText((CharSequence) "查看详情");
                        } else {
                            actionRow.setVisibility(8);
                        }
                    }
                    View primaryButton = lockHolder.primaryButton;
                    // Only status 1 rows get the primary button; listeners are rebuilt on every
                    // bind with action codes 0, 1 and 2, and the whole row gets code 2 through a
                    // different listener class.
                    if (item.status == 1) {
                        primaryButton.setVisibility(0);
                        primaryButton.setOnClickListener(new PermissionClickListener(this, item, 0));
                    } else {
                        primaryButton.setVisibility(8);
                    }

                    Button secondaryButton = lockHolder.secondaryButton;
                    secondaryButton.setOnClickListener(new PermissionClickListener(this, item, 1));

                    Button tertiaryButton = lockHolder.tertiaryButton;
                    tertiaryButton.setOnClickListener(new PermissionClickListener(this, item, 2));
                    View itemView = lockHolder.itemView;
                    itemView.setOnClickListener(new ActivityActionListener(this, item, 2));
                }

                return;

            case 1:
            default:
                DeviceItemViewHolder deviceHolder = (DeviceItemViewHolder) holder;
                // A null entry falls back to the name "Unknown" and an empty address instead of
                // returning early.
                BluetoothDevice device = (BluetoothDevice) this.items.get(position);
                String name = device != null ? device.getName() : "Unknown";
                String address = device != null ? device.getAddress() : "";

                ScanActivity act = (ScanActivity) activity;
                deviceHolder.nameText.setText((CharSequence) (TextUtils.isEmpty(name) ? act.getString(2131755408) : name));
                deviceHolder.addressText.setText((CharSequence) address);

                // Upper-casing first makes the substring test ignore case; an adapter match also
                // rules out the remote branch below.
                boolean isAdapter = name != null && name.toUpperCase().contains("ADAPTER");
                // Signal is looked up by the raw address; with no reading the whole meter
                // container is hidden.
                Integer rssi = (Integer) act.rssiMap.get(address);
                View container = deviceHolder.container;
                if (rssi != null) {
                    int rssiVal = rssi;
                    int bars = 0;
                    // RSSI maps to bars by threshold: -70 fails -55 and -65 but passes -75, giving
                    // 3 bars; anything below -105 gives 0 bars, leaving every segment grey while
                    // the meter stays visible.
                    if (rssiVal >= -55) {
                        bars = 5;
                    } else if (rssiVal >= -65) {
                        bars = 4;
                    } else if (rssiVal >= -75) {
                        bars = 3;
                    } else if (rssiVal >= -85) {
                        bars = 2;
                    } else if (rssiVal >= -105) {
                        bars = 1;
                    }

                    int colorOn = Color.parseColor("#45AB69");
                    int colorOff = Color.parseColor("#E0E0E0");
                    // Each of the five segments lights once bars reach its rank, so 3 bars colours
                    // the first three and greys the last two.
                    deviceHolder.divider.setBackgroundColor(bars >= 1 ? colorOn : colorOff);
                    deviceHolder.headerView.setBackgroundColor(bars >= 2 ? colorOn : colorOff);
                    deviceHolder.footerView.setBackgroundColor(bars >= 3 ? colorOn : colorOff);
                    deviceHolder.actionRow.setBackgroundColor(bars >= 4 ? colorOn : colorOff);
                    deviceHolder.extraRow.setBackgroundColor(bars >= 5 ? colorOn : colorOff);
                    container.setVisibility(0);
                } else {
                    container.setVisibility(8);
                }

                // Battery levels are keyed by upper-case MAC, unlike the RSSI map, and are read
                // only when the view model and its current value exist.
                String macUpper = address != null ? address.toUpperCase() : null;
                Integer batt = null;
                if (macUpper != null && act.viewModel != null && act.viewModel.batteryLevels.getValue() != null) {
                    batt = (Integer) ((Map) act.viewModel.batteryLevels.getValue()).get(macUpper);
                }
                String battText = BatteryUtil.formatLevel(batt);
                TextView statusText = deviceHolder.statusText;
                if (isAdapter) {
                    statusText.setVisibility(8);
                } else {
                    // Battery text stays hidden for adapters, for a missing level, and when
                    // formatLevel returns the placeholder literal compared here.
                    if (batt == null || "电量未知".equals(battText)) {
                        statusText.setVisibility(8);
                    } else {
                        statusText.setText((CharSequence) battText);
                        statusText.setVisibility(0);
                    }
                }

                boolean isRemote = name != null && name.toUpperCase().contains("REMOTE") && !isAdapter;
                View saveButton = deviceHolder.saveButton;
                // Listeners are cleared first because holders are recycled; a button gets a new
                // listener only when it ends up enabled, so a dimmed button has none.
                saveButton.setOnClickListener(null);
                Button cancelButton = deviceHolder.cancelButton;
                cancelButton.setOnClickListener(null);

                boolean isPending = address != null && address.equals((String) this.pendingMac);
                TextView timeText = deviceHolder.timeText;
                String label = (String) ((HashMap) this.labelMap).get(address);
                // The label line shows only on the pending row and only if putShareLabel stored
                // text for that address.
                if (address != null && isPending && label != null) {
                    timeText.setText((CharSequence) label);
                    timeText.setVisibility(0);
                } else {
                    timeText.setVisibility(8);
                }

                enabled = (Boolean) ((HashMap) this.enabledMap).get(address);
                // An explicit entry from setEnabledForMac wins; without one the pending row is
                // disabled and every other row enabled. For example, after setPendingMac("AA") row
                // "AA" is dimmed until setEnabledForMac("AA", true).
                finalEnabled = enabled != null ? enabled : (address != null ? !isPending : true);

                float alpha = 0.5F;
                // Exactly one button is shown: adapters and remotes use the cancel button with
                // action codes 0 and 1, other devices the save button with code 2, and disabled
                // buttons are drawn at half opacity.
                if (isAdapter) {
                    saveButton.setVisibility(8);
                    cancelButton.setVisibility(0);
                    cancelButton.setText((CharSequence) act.getString(2131755083));
                    cancelButton.setEnabled(finalEnabled);
                    cancelButton.setClickable(finalEnabled);
                    cancelButton.setAlpha(finalEnabled ? 1.0F : alpha);
                    if (finalEnabled) {
                        cancelButton.setOnClickListener(new ScanItemClickListener(this, device, 0));
                    }
                } else if (isRemote) {
                    saveButton.setVisibility(8);
                    cancelButton.setVisibility(0);
                    cancelButton.setText((CharSequence) "配网");
                    cancelButton.setEnabled(finalEnabled);
                    cancelButton.setClickable(finalEnabled);
                    cancelButton.setAlpha(finalEnabled ? 1.0F : alpha);
                    if (finalEnabled) {
                        cancelButton.setOnClickListener(new ScanItemClickListener(this, device, 1));
                    }
                } else {
                    saveButton.setVisibility(0);
                    cancelButton.setVisibility(8);
                    saveButton.setEnabled(finalEnabled);
                    saveButton.setClickable(finalEnabled);
                    saveButton.setAlpha(finalEnabled ? 1.0F : alpha);
                    if (finalEnabled) {
                        saveButton.setOnClickListener(new ScanItemClickListener(this, device, 2));
                    }
                }

                View rowView = deviceHolder.itemView;
                // The row itself stays inert; only the visible button reacts to taps.
                rowView.setOnClickListener(null);
                rowView.setClickable(false);

                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        // The itemViewType argument is ignored: layout and holder follow the adapter's own
        // viewType, matching the casts in onBindViewHolder.
        switch(this.viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2131427414, parent, false);
                LockItemViewHolder lockView = new LockItemViewHolder(view);
                lockView.titleView = (TextView)view.findViewById(2131231387);
                lockView.subtitleView = (TextView)view.findViewById(2131231386);
                lockView.statusView = (TextView)view.findViewById(2131231396);
                lockView.timeView = (TextView)view.findViewById(2131231403);
                lockView.actionRow = (LinearLayout)view.findViewById(2131231067);
                lockView.countView = (TextView)view.findViewById(2131231402);
                lockView.noteView = (TextView)view.findViewById(2131231378);
                lockView.primaryButton = (Button)view.findViewById(2131230843);
                lockView.secondaryButton = (Button)view.findViewById(2131230845);
                lockView.tertiaryButton = (Button)view.findViewById(2131230831);
                return lockView;
            }

            case 1:
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2131427418, parent, false);
                DeviceItemViewHolder deviceView = new DeviceItemViewHolder(view);
                deviceView.nameText = (TextView)view.findViewById(2131231436);
                deviceView.addressText = (TextView)view.findViewById(2131231434);
                deviceView.statusText = (TextView)view.findViewById(2131231435);
                deviceView.timeText = (TextView)view.findViewById(2131231433);
                deviceView.saveButton = (Button)view.findViewById(2131230871);
                deviceView.cancelButton = (Button)view.findViewById(2131230872);
                deviceView.container = (ViewGroup)view.findViewById(2131231274);
                deviceView.divider = view.findViewById(2131231269);
                deviceView.headerView = view.findViewById(2131231270);
                deviceView.footerView = view.findViewById(2131231271);
                deviceView.actionRow = view.findViewById(2131231272);
                deviceView.extraRow = view.findViewById(2131231273);
                return deviceView;
            }
        }
    }

    /** The list it holds was cleared or refilled in place: redraws every row. */
    public void notifyReset() {
        notifyDataSetChanged();
    }

    /**
     * Scan mode only, where enabledMap is a HashMap; a null MAC is ignored, and the whole list is
     * redrawn because rows are not looked up by address.
     */
    public void setEnabledForMac(String mac, boolean enabled) {
        if (mac == null) {
            return;
        } else {
            ((HashMap) this.enabledMap).put(mac, enabled);
            notifyDataSetChanged();
        }
    }

    /**
     * A null argument clears the pending row; the full redraw re-evaluates every row's default
     * enabled state and label visibility.
     */
    public void setPendingMac(String mac) {
        this.pendingMac = mac;
        notifyDataSetChanged();
    }

    /**
     * Scan mode only; null text removes the stored label, so the pending row hides its label line
     * on the redraw.
     */
    public void putShareLabel(String mac, String text) {
        if (mac == null) {
            return;
        } else {
            HashMap labels = (HashMap) this.labelMap;
            if (text != null) {
                labels.put(mac, text);
            } else {
                labels.remove(mac);
            }

            notifyDataSetChanged();
        }
    }

    // -------------------------
    // Share status dynamic update
    // -------------------------

    /**
     * 动态更新指定门锁的分享状态
     * @param lockMac 门锁MAC地址
     * @param shareStatus 分享状态（如"已分享"、"未分享"）
     * @return true表示已处理（含投递到主线程），false表示参数无效、未找到对应项或出错
     */
    public boolean updateShareStatus(String lockMac, String shareStatus) {
        // Null or blank arguments and a missing list are rejected before any thread check.
        if (this.items == null || lockMac == null || shareStatus == null
                || lockMac.trim().isEmpty() || shareStatus.trim().isEmpty()) {
            return false;
        } else {
            Looper looper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            // Off the main thread the update is posted with code 9 and true is returned at once,
            // before it is known whether a matching lock exists.
            if (looper != mainLooper) {
                (new Handler(Looper.getMainLooper())).post(new PermissionTaskRunnable(this, lockMac, shareStatus, 9));
                return true;
            } else {
                try {
                    for(int i = 0; i < this.items.size(); ++i) {
                        DeviceInfo item = (DeviceInfo)this.items.get(i);
                        // The first entry whose name equals the MAC ignoring case is updated;
                        // later duplicates are left unchanged.
                        if (item != null && lockMac.equalsIgnoreCase(item.name)) {
                            // An unchanged status returns true with no redraw and no cache write.
                            if (shareStatus.equals(item.token)) {
                                return true;
                            }

                            item.token = shareStatus;
                            this.notifyItemChanged(i);
                            // In mode 0 labelMap carries the result handler; the status is saved
                            // only when the handler and a session user ID exist, and a missing
                            // label cache is only logged.
                            LockPermissionResultHandler resultHandler = (LockPermissionResultHandler)this.labelMap;
                            if (resultHandler != null) {
                                LockPermissionCenterActivity centerActivity = resultHandler.activity;
                                String userId = (String) SessionManager.getInstance().userId;
                                if (!TextUtils.isEmpty(userId)) {
                                    ButtonClickListener cacheManager = centerActivity.labelCache;
                                    if (cacheManager == null) {
                                        Log.w("LockPermissionCenter", "缓存管理器未初始化");
                                    } else {
                                        cacheManager.saveStatus(lockMac, userId, shareStatus);
                                    }
                                }
                            }

                            return true;
                        }
                    }

                    // Reached when no entry matches; any exception during the search or the save
                    // also yields false after logging.
                    return false;
                } catch (Exception e) {
                    Log.e("LockPermissionAdapter", "更新门锁分享状态异常: lockMac=" + lockMac, e);
                    return false;
                }
            }
        }
    }

    public void updateShareLabel(LockItemViewHolder holder, DeviceInfo item) {
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // Off the main thread the same holder and item are posted with code 8 instead of touching
        // views.
        if (looper != mainLooper) {
            (new Handler(Looper.getMainLooper())).post(new PermissionTaskRunnable(this, holder, item, 8));
        } else {
            try {
                // A non-empty token is shown and styled through applyShareStateStyle; null or
                // empty hides the label.
                if (item.token != null && !item.token.isEmpty()) {
                    holder.timeView.setText((CharSequence) item.token);
                    holder.timeView.setVisibility(0);
                    applyShareStateStyle(holder.timeView, item.token);
                } else {
                    holder.timeView.setVisibility(8);
                }

            } catch (Exception e) {
                Log.e("LockPermissionAdapter", "更新分享状态标签异常: lockMac=" + item.name, e);
                // On failure the label is hidden so no stale status text stays visible; the null
                // check covers a holder built without that view.
                if (holder.timeView != null) {
                    holder.timeView.setVisibility(8);
                }

            }
        }
    }
}
