/*
 * Two lists share one RecyclerView adapter, and the constructor used picks which one for the
 * adapter's lifetime. The list-only constructor sets viewType 0 and shows gateways: a name, ID,
 * online state, a bound label, and action buttons that only appear when the upper-cased gateway ID
 * maps to true in ownerPermissionMap. The Activity constructor sets viewType 1 and shows remote
 * controllers: status, last online time, the locks the session user may see, and a sharing badge
 * worked out from unexpired permissions. Both read RemoteController items from gateways by
 * position. For viewType 0, setOwnerPermissionMap and setOwnerId fill the state that each bind
 * reads, and updateGateways swaps the list and rebinds every row.
 */
package app.lock;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.permission.share.PermissionEntry;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;
import session.SessionManager;

/**
 * 网关列表适配器
 * viewType 0：显示网关名称、网关ID、在线状态及操作按钮
 * viewType 1：显示遥控器信息、门锁列表及分享状态
 */
public final class GatewayAdapter extends RecyclerView.Adapter {

    /**
     * Fixed at construction and read by every switch below; any value other than 0 takes the
     * controller branch.
     */
    public final int viewType; // 类型区分
    /**
     * Raw list whose items are cast to RemoteController on bind; updateGateways replaces the
     * reference without copying it.
     */
    public ArrayList gateways;
    /**
     * Only the Activity constructor creates this formatter, and only the viewType 1 branch uses
     * it, for the last online time and the share expiry.
     */
    public Object dateFormat;
    // viewType 0 时为已绑定的网关ID，viewType 1 时为所属 Activity
    public Object ownerId;

    /**
     * Maps an upper-cased gateway ID to whether the current user owns that gateway. The bind step
     * looks keys up in upper case, so every key must be stored that way.
     */
    public Object ownerPermissionMap;

    /**
     * Controller mode: ownerId holds the Activity, which onCreateViewHolder later uses as its
     * inflater context.
     */
    public GatewayAdapter(Activity activity, ArrayList gateways) {
        super();
        this.viewType = 1;
        this.ownerId = activity;
        this.gateways = gateways;
        this.dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
    }

    /**
     * Gateway mode: ownerId and ownerPermissionMap stay null until the setters run. A null map is
     * replaced by an empty one later, which hides every gateway's buttons.
     */
    public GatewayAdapter(ArrayList gateways) {
        super();
        this.viewType = 0;
        this.gateways = gateways;
    }

    /**
     * Only the viewType 0 branch reads ownerId as a String. Rows already on screen keep their old
     * bound label until they are bound again, for example by updateGateways.
     */
    public void setOwnerId(String newUserId) {
        TextUtils.equals((String) this.ownerId, newUserId);
        this.ownerId = newUserId;
    }

