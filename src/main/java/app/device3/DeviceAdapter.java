/*
 * Binds lock devices to RecyclerView cards and keeps each card in step with per-address maps that
 * other code fills in: unlock capability, Bluetooth connection, battery levels and loading
 * markers. A full bind sets the card width, selection tint, labels, battery text, the unlock
 * button's background and image, and all click listeners. Partial binds driven by the
 * "loading_state" and "status_change" payloads refresh only part of that. setLoading marks an
 * address busy, schedules a timeout on the main thread and triggers a loading_state rebind.
 * moveDevice swaps two entries, renumbers sort orders and persists the address order to the device
 * database; on failure it restores the list from a field-by-field backup and shows an error.
 */
package app.device3;

import app.lock.DispatchRunnable;
import app.lock.ClickActionListener;
import app.lock.MultiCallback;

import app.activity.DeviceTransferHandler;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;


import app.battery.BatteryUtil;

import app.anim.AnimatorCallback;

import androidx.core.content.ContextCompat;

import app.device.DeviceDatabase;

import app.device2.DeviceRepositoryViewModel;

import app.lock.callback.UnlockClickListener;

import session.SessionManager;

import ble.sort.RollbackResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    /**
     * Ten seconds: the delay before the timeout task posted by setLoading runs, unless
     * setLoading(address, false) cancels it first.
     */
    private static final long LOADING_TIMEOUT_MS = 10000;
    /**
     * SharedPreferences file and keys that markManualSorting writes after a drag reorder has been
     * saved to the database.
     */
    private static final String PREF_DEVICE_SORTING = "device_sorting";
    private static final String PREF_USER_MANUAL_SORTING = "user_manual_sorting";
    private static final String PREF_MANUAL_SORTING_TIMESTAMP = "manual_sorting_timestamp";

    /**
     * Addresses whose unlock request is in progress, stored exactly as passed to setLoading and
     * not uppercased. The bind code checks them with the device's raw address, so both sides must
     * use the same casing.
     */
    public final HashSet<String> loadingAddresses = new HashSet<>();
    public final ArrayList<BluetoothDevice> devices;
    public final Context context;
    public SessionManager sessionManager;
    public DeviceRepositoryViewModel viewModel;

    /**
     * The capability and connection maps are read with uppercased addresses, and a missing entry
     * counts as false. Bluetooth unlock counts only when both bluetoothConnected and
     * bluetoothUnlockable are true for the address.
     */
    public HashMap<String, Boolean> remoteUnlockable = new HashMap<>();
    public HashMap<String, Boolean> bluetoothUnlockable = new HashMap<>();
    /**
     * First source that resolveBattery consults; an entry is used only if BatteryUtil accepts it
     * as a valid level.
     */
    public HashMap<String, Integer> batteryLevelCache = new HashMap<>();

    /**
     * Fallback type labels, looked up only when the view model's type map has no value at all.
     */
    public final HashMap<String, String> cachedLabels = new HashMap<>();
    public HashMap<String, Boolean> connectingStates = new HashMap<>();
    public HashMap<String, Boolean> bluetoothConnected = new HashMap<>();

    /**
     * Adapter position of the highlighted card; -1 means no card is highlighted.
     */
    public int selectedPosition = -1;

    /**
     * When true, binding the selected card also plays a short fade-in.
     */
    public boolean animateSelection = false;

    /**
     * Bound to the main looper, so loading timeouts run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeout task for each loading address, kept so that setLoading(address, false) can cancel
     * it.
     */
    public final HashMap<String, Runnable> pendingTimeouts = new HashMap<>();

    public final MultiCallback messenger;

    /** Set by MainActivity: what the card click, long-press and menu listeners reach the screen through. */
    public MainEventHandlers helper;

    /**
     * Keeps the given list by reference, so swaps and rollbacks made here also change the caller's
     * list. The stable ids come from getItemId.
     */
    public DeviceAdapter(ArrayList<BluetoothDevice> deviceList, Context context) {
        this.devices = deviceList;
        this.context = context;
        this.messenger = MultiCallback.getInstance();

        // Stable ids may only be switched on before any observer is registered
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);
    }

    /**
     * Inflates the card without attaching it and caches its child views in the holder, so binds do
     * not search the view tree.
     */
    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_device, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);

        holder.nameText = (TextView) view.findViewById(R.id.deviceNameText);
        holder.connectButton = (ImageButton) view.findViewById(R.id.connectButton);
        holder.settingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
        holder.cloudButton = (ImageButton) view.findViewById(R.id.cloudButton);
        holder.addressText = (TextView) view.findViewById(R.id.deviceAddressText);
        holder.statusText = (TextView) view.findViewById(R.id.deviceStatusText);

        return holder;
    }

    /**
     * Full bind of one card. Out-of-range positions and null entries are ignored, which leaves the
     * recycled view as it was. It sets the layout, selection styling and name, hands the status
     * label, battery text, button background and remote icon to the bind helpers, and replaces
     * every listener so each one points to this device and holder.
     */
    public void bindDevice(@NonNull DeviceViewHolder holder, int position) {
        if (devices == null || position < 0 || position >= devices.size()) {
            return;
        }

        BluetoothDevice device = devices.get(position);
        if (device == null) {
            return;
        }

        View itemView = holder.itemView;
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // A lone card is 70% of the screen width and centred with equal side margins; for example,
        // a 1080 px screen gives a width of 756 and margins of 162 on each side.
        if (devices.size() == 1) {
            int screenWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
            int targetWidth = (int) (screenWidth * 0.7f);
            layoutParams.width = targetWidth;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                int margin = (screenWidth - targetWidth) / 2;
                marginLayoutParams.leftMargin = margin;
                marginLayoutParams.rightMargin = margin;
                itemView.setLayoutParams(marginLayoutParams);
            } else {
                itemView.setLayoutParams(layoutParams);
            }

            // Posted to the view's queue, so it runs after this bind returns and the new layout
            // params are set.
            itemView.post(new DispatchRunnable(28,holder));
        } else if (devices.size() == 2) {
            // With two cards, both fill the parent and all margins are reset, which undoes any
            // centring left on a recycled view.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.leftMargin = 0;
                marginLayoutParams.rightMargin = 0;
                marginLayoutParams.topMargin = 0;
                marginLayoutParams.bottomMargin = 0;
                itemView.setLayoutParams(marginLayoutParams);
            } else {
                itemView.setLayoutParams(layoutParams);
            }
        } else {
            int totalCount = devices.size();
            // With an odd count above two, only the last card gets the centred 70% width; for
            // example, with 5 devices position 4 is narrowed and positions 0-3 fill the parent.
            if (totalCount % 2 == 1 && position == totalCount - 1) {
                int screenWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
                int targetWidth = (int) (screenWidth * 0.7f);
                layoutParams.width = targetWidth;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    int margin = (screenWidth - targetWidth) / 2;
                    marginLayoutParams.leftMargin = margin;
                    marginLayoutParams.rightMargin = margin;
                    itemView.setLayoutParams(marginLayoutParams);
                } else {
                    itemView.setLayoutParams(layoutParams);
                }
            } else {
                // Resetting width and margins matters here because a recycled holder may still
                // carry the narrowed layout from an earlier bind.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.leftMargin = 0;
                    marginLayoutParams.rightMargin = 0;
                    marginLayoutParams.topMargin = 0;
                    marginLayoutParams.bottomMargin = 0;
                    itemView.setLayoutParams(marginLayoutParams);
                } else {
                    itemView.setLayoutParams(layoutParams);
                }
            }
        }

        // Styling errors are swallowed so the rest of the bind still runs. The selected card gets
        // a translucent tint; every other card is reset to transparent and full opacity because
        // views are recycled.
        try {
            if (position == selectedPosition) {
                itemView.setBackgroundColor(Color.parseColor("#102196F3"));
                itemView.setAlpha(0.98f);

                if (animateSelection) {
                    // Fades from 0.85 to 1.0 over 150 ms, so the card ends at full opacity rather
                    // than at the 0.98 set just above.
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(itemView, "alpha", 0.85f, 1.0f);
                    alphaAnimator.setDuration(150);
                    alphaAnimator.setInterpolator(new DecelerateInterpolator());
                    alphaAnimator.addListener(new AnimatorCallback(8, this));
                    alphaAnimator.start();
                }
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
                itemView.setAlpha(1.0f);
            }
        } catch (Exception ignored) {

        }

        // A null or empty name is replaced with a fixed default label.
        String deviceName = device.getName();
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = "门锁";
        }

        // The device name goes into addressText. The helpers below put the status label into
        // nameText and the battery text into statusText.
        holder.addressText.setText(deviceName);

        // Map keys are uppercased addresses, so all lookups use the uppercased form.
        String deviceAddress = null;
        if (device.getAddress() != null) {
            deviceAddress = device.getAddress().toUpperCase();
        }

        boolean isRemoteUnlockable = false;
        boolean isBluetoothUnlockable = false;
        String deviceTypeLabel = null;

        if (deviceAddress != null) {
            Boolean isConnecting = connectingStates.get(deviceAddress);
            if (isConnecting == null) {
                isConnecting = false;
            }

            Boolean isConnected = bluetoothConnected.get(deviceAddress);
            if (isConnected == null) {
                isConnected = false;
            }

            Boolean isRemoteUnlockableFlag = remoteUnlockable.get(deviceAddress);
            if (isRemoteUnlockableFlag == null) {
                isRemoteUnlockableFlag = false;
            }
            isRemoteUnlockable = isRemoteUnlockableFlag;

            Boolean isBluetoothUnlockableFlag = bluetoothUnlockable.get(deviceAddress);
            if (isBluetoothUnlockableFlag == null) {
                isBluetoothUnlockableFlag = false;
            }
            isBluetoothUnlockable = isConnected && isBluetoothUnlockableFlag;

            // The view model's type map wins whenever it has a value; the local cache is used only
            // when that value is null, not when the map merely lacks this address.
            Map<String, String> typeMap = null;
            if (viewModel != null) {
                LiveData typeMapLive = viewModel.typeMap;
                if (typeMapLive != null) {
                    typeMap = (Map<String, String>) typeMapLive.getValue();
                }
            }

            if (typeMap != null) {
                deviceTypeLabel = typeMap.get(deviceAddress);
            } else {
                deviceTypeLabel = cachedLabels.get(deviceAddress);
            }
        }

        // Each helper reads the maps on its own. bindLockBackground sets the unlock button's
        // background, while the loading block below sets its image.
        bindStatusText(holder, device);

        ImageButton cloudButton = holder.cloudButton;
        // Clears any tint left on the recycled button.
        cloudButton.clearColorFilter();

        bindBattery(holder, device);
        bindLockBackground(holder, device);

        // Listeners are reset on every bind so a recycled card never acts on a device it showed
        // before. The connect and settings buttons share one listener class, told apart by the
        // indexes 0 and 1.
        cloudButton.setOnClickListener(new UnlockClickListener(this, holder, device));
        itemView.setOnLongClickListener(new CardLongClickListener(this, holder, device));
        itemView.setOnClickListener(new ClickActionListener(this, 3, holder));
        holder.connectButton.setOnClickListener(new DeviceMenuClickListener(this, device, 0));

        View settingsView = holder.settingsButton;
        // The settings button may be missing from the layout; in that case neither its listener
        // nor the remote icon tint is bound.
        if (settingsView != null) {
            settingsView.setOnClickListener(new DeviceMenuClickListener(this, device, 1));
            bindRemoteIcon(holder, device);
        }

        // Loading is checked with the raw address, which matches how setLoading stores it. While
        // loading, the button shows the busy image with a 300 ms fade from half opacity and stays
        // disabled until loading ends.
        boolean isLoading = device.getAddress() != null && loadingAddresses.contains(device.getAddress());
        if (isLoading) {
            cloudButton.setImageResource(2131165349);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(cloudButton, "alpha", 0.5f, 1.0f);
            alphaAnimator.setDuration(300);
            alphaAnimator.setInterpolator(new DecelerateInterpolator());
            alphaAnimator.start();
        } else {
            cloudButton.setImageResource(2131165348);
            cloudButton.setAlpha(1.0f);
        }

        cloudButton.setEnabled(!isLoading);
    }

    /**
     * Shows the formatted battery level when resolveBattery finds a valid one. If formatting
     * yields the fixed unknown-level text, the label is emptied but its visibility is left as it
     * was. With no valid level, the label is emptied and hidden.
     */
    public void bindBattery(@NonNull DeviceViewHolder holder, BluetoothDevice device) {
        String deviceAddress = null;
        if (device.getAddress() != null) {
            deviceAddress = device.getAddress().toUpperCase();
        }
        Integer validBattery = resolveBattery(device, deviceAddress);
        if (validBattery != null && BatteryUtil.isValidLevel(validBattery)) {
            String batteryText = BatteryUtil.formatLevel(validBattery);

            if (!"电量未知".equals(batteryText)) {
                holder.statusText.setText(batteryText);
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setText("");
            }
        } else {
            holder.statusText.setText("");
            holder.statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of four fixed labels from remote capability and connected Bluetooth capability.
     * Bluetooth counts only while connected, so remote=true, Bluetooth flag=true and
     * connected=false show the remote-only label. A null address gives the no-device label.
     */
    public void bindStatusText(@NonNull DeviceViewHolder holder, BluetoothDevice device) {
        String address = null;
        if (device.getAddress() != null) {
            address = device.getAddress().toUpperCase();
        }

        boolean isRemote = false;
        boolean isBluetooth = false;

        if (address != null) {
            Boolean isConnecting = connectingStates.get(address);
            if (isConnecting == null) {
                isConnecting = false;
            }

            Boolean isConnected = bluetoothConnected.get(address);
            if (isConnected == null) {
                isConnected = false;
            }

            Boolean isRemoteFlag = remoteUnlockable.get(address);
            if (isRemoteFlag == null) {
                isRemoteFlag = false;
            }
            isRemote = isRemoteFlag;

            Boolean isBtFlag = bluetoothUnlockable.get(address);
            if (isBtFlag == null) {
                isBtFlag = false;
            }
            isBluetooth = isConnected && isBtFlag;
        }

        if (!isRemote && !isBluetooth) {
            holder.nameText.setText("未发现设备");
        } else if (isRemote && isBluetooth) {
            holder.nameText.setText("远程+蓝牙");
        } else if (isRemote) {
            holder.nameText.setText("可远程开锁");
        } else if (isBluetooth) {
            holder.nameText.setText("可蓝牙开锁");
        } else {
            holder.nameText.setText("未发现设备");
        }
    }

    /**
     * Chooses the unlock button background in priority order. Loading comes first, then not
     * unlockable, then no valid battery (which uses the same drawable as loading), then a battery
     * level of exactly 1 versus any other valid level. A device is unlockable through remote
     * capability, or through Bluetooth capability while connected.
     */
    public void bindLockBackground(@NonNull DeviceViewHolder holder, BluetoothDevice device) {
        String categoryLabel = null;
        if (device.getAddress() != null) {
            categoryLabel = device.getAddress().toUpperCase();
        }

        boolean isLoading = device.getAddress() != null && loadingAddresses.contains(device.getAddress());

        boolean isConnecting = false;
        if (categoryLabel != null) {
            Boolean connecting = connectingStates.get(categoryLabel);
            if (connecting == null) {
                connecting = false;
            }
            isConnecting = connecting;
        }

        boolean isConnected = false;
        if (categoryLabel != null) {
            Boolean connected = bluetoothConnected.get(categoryLabel);
            if (connected == null) {
                connected = false;
            }
            isConnected = connected;
        }

        boolean isRemote = false;
        if (categoryLabel != null) {
            Boolean remote = remoteUnlockable.get(categoryLabel);
            if (remote == null) {
                remote = false;
            }
            isRemote = remote;
        }

        boolean isBluetooth = isConnected && categoryLabel != null && Boolean.TRUE.equals(bluetoothUnlockable.get(categoryLabel));

        boolean isUnlockable = isRemote || isBluetooth;

        Integer validBattery = resolveBattery(device, categoryLabel);

        if (isLoading) {
            holder.cloudButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), 2131165446));
        } else if (!isUnlockable) {
            holder.cloudButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), 2131165447));
        } else if (validBattery == null || !BatteryUtil.isValidLevel(validBattery)) {
            holder.cloudButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), 2131165446));
        } else {
            int batteryLevel = validBattery;
            if (batteryLevel == 1) {
                holder.cloudButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), 2131165449));
            } else {
                holder.cloudButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), 2131165448));
            }
        }
    }

    /**
     * Tints the settings icon blue only when remote unlock is flagged true for the uppercased
     * address. It is grey otherwise, including for a null address or a missing entry.
     */
    public void bindRemoteIcon(@NonNull DeviceViewHolder holder, BluetoothDevice device) {
        if (holder.settingsButton == null) {
            return;
        }

        String address = null;
        if (device.getAddress() != null) {
            address = device.getAddress().toUpperCase();
        }
        ImageView settingsView = holder.settingsButton;

        if (address != null && Boolean.TRUE.equals(remoteUnlockable.get(address))) {
            settingsView.setColorFilter(Color.parseColor("#2196F3"));
        } else {
            settingsView.setColorFilter(Color.parseColor("#999999"));
        }
    }

    /**
     * Bind without payloads. RecyclerView normally routes binds through the payload overload
     * below, which calls bindDevice itself.
     */
    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    /**
     * Payloads let a change refresh part of the card without resetting layout or listeners.
     * loading_state wins if both known payloads are present; it touches only the unlock button and
     * returns even when the address is null. status_change reruns the four bind helpers. Empty or
     * unrecognised payloads fall through to a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position, @NonNull List<Object> payloads) {
        DeviceViewHolder versionHolder = (DeviceViewHolder) holder;
        BluetoothDevice device = null;
        if (devices != null && position < devices.size()) {
            device = devices.get(position);
        }
        if (device == null) {
            return;
        }

        if (!payloads.isEmpty()) {
            if (payloads.contains("loading_state")) {
                if (device.getAddress() != null) {
                    boolean isLoading = loadingAddresses.contains(device.getAddress());
                    if (isLoading) {
                        versionHolder.cloudButton.setImageResource(2131165349);
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(versionHolder.cloudButton, "alpha", 0.5f, 1.0f);
                        alphaAnimator.setDuration(300);
                        alphaAnimator.setInterpolator(new DecelerateInterpolator());
                        alphaAnimator.start();
                    } else {
                        versionHolder.cloudButton.setImageResource(2131165348);
                        versionHolder.cloudButton.setAlpha(1.0f);
                    }
                    versionHolder.cloudButton.setEnabled(!isLoading);
                    bindLockBackground(versionHolder, device);
                }
                return;
            }
            if (payloads.contains("status_change")) {
                device.getAddress();
                bindStatusText(versionHolder, device);
                bindLockBackground(versionHolder, device);
                bindBattery(versionHolder, device);
                bindRemoteIcon(versionHolder, device);
                return;
            }
        }

        bindDevice(versionHolder, position);
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    /**
     * Linear scan comparing the argument with each device address uppercased, so the argument must
     * already be uppercase. For example, "aa:bb" never matches, while "AA:BB" matches a stored
     * "aa:bb". Returns the first match, or -1.
     */
    public int findPositionByAddress(String address) {
        ArrayList<BluetoothDevice> currentList = this.devices;
        if (currentList != null && address != null) {
            for (int index = 0; index < currentList.size(); ++index) {
                BluetoothDevice device = currentList.get(index);
                if (device != null && device.getAddress() != null && address.equals(device.getAddress().toUpperCase())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * The stable id is the hash of the raw address, or the position when the device or its address
     * is null; out-of-range positions give -1. Because ids follow the address, a swapped device
     * keeps its id at its new position.
     */
    @Override
    public long getItemId(int position) {
        ArrayList<BluetoothDevice> items = this.devices;
        if (items != null && position >= 0 && position < items.size()) {
            BluetoothDevice device = devices.get(position);
            String address;
            if (device != null) {
                address = device.getAddress();
            } else {
                address = null;
            }
            return address != null ? address.hashCode() : position;
        }
        return -1L;
    }

    /**
     * Records in preferences that the user ordered the devices by hand, together with the current
     * time. commit writes synchronously and reports failure, which is only logged. Exceptions are
     * logged and swallowed, so callers are never interrupted.
     */
    public void markManualSorting() {
        try {
            Context context = this.context;
            if (context == null) {
                Log.w("DeviceAdapter", "\u7528\u6237\u624b\u52a8\u6392\u5e8f\u6807\u8bb0\uff1aContext\u4e3anull\uff0c\u65e0\u6cd5\u4fdd\u5b58\u6807\u8bb0");
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREF_DEVICE_SORTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_USER_MANUAL_SORTING, true);
            editor.putLong(PREF_MANUAL_SORTING_TIMESTAMP, System.currentTimeMillis());
            if (!editor.commit()) {
                Log.e("DeviceAdapter", "\u7528\u6237\u624b\u52a8\u6392\u5e8f\u6807\u8bb0\uff1a\u4fdd\u5b58\u6807\u8bb0\u5931\u8d25");
            }
        }
        catch (Exception e) {
            Log.e("DeviceAdapter", "\u6807\u8bb0\u7528\u6237\u624b\u52a8\u6392\u5e8f\u65f6\u53d1\u751f\u5f02\u5e38", e);
        }
    }

    /**
     * Swaps two entries (a swap, not a remove-and-insert) and keeps the list, database and screen
     * consistent. Both positions must be inside the list, or it returns false with nothing
     * changed. The backup is taken first because every failure path restores from it.
     */
    public boolean moveDevice(int fromPosition, int toPosition) {
        ArrayList<BluetoothDevice> currentList = this.devices;
        if (currentList == null) return false;
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= currentList.size() || toPosition >= currentList.size()) {
            return false;
        }
        // The backup holds field-by-field copies rather than the live objects, because the
        // renumbering below mutates those objects. Null entries and devices whose copy throws are
        // left out of the backup, so a rollback drops them.
        ArrayList<BluetoothDevice> backup = new ArrayList<>();
        for (BluetoothDevice device : currentList) {
            if (device == null) continue;
            try {
                BluetoothDevice saved = new BluetoothDevice();
                saved.setAddress(device.getAddress());
                saved.setName(device.getName());
                saved.setSortOrder(device.getSortOrder());
                saved.setPassword(device.getPassword());
                saved.setOpenTime(device.getOpenTime());
                saved.setWaitTime(device.getWaitTime());
                saved.setCloseTime(device.getCloseTime());
                saved.setAttribute(device.getAttribute());
                saved.setShared(device.isShared());
                saved.setOwnerId(device.getOwnerId());
                saved.setGatewayId(device.getGatewayId());
                saved.setSensitiveSynced(device.isSensitiveSynced());
                backup.add(saved);
            } catch (Exception e) {
                Log.w("DeviceAdapter", "创建设备备份失败: " + device.getAddress(), e);
            }
        }
        try {
            Collections.swap(currentList, fromPosition, toPosition);
            boolean orderUpdated = !currentList.isEmpty();

            // Iterate and update sort orders
            if (orderUpdated) {
                // Sort orders become 1-based positions after the swap; for example, [A,B,C] with
                // positions 0 and 2 swapped becomes [C,B,A] with orders 1, 2, 3.
                int index = 0;
                try {
                    while (index < currentList.size()) {
                        BluetoothDevice item = currentList.get(index);
                        if (item != null) {
                            item.setSortOrder(index + 1);
                        }
                        ++index;
                    }
                    currentList.size();
                } catch (Exception e) {
                    Log.e("DeviceAdapter", "\u66f4\u65b0sort_order\u503c\u65f6\u53d1\u751f\u5f02\u5e38", e);
                    Log.w("DeviceAdapter", "\u62d6\u62fd\u6392\u5e8f\uff1asort_order\u66f4\u65b0\u5931\u8d25\uff0c\u6267\u884c\u56de\u6eda");
                    rollbackOrder(backup, "sort_order\u66f4\u65b0\u5931\u8d25");
                    return false;
                }
            }

            // saveSortOrder persists the live list's order and uses the backup only for database
            // recovery. If it fails, it has already attempted a database restore, and the
            // in-memory list is then restored here.
            boolean isPersisted = saveSortOrder(backup);
            if (!isPersisted) {
                Log.w("DeviceAdapter", "\u62d6\u62fd\u6392\u5e8f\uff1a\u6570\u636e\u5e93\u4fdd\u5b58\u5931\u8d25\uff0c\u6267\u884c\u56de\u6eda");
                rollbackOrder(backup, "\u6570\u636e\u5e93\u4fdd\u5b58\u5931\u8d25");
                return false;
            }
            // The preference flag is written only after the database save has succeeded.
            markManualSorting();
            // The move is announced before the two change notifications, so both rows rebind after
            // the views have moved.
            // Only a swap of neighbours is a move; a farther swap (two taps) just rebinds its two rows.
            if (Math.abs(fromPosition - toPosition) == 1) {
                notifyItemMoved(fromPosition, toPosition);
            }
            this.notifyItemChanged(fromPosition);
            this.notifyItemChanged(toPosition);
            return true;

        }
        catch (Exception e) {
            // Any unexpected error, including a failing notify call, also restores the backup and
            // returns false.
            String errorMessage = EditTextHelper.logErrorAndCreateBuilder(e, "DeviceAdapter", "\u62d6\u62fd\u6392\u5e8f\u8fc7\u7a0b\u4e2d\u53d1\u751f\u5f02\u5e38\uff0c\u6267\u884c\u56de\u6eda", "\u62d6\u62fd\u8fc7\u7a0b\u5f02\u5e38: ").append(e.getMessage()).toString();
            rollbackOrder(backup, errorMessage);
            return false;
        }
    }

    /**
     * Replaces the list contents in place with the backup copies, redraws every card, then tells
     * the user. Any failure lands in the catch, which shows a different and stronger message.
     */
    public void rollbackOrder(ArrayList<BluetoothDevice> backupList, String reason) {
        ArrayList<BluetoothDevice> items = this.devices;
        try {
            items.clear();
            items.addAll(backupList);
            notifyDataSetChanged();
            Log.w("DeviceAdapter", "\u62d6\u62fd\u64cd\u4f5c\u5df2\u56de\u6eda: " + reason);
            showError("门锁排序失败，已恢复原始顺序");
        } catch (Exception e) {
            Log.e("DeviceAdapter", "\u56de\u6eda\u62d6\u62fd\u64cd\u4f5c\u65f6\u53d1\u751f\u5f02\u5e38", e);
            showError("门锁排序出现严重错误，请重新启动应用");
        }
    }

    /**
     * Sends the addresses in current list order to DeviceDatabase.updateSortOrders. A null or
     * empty list returns true without writing, and a null context returns false without attempting
     * a restore. Entries with a null or empty address are skipped, so they get no place in the
     * saved order.
     */
    public boolean saveSortOrder(ArrayList<BluetoothDevice> backupList) {
        ArrayList<BluetoothDevice> items = this.devices;
        if (items == null || items.isEmpty()) {
            return true;
        }
        Context context = this.context;
        if (context == null) {
            Log.e("DeviceAdapter", "\u4e8b\u52a1\u6027\u4fdd\u5b58\u8bbe\u5907\u987a\u5e8f\uff1aContext\u4e3anull\uff0c\u65e0\u6cd5\u4fdd\u5b58");
            return false;
        }
        try {
            ArrayList<String> addressList = new ArrayList<String>();

            for (BluetoothDevice item : items) {
                if (item == null || item.getAddress() == null || item.getAddress().isEmpty()) {
                    continue;
                }

                addressList.add(item.getAddress());
            }

            DeviceDatabase database = DeviceDatabase.getInstance(context);

            boolean success = database.updateSortOrders(addressList);

            if (success) {
                addressList.size();

                return true;
            } else {
                Log.e("DeviceAdapter", "\u62d6\u62fd\u6392\u5e8f\uff1a\u6570\u636e\u5e93\u4fdd\u5b58\u5931\u8d25\uff0c\u5c1d\u8bd5\u9519\u8bef\u5904\u7406");
                restoreSortOrder(backupList);
                return false;
            }

        } catch (Exception exception) {
            Log.e("DeviceAdapter", "\u4e8b\u52a1\u6027\u4fdd\u5b58\u8bbe\u5907\u987a\u5e8f\u65f6\u53d1\u751f\u5f02\u5e38", exception);
            exception.getMessage();
            restoreSortOrder(backupList);
            return false;
        }
    }

    /**
     * Asks DeviceTransferHandler to roll the database back using the backup and the current list.
     * Only a failed rollback reaches the user, through showError; a success returns quietly.
     * Errors are logged and swallowed.
     */
    public void restoreSortOrder(ArrayList<BluetoothDevice> backupList) {
        Context context = this.context;
        try {
            if (context != null) {
                DeviceDatabase database = DeviceDatabase.getInstance(context);
                RollbackResult result = new DeviceTransferHandler(context, 4, database).rollbackDatabase(backupList, devices, "拖拽排序");

                if (result.success) {
                    return;
                } else {
                    Log.e("DeviceAdapter", "\u62d6\u62fd\u6392\u5e8f\u5931\u8d25\uff0c\u6570\u636e\u5e93\u56de\u6eda\u4e5f\u5931\u8d25: " + result.message);
                    showError("门锁排序保存失败，请重试");
                }
            } else {
                Log.w("DeviceAdapter", "Context\u4e3anull\uff0c\u65e0\u6cd5\u6267\u884c\u9519\u8bef\u5904\u7406");
            }
        } catch (Exception e) {
            Log.e("DeviceAdapter", "\u5904\u7406\u62d6\u62fd\u6392\u5e8f\u5931\u8d25\u65f6\u53d1\u751f\u5f02\u5e38", e);
        }
    }

    /**
     * Redraws every card whatever the list size.
     */
    public void refreshList() {
        ArrayList<BluetoothDevice> items = this.devices;
        if (items != null && items.size() > 1) {
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds both the old and the new selection so the old card loses its tint; passing -1 just
     * clears the selection. Positions are not range-checked.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = this.selectedPosition;
        this.selectedPosition = position;

        if (oldPosition >= 0) {
            this.notifyItemChanged(oldPosition);
        }

        if (position >= 0) {
            this.notifyItemChanged(position);
        }
    }

    /**
     * Posts the message to the UI thread through DeviceUiTask. With a null or non-Activity
     * context, nothing is shown.
     */
    public void showError(String errorMessage) {
        try {
            Context context = this.context;
            if (context != null) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new DeviceUiTask(this, errorMessage, 0));
                }
            }
        } catch (Exception exception) {
            Log.e("DeviceAdapter", "\u663e\u793a\u7528\u6237\u9519\u8bef\u6d88\u606f\u5931\u8d25: ".concat(errorMessage), exception);
        }
    }

    /**
     * Returns the first usable battery level from three sources in order: the local cache, the
     * view model's batteryLevels map, then the device itself. Cache and view model values must
     * pass BatteryUtil.isValidLevel, but the device value only needs to be above zero, so callers
     * still validate the result. Returns null when no source qualifies.
     */
    public Integer resolveBattery(BluetoothDevice device, String address) {
        // HashMap accepts a null key, so a null address simply misses the cache.
        Integer cacheBattery = batteryLevelCache.get(address);
        if (cacheBattery != null && BatteryUtil.isValidLevel(cacheBattery)) {
            return cacheBattery;
        }

        if (viewModel != null && address != null) {
            try {
                Map<String, Integer> batteryMap = (Map<String, Integer>) viewModel.batteryLevels.getValue();
                if (batteryMap != null) {
                    Integer vmBattery = batteryMap.get(address);
                    if (vmBattery != null && BatteryUtil.isValidLevel(vmBattery)) {
                        return vmBattery;
                    }
                }
            } catch (Exception e) {
                Log.w("DeviceAdapter", "从ViewModel获取电量失败: " + address, e);
            }
        }

        if (device.getBatteryLevel() > 0) {
            device.getBatteryLevel();
            return device.getBatteryLevel();
        }

        return null;
    }

    /**
     * Marks or clears the in-progress state for one address. Every call with loading=true
     * schedules a fresh timeout task and records it; loading=false removes the address and cancels
     * the recorded task. Only a real change of state triggers a rebind, so repeated calls do not
     * redraw.
     */
    public void setLoading(String address, boolean loading) {
        if (address == null) {
            return;

        }

        boolean wasLoading = loadingAddresses.contains(address);
        if (loading) {
            loadingAddresses.add(address);
            DeviceUiTask timeoutTask = new DeviceUiTask(this, address, 1);
            pendingTimeouts.put(address, timeoutTask);
            mainHandler.postDelayed(timeoutTask, LOADING_TIMEOUT_MS);
        } else {
            loadingAddresses.remove(address);
            Runnable task = pendingTimeouts.remove(address);
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }
        }

        if (wasLoading == loading) {
            return;
        }

        // The rebind carries the loading_state payload, so only the unlock button is refreshed.
        // For example, setLoading("aa:bb", true) with "AA:BB" at index 2 rebinds position 2 alone.
        String targetAddress = address.toUpperCase();
        int position = findPositionByAddress(targetAddress);

        if (position >= 0) {
            notifyItemChanged(position, "loading_state");
        }
    }
}
