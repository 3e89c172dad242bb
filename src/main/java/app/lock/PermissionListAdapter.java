/*
 * Binds PermissionData items into permission cards that show the holder, role, validity window and
 * allowed unlock methods. sharedMode switches between the sharer's view, with cancel-share and
 * edit buttons on every row, and a view where only the current user's own non-owner row has a
 * delete button. Button clicks go to PermissionActionListener, which reads lockId and the revoke
 * and edit callbacks from this adapter.
 */
package app.lock;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class PermissionListAdapter extends RecyclerView.Adapter {
    /**
     * A null list counts as empty in getItemCount, and null elements are skipped during binding.
     */
    public ArrayList items;
    public String lockId;
    public boolean sharedMode;
    public String currentUserId;
    /**
     * These callbacks are read by PermissionActionListener; when one is null, its button click
     * does nothing after the debounce.
     */
    public PermissionRefreshCallback revokeTarget;
    public PermissionRefreshCallback editTarget;

    @Override
    public final int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PermissionViewHolder holder = (PermissionViewHolder) viewHolder;
        PermissionData data = (PermissionData) this.items.get(i);
        if (data == null) {
            return;
        }
        // Outside sharedMode the title is the fixed label "我". In sharedMode a null userName falls
        // back to userId.
        if (!this.sharedMode) {
            holder.titleText.setText("我");
        } else {
            holder.titleText.setText(data.userName != null ? data.userName : data.userId);
        }
        // Any role other than "guest", including null, gets the administrator label.
        holder.typeText.setText("guest".equals(data.role) ? "访客" : "管理员");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long startTime = data.startsAt;
        long endTime = data.expiresAt;
        TextView tvValidity = holder.validityText;
        String notEffectiveTagSuffix;
        // Times are epoch seconds. An expiresAt above zero gives a dated line, which includes a
        // start only when startsAt is also above zero; zero or less means permanent. In all three
        // cases a pending item gets the not-yet-effective suffix.
        if (endTime > 0) {
            if (startTime > 0) {
                Date start = new Date(data.startsAt * 1000L);
                Date end = new Date(data.expiresAt * 1000L);
                if (data.pending) {
                    notEffectiveTagSuffix = "（未生效）";
                } else {
                    notEffectiveTagSuffix = "";
                }
                tvValidity.setText("有效期: " + sdf.format(start) + " 至 " + sdf.format(end) + notEffectiveTagSuffix);
            } else {
                Date end2 = new Date(data.expiresAt * 1000L);
                if (data.pending) {
                    notEffectiveTagSuffix = "（未生效）";
                } else {
                    notEffectiveTagSuffix = "";
                }
                tvValidity.setText("有效期至: " + sdf.format(end2) + notEffectiveTagSuffix);
            }
        } else {
            if (data.pending) {
                notEffectiveTagSuffix = "（未生效）";
            } else {
                notEffectiveTagSuffix = "";
            }
            tvValidity.setText("永久有效".concat(notEffectiveTagSuffix));
        }
        StringBuilder permText = new StringBuilder();
        // With both flags the Bluetooth label comes first, then the remote label. With neither
        // flag the "none" label is shown.
        if (data.bleAllowed) {
            permText.append("本地蓝牙开锁 ");
        }
        if (data.remoteAllowed) {
            permText.append("远程开锁");
        }
        if (permText.length() == 0) {
            permText.append("无");
        }
        holder.permissionText.setText("权限: " + permText.toString());
        boolean isCurrentUser = this.currentUserId != null && this.currentUserId.equals(data.userId);
        boolean clickable = this.sharedMode;
        String cardRole = data.role;
        Button btnOwner = holder.primaryButton;
        // In sharedMode every row shows the cancel-share button. Otherwise owner rows hide it, and
        // only the row whose userId equals currentUserId shows delete.
        if (clickable) {
            btnOwner.setText("取消分享");
            btnOwner.setVisibility(View.VISIBLE);
        } else {
            if ("owner".equals(cardRole)) {
                Log.w("SharedPermissionsManage", "[适配器] guest不应该看到owner的权限项，隐藏按钮");
                btnOwner.setVisibility(View.GONE);
            } else {
                if (isCurrentUser) {
                    btnOwner.setText("删除权限");
                    btnOwner.setVisibility(View.VISIBLE);
                } else {
                    btnOwner.setVisibility(View.GONE);
                }
            }
        }
        // Pending rows dim their buttons to 60% opacity, but the buttons stay clickable.
        float alpha = data.pending ? 0.6f : 1.0f;
        btnOwner.setAlpha(alpha);
        // The same kind 0 listener serves both labels, so delete in non-shared mode also goes
        // through the revoke confirmation path.
        btnOwner.setOnClickListener(new PermissionActionListener(this, data, 0));
        if (this.sharedMode) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.editButton.setAlpha(data.pending ? 0.6f : 1.0f);
            holder.editButton.setOnClickListener(new PermissionActionListener(this, data, 1));
        } else {
            holder.editButton.setVisibility(View.GONE);
        }
        // Clears any row-level click listener a recycled view may carry, so only the buttons
        // respond.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
        // Holder fields are filled once per inflated view, so binding can use them without
        // lookups.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(2131427420, viewGroup, false);
        PermissionViewHolder permissionViewHolder = new PermissionViewHolder(view);
        permissionViewHolder.titleText = view.findViewById(2131231415);
        permissionViewHolder.typeText = view.findViewById(2131231400);
        permissionViewHolder.validityText = view.findViewById(2131231380);
        permissionViewHolder.permissionText = view.findViewById(2131231397);
        permissionViewHolder.primaryButton = view.findViewById(2131230835);
        permissionViewHolder.editButton = view.findViewById(2131230828);
        return permissionViewHolder;
    }
}