    /**
     * Builds a new map instead of keeping the caller's map. Keys are upper-cased, null keys are
     * dropped, and values become strict booleans. For example, {"ab12": true, "CD34": null}
     * becomes {"AB12": true, "CD34": false}. Keys that differ only in case collapse into one
     * entry, and the one iterated last wins. No rows are refreshed here.
     */
    public void setOwnerPermissionMap(HashMap map) { // 设置网关权限映射
        // With an empty input the map is empty, so every gateway is treated as not owned.
        if (map.isEmpty()) {
            this.ownerPermissionMap = new HashMap(); // 创建空映射
            Log.w("GatewayAdapter", "【适配器】setOwnerPermissionMap: 传入的映射为null或空，创建空映射");
        } else {
            // 统一Key为大写格式，确保匹配
            HashMap<String, Boolean> resultMap = new HashMap<>();
            try {
                    // A key that is not a String or a value that is not a Boolean throws out of
                    // the loop into the catch. The copy stops there, and the entries copied before
                    // it are still kept.
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        String key = (String) entry.getKey();
                        Boolean value = (Boolean) entry.getValue();
                        if (key != null) {
                            // 统一转换为大写
                            String upperKey = key.toUpperCase();
                            // Boolean.TRUE.equals turns a null value into false instead of
                            // unboxing it.
                            resultMap.put(upperKey, Boolean.TRUE.equals(value));
                        }
                    }
            } catch (Exception e) {
                // 静默捕获异常
            }
            // Assigned even when the copy was cut short by the catch above.
            this.ownerPermissionMap = resultMap;
            
            // 验证新创建的映射
            resultMap.size();
            for (Map.Entry entry : resultMap.entrySet()) {
                entry.getKey();
                entry.getValue();
            }
        }
    }

    /**
     * Stores the caller's list as is; a null list gives zero rows. The rebind at the end makes
     * every visible row read the current permission map and ownerId again.
     */
    public void updateGateways(ArrayList list) {
        this.gateways = list;
        
        // 业务日志：记录映射状态
        if (this.ownerPermissionMap == null) {
            android.util.Log.e("GatewayAdapter", "【适配器】⚠⚠⚠ 严重错误：updateGateways时权限映射为null！创建空映射");
            // Ensures the bind step finds a map; an empty map shows every gateway without actions.
            this.ownerPermissionMap = new HashMap(); // 创建空映射
        }
        if (list != null) {
            list.size();
        }
        ((java.util.Map)this.ownerPermissionMap).size();
        
        // 业务日志：记录映射内容
        if (android.util.Log.isLoggable("GatewayAdapter", android.util.Log.DEBUG)) {
            for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) ((java.util.Map)this.ownerPermissionMap).entrySet()) {
                entry.getKey();
                entry.getValue();
            }
        }
        
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Both branches count the same list and return 0 for null.
        switch (this.viewType) {
            case 0:
                java.util.ArrayList gatewayList = (java.util.ArrayList) this.gateways;

                return gatewayList != null ? gatewayList.size() : 0;
            default:
                java.util.List list = (java.util.List) this.gateways;
                return list != null ? list.size() : 0;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        // The holder type follows the adapter's fixed viewType; the itemViewType argument is not
        // consulted. Views are found once here, so binding only sets their content.
        switch (this.viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(2131427413, parent, false);
                ItemViewHolder gatewayHolder = new ItemViewHolder(view);

                gatewayHolder.nameText = (TextView) view.findViewById(2131231382);
                gatewayHolder.idText = (TextView) view.findViewById(2131231381);
                gatewayHolder.statusText = (TextView) view.findViewById(2131231409);
                gatewayHolder.boundText = (TextView) view.findViewById(2131231368); // 用于显示绑定状态
                gatewayHolder.contentLayout = (LinearLayout) view.findViewById(2131231083);
                gatewayHolder.connectButton = (Button) view.findViewById(2131230847);


                gatewayHolder.bindButton = (Button) view.findViewById(2131230823);
                gatewayHolder.configButton = (Button) view.findViewById(2131230827);
                gatewayHolder.unbindButton = (Button) view.findViewById(2131230826);

                gatewayHolder.divider = view.findViewById(2131230944);

                return gatewayHolder;
            default:
                // Inflates through the Activity stored in ownerId, which only the Activity
                // constructor puts there.
                View controllerView = LayoutInflater.from((Activity) this.ownerId)
                        .inflate(2131427417, parent, false);
                ItemViewHolder4 viewHolder = new ItemViewHolder4(controllerView);
                viewHolder.nameText = (TextView) controllerView.findViewById(2131231391);
                viewHolder.idText = (TextView) controllerView.findViewById(2131231374);
                viewHolder.statusIcon = (ImageView) controllerView.findViewById(2131231056);
                viewHolder.statusText = (TextView) controllerView.findViewById(2131231409);
                viewHolder.lastOnlineText = (TextView) controllerView.findViewById(2131231384);
                viewHolder.lockCountText = (TextView) controllerView.findViewById(2131231405);
                viewHolder.sharingStatusText = (TextView) controllerView.findViewById(2131231393);
                viewHolder.infoText = (TextView) controllerView.findViewById(2131231402);
                viewHolder.lockNamesText = (TextView) controllerView.findViewById(2131231388);
                viewHolder.sendCodeButton = (MaterialButton) controllerView.findViewById(2131230833);
                return viewHolder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.viewType) {
            case 0:
                // Gateway row: the holder and the item are both taken from the same position.
                ItemViewHolder gatewayHolder = (ItemViewHolder) holder;
                RemoteController currentGateway = (RemoteController) ((java.util.ArrayList) this.gateways).get(position);
                String gatewayId = currentGateway.deviceId;
                
                // 业务日志：权限映射为null时记录错误
                if ((HashMap)this.ownerPermissionMap == null) {
                    android.util.Log.e("GatewayAdapter", "【适配器绑定】⚠⚠⚠ 严重错误：权限映射为null！position=" + position + ", gatewayId=" + gatewayId);
                    // 创建空映射，避免崩溃
                    this.ownerPermissionMap = new HashMap<String, Boolean>();
                }

                // 网关名称
                gatewayHolder.nameText.setText(currentGateway.deviceName != null ? currentGateway.deviceName : gatewayId);

                // 网关ID
                gatewayHolder.idText.setText(gatewayId);

                // 在线状态
                String statusText = currentGateway.isOnline ? "在线" : "离线";
                gatewayHolder.statusText.setText(statusText);

                // 根据在线状态设置颜色
                int statusColor = currentGateway.isOnline ?  android.graphics.Color.parseColor("#4CAF50") :   android.graphics.Color.parseColor("#757575");
                gatewayHolder.statusText.setTextColor(statusColor);

                // Stays false when the ID is null or missing from the map, which hides the content
                // area and every button.
                boolean hasOwnerPermission = false;
                
                // 使用大写格式查询，与映射表键一致
                String gatewayIdUpper = gatewayId != null ? gatewayId.toUpperCase() : null;
                if (gatewayIdUpper != null) {
                    Boolean hasPermission = (Boolean) ((java.util.Map)this.ownerPermissionMap).get(gatewayIdUpper);
                    hasOwnerPermission = java.lang.Boolean.TRUE.equals(hasPermission);
                    
                    // 业务日志：记录权限查询结果
                    ((java.util.Map)this.ownerPermissionMap).size();
                } else {
                    android.util.Log.e("GatewayAdapter", "【适配器绑定】⚠ gatewayIdUpper为null: gatewayId=" + gatewayId);
                }
                
                // 业务日志：记录映射表内容（用于调试权限问题）
                if (android.util.Log.isLoggable("GatewayAdapter", android.util.Log.DEBUG)) {
                    ((java.util.Map)this.ownerPermissionMap).size();
                    for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) ((java.util.Map)this.ownerPermissionMap).entrySet()) {
                        String key = (String) entry.getKey();
                        entry.getValue();
                    }
                }

                // 检查是否为当前绑定的网关
                boolean isBoundGateway = !android.text.TextUtils.isEmpty((String) this.ownerId) && gatewayId != null && gatewayId.equalsIgnoreCase((String) this.ownerId);

                // 设置绑定状态显示

                if (isBoundGateway) {
                    // A row counts as bound when ownerId is non-empty and equals the gateway ID
                    // ignoring case; for example ownerId "ab12" marks gateway "AB12".
                    gatewayHolder.boundText.setVisibility(View.VISIBLE);
                    gatewayHolder.boundText.setText("已绑定");
                    // 已绑定：主色（蓝色）
                    gatewayHolder.boundText.setTextColor( android.graphics.Color.parseColor("#2196F3")); // Material Blue
                } else {
                    // GONE is set explicitly because a recycled holder may still show the label
                    // from another gateway.
                    gatewayHolder.boundText.setVisibility(View.GONE);
                }

                // Ownership decides whether anything shows. The bound state only decides which
                // buttons show. Owned and bound gives config and unbind; owned and not bound gives
                // bind and unbind; connect is added in either case only when the gateway is
                // online.
                if (hasOwnerPermission) {
                    // 显示内容和按钮
                    gatewayHolder.contentLayout.setVisibility(View.VISIBLE);

                    // 连接按钮：只在"在线"时显示
                    if (currentGateway.isOnline) {
                        gatewayHolder.connectButton.setVisibility(View.VISIBLE);
                    } else {
                        gatewayHolder.connectButton.setVisibility(View.GONE);
                    }

                    // 根据绑定状态显示不同按钮
                    if (isBoundGateway) {
                        // 已绑定：隐藏绑定按钮，显示配置和解绑按钮
                        gatewayHolder.bindButton.setVisibility(View.GONE);
                        gatewayHolder.configButton.setVisibility(View.VISIBLE);
                        gatewayHolder.unbindButton.setVisibility(View.VISIBLE);
                    } else {
                        // 未绑定：显示绑定和解绑按钮，隐藏配置按钮
                        gatewayHolder.bindButton.setVisibility(View.VISIBLE);
                        gatewayHolder.configButton.setVisibility(View.GONE);
                        gatewayHolder.unbindButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 未拥有权限：隐藏内容区和所有按钮
                    gatewayHolder.contentLayout.setVisibility(View.GONE);
                    gatewayHolder.connectButton.setVisibility(View.GONE);
                    gatewayHolder.bindButton.setVisibility(View.GONE);
                    gatewayHolder.configButton.setVisibility(View.GONE);
                    gatewayHolder.unbindButton.setVisibility(View.GONE);
                }

                // 连接按钮点击事件
                gatewayHolder.connectButton.setOnClickListener(new GatewayActionClickListener(this, gatewayId, 0));

                // Listeners are rebuilt on every bind, hidden buttons included, so a recycled
                // holder never acts on a previous row's gatewayId. Code 1 goes with bind, 2 with
                // config and 3 with unbind, and connect above uses 0.
                gatewayHolder.bindButton.setOnClickListener(new GatewayActionClickListener(this, gatewayId, 1));

                gatewayHolder.configButton.setOnClickListener(new GatewayActionClickListener(this, gatewayId, 2));

                gatewayHolder.unbindButton.setOnClickListener(new GatewayActionClickListener(this, gatewayId, 3));
                // A long press on the row passes the same code 3 as the unbind button, and it is
                // attached whether or not that button is visible.
                gatewayHolder.itemView.setOnLongClickListener(new GatewayActionClickListener(this, gatewayId, 3));

                // 设置按钮颜色
                // 连接按钮：橙色
                gatewayHolder.connectButton.setBackgroundTintList(
                        ColorStateList.valueOf(android.graphics.Color.parseColor("#FF9800")));
                // Tint, text colour and padding are reapplied on every bind along with the
                // listeners.
                gatewayHolder.connectButton.setTextColor(android.graphics.Color.WHITE);
                gatewayHolder.connectButton.setIncludeFontPadding(false); // 消除内置padding，确保文字居中

                // 网关解绑按钮：红色
                gatewayHolder.unbindButton.setBackgroundTintList(
                        ColorStateList.valueOf(android.graphics.Color.parseColor("#F44336")));
                gatewayHolder.unbindButton.setTextColor(android.graphics.Color.WHITE);
                gatewayHolder.unbindButton.setIncludeFontPadding(false);

                // 动态控制分隔线显隐（最后一项隐藏）
                int lastIdx = this.getItemCount() - 1;
                // Only the last row hides its divider. With 3 gateways, position 2 has lastIdx 2
                // and hides it, while positions 0 and 1 show it.
                if (position == lastIdx) {
                    gatewayHolder.divider.setVisibility(View.GONE);
                } else {
                    gatewayHolder.divider.setVisibility(View.VISIBLE);
                }
                return;
            default:
                ItemViewHolder4 controllerHolder = (ItemViewHolder4) holder;
                // Controller row: every field is set on each bind, because holders are reused
                // across controllers.
                RemoteController controller = (RemoteController) this.gateways.get(position);

                // 1. 基本信息设置
                controllerHolder.nameText.setText(controller.deviceName);
                String idText = "ID: " + controller.deviceId;
                controllerHolder.idText.setText(idText);

                // Icon, label and colour change together on the online flag.
                if (controller.isOnline) {
                    // 在线状态显示
                    controllerHolder.statusIcon.setImageResource(2131165361);
                    controllerHolder.statusText.setText("在线");
                    controllerHolder.statusText.setTextColor(0xFF4CAF50);
                } else {
                    // 离线状态显示
                    controllerHolder.statusIcon.setImageResource(2131165360);
                    controllerHolder.statusText.setText("离线");
                    controllerHolder.statusText.setTextColor(0xFF999999);
                }

                // 2. 设置最后在线信息
                long lastOnline = controller.lastUpdateTime;
                // Only set by the Activity constructor; it is reused below for the share expiry
                // date.
                java.text.SimpleDateFormat lastOnlineFormat = (java.text.SimpleDateFormat) this.dateFormat;

                // A lastUpdateTime of 0 or below counts as unknown and hides the line.
                if (lastOnline > 0) {
                    controllerHolder.lastOnlineText.setText("最后在线: " + lastOnlineFormat.format(new java.util.Date(controller.lastUpdateTime)));
                    controllerHolder.lastOnlineText.setVisibility(View.VISIBLE);
                } else {
                    controllerHolder.lastOnlineText.setVisibility(View.GONE);
                }

                // The session user drives both the lock filter and the sharing badge below.
                String currentUserId = (String) SessionManager.getInstance().userId;

                // 3. 计算并设置门锁数量
                java.util.ArrayList lockList = controller.lockList;
                List<PermissionEntry> originalLocks = (List) lockList;

                List<PermissionEntry> displayLocks;

                try {
                    RemoteControllerManager manager = RemoteControllerManager.getInstance();
                    // The permission returned for this controller and user decides which locks are
                    // shown. Null shows none, an owner sees the controller's whole list, and
                    // anyone else sees only locks whose flags pass hasLockScope. Any exception
                    // falls back to an empty list, so the row reads 0 locks.
                    RemotePermission myPermission = manager.getOrGrantOwner(controller.controllerId, currentUserId);
                    // 根据权限决定显示哪些门锁
                    if (myPermission == null) {
                        // 防御性处理
                        displayLocks = new java.util.ArrayList<>();
                    } else if (myPermission.isOwner()) {
                        // The same list reference, which may be null; the count below treats null
                        // as 0.
                        displayLocks = originalLocks;
                    } else {
                        // 非 OWNER，只显示为其授权的门锁
                        displayLocks = new java.util.ArrayList<>();
                        if (originalLocks != null) {
                            for (PermissionEntry lock : originalLocks) {
                                if (myPermission.hasLockScope(lock.flags)) {
                                    displayLocks.add(lock);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    displayLocks = new java.util.ArrayList<>(); // 异常时显示空列表
                }

                // Counts the filtered locks, not the controller's full list. With 3 locks and a
                // user scoped to 1, the text reads "已配置 1 个门锁".
                int actualLockCount = (displayLocks != null) ? displayLocks.size() : 0;
                String lockCountText = "已配置 " + actualLockCount + " 个门锁";
                controllerHolder.lockCountText.setText(lockCountText);

                // 4. 已配门锁列表（按权限过滤后的）
                if (controllerHolder.lockNamesText != null) {
                    // Joins the visible names with ", ", and null or blank names become "未命名". For
                    // example, names "前门", null and "  " give "已配门锁: 前门, 未命名, 未命名".
                    if (displayLocks != null && !displayLocks.isEmpty()) {
                        StringBuilder lockNamesBuilder = new StringBuilder();

                        for (int i = 0; i < displayLocks.size(); i++) {
                            PermissionEntry lock = displayLocks.get(i);
                            // 优先显示自定义名称，如果没有则显示默认名称
                            String displayName = lock.name;
                            if (displayName == null || displayName.trim().isEmpty()) {
                                displayName = "未命名";
                            }

                            // 添加分隔符
                            if (i > 0) {
                                // A separator goes before every name except the first, so there is
                                // no trailing comma.
                                lockNamesBuilder.append(", ");
                            }

                            lockNamesBuilder.append(displayName);
                        }

                        String lockNamesText = "已配门锁: " + lockNamesBuilder.toString();
                        controllerHolder.lockNamesText.setText(lockNamesText);
                        controllerHolder.lockNamesText.setVisibility(View.VISIBLE);
                    } else {
                        // 没有门锁时的提示
                        controllerHolder.lockNamesText.setText("未配置门锁");
                        controllerHolder.lockNamesText.setVisibility(View.VISIBLE);
                    }
                }

                // 5. 根据未过期的权限计算分享状态
                currentUserId = (String) SessionManager.getInstance().userId;
                // The controller's full permission list is loaded for the sharing badge. It is
                // read separately from the permission used for the lock filter above.
                java.util.ArrayList permissions = RemoteControllerManager.getInstance().getPermissions(controller.controllerId);

                boolean isOwner_sub = false;
                boolean isOtherOwner = false;
                boolean isSharedWithMe = false;
                // Stays 0, which means no expiry, unless the user's own permission carries a
                // positive expiry.
                long expiresAt = 0;
                // One timestamp is taken so every entry is compared against the same moment.
                long currentTime = System.currentTimeMillis();

                for (RemotePermission permission : (ArrayList<RemotePermission>) permissions) {
                    // 跳过已过期的权限条目
                    if (permission.expiresAt > 0 && permission.expiresAt <= currentTime) {
                        continue;
                    }

                    // The current user's own entries set the owner or shared-with-me flag. If
                    // there are several, both flags can end up set, and the expiry of the last one
                    // read is kept.
                    if (currentUserId != null && currentUserId.equals(permission.userId)) {
                        if (permission.isOwner()) {
                            isOwner_sub = true;
                        } else {
                            isSharedWithMe = true;
                        }
                        expiresAt = permission.expiresAt;
                    } else if (!permission.isOwner() && currentUserId != null && currentUserId.equals(permission.grantedBy)) {
                        // A non-owner entry granted by the current user means this user has shared
                        // the controller.
                        isOtherOwner = true;
                    }
                }

                // 6. 统一的状态和信息设置
                TextView tvSharingStatus = controllerHolder.sharingStatusText;
                if (tvSharingStatus != null) {
                    TextView tvInfo = controllerHolder.infoText;

                    // Checked in a fixed order: owner and not shared, owner and shared, shared
                    // with me, then unknown. A user who is owner and also holds a shared entry is
                    // therefore shown as owner.
                    if (isOwner_sub && !isOtherOwner) {
                        // 独占：自己是 Owner 且未分享给他人
                        tvSharingStatus.setText("独占");
                        // The background is set again in every branch before tinting, so the tint
                        // is applied to a fresh drawable and not to the previous row's colour.
                        tvSharingStatus.setBackgroundResource(2131165450);
                        tvSharingStatus.getBackground().setTint(0xFF4CAF50); // Green
                        if (tvInfo != null) tvInfo.setVisibility(View.GONE);

                    } else if (isOwner_sub && isOtherOwner) {
                        // 我分享的：Owner 且已分享给他人
                        tvSharingStatus.setText("我分享的");
                        tvSharingStatus.setBackgroundResource(2131165450);
                        tvSharingStatus.getBackground().setTint(0xFF2196F3); // Blue
                        if (tvInfo != null) {
                            tvInfo.setText("已有活跃分享关系");
                            tvInfo.setVisibility(View.VISIBLE);
                        }

                    } else if (isSharedWithMe) {
                        // 被分享：他人分享给我
                        tvSharingStatus.setText("被分享");
                        tvSharingStatus.setBackgroundResource(2131165450);
                        tvSharingStatus.getBackground().setTint(0xFFFF9800); // Orange
                        if (tvInfo != null) {
                            if (expiresAt > 0) {
                                // The expiry is formatted with the same pattern as the last online
                                // time; an expiry of 0 shows "长期有效" instead.
                                tvInfo.setText("有效至 " + lastOnlineFormat.format(new java.util.Date(expiresAt)));
                            } else {
                                tvInfo.setText("长期有效");
                            }
                            tvInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 未知
                        tvSharingStatus.setText("未知");
                        // Reached when the user has no unexpired entry of their own for this
                        // controller.
                        tvSharingStatus.setBackgroundResource(2131165450);
                        tvSharingStatus.getBackground().setTint(0xFF9E9E9E); // Gray
                        if (tvInfo != null) tvInfo.setVisibility(View.GONE);
                    }
                }

                // A row click passes code 0 and the send-code button passes code 1, both carrying
                // this controller.
                RemoteControllerClickListener viewDetailsClickListener = new RemoteControllerClickListener(this, controller, 0);
                controllerHolder.itemView.setOnClickListener(viewDetailsClickListener);

                // 设置发送钥匙码按钮点击事件
                MaterialButton btnSendCode = controllerHolder.sendCodeButton;
                if (btnSendCode != null) {
                    btnSendCode.setOnClickListener(new RemoteControllerClickListener(this, controller, 1));
                }
                return;
        }

    }

}
