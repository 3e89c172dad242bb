/*
 * Binds one RecyclerView list for two screens, chosen by the constructor's type. Type 0 shows
 * scanned remote devices from an ArrayList of PendingRequest, inflated with
 * ScanRemoteDeviceActivity, with a signal label and a click handler on each row. Any other type
 * shows PermissionEntry rows as door locks inside RemoteControllerDetailActivity. The constructor
 * sets neither items nor host, so both must be assigned before the list is shown. host must be the
 * activity that matches the type because onCreateViewHolder casts it.
 */
package app.lock;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.ui.RemoteControllerDetailActivity;
import com.telrirel.bledemo.ui.ScanRemoteDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import app.permission.share.PermissionEntry;

/**
 * 扫描到的遥控设备列表（type 为 0）与遥控器门锁列表共用的适配器。
 */
public final class RemoteListAdapter extends RecyclerView.Adapter {

    /**
     * Fixed at construction; it picks the row layout, holder class and item type in every
     * override.
     */
    public final int type;
    /**
     * Row data, read as PendingRequest for type 0 and as PermissionEntry for any other type.
     */
    public List items;
    public Activity host;
    public Object extra;

    public RemoteListAdapter(int type) {
        super();
        this.type = type;
    }

    @Override
    public final int getItemCount() {
        switch (type) {
            case 0:
                // For type 0, a null items list reports zero rows.
                return items != null ? ((ArrayList) items).size() : 0;
            default:
                return items.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (type) {
            case 0:
                DetailViewHolder detailHolder = (DetailViewHolder) holder;
                PendingRequest request = (PendingRequest) ((ArrayList) items).get(position);
                detailHolder.titleView.setText(request.name);
                // The device address goes into detailView, which g binds to tv_device_state. The
                // signal text goes into subtitleView, which is bound to device_address.
                detailHolder.detailView.setText(request.address);
                final int rssi2 = request.rssi;
                // The thresholds are in dBm: -50 and above is strong, -70 to -51 is medium, and
                // below -70 is weak. For example, -65 fails the first test and passes the second,
                // giving "信号中 (-65 dBm)".
                String signalStrength = rssi2 >= -50 ? "信号强" : rssi2 >= -70 ? "信号中" : "信号弱";
                detailHolder.subtitleView.setText(signalStrength + " (" + request.rssi + " dBm)");

                // ActivityActionListener with code 8 receives this adapter and the tapped request.
                ActivityActionListener activityActionListener = new ActivityActionListener(this, request, 8);
                detailHolder.itemView.setOnClickListener(activityActionListener);
                break;
            default:
                ItemViewHolder3 itemHolder = (ItemViewHolder3) holder;
                final PermissionEntry permission = (PermissionEntry) items.get(position);
                // Lock titles count from flags plus one, so flags 0 shows "门锁 1".
                itemHolder.titleView.setText("门锁 " + (permission.flags + 1));
                itemHolder.subtitleView.setText(permission.name);
                itemHolder.statusView.setText(permission.ownerId);
                // ClickActionListener with code 2 receives this adapter and the tapped entry.
                itemHolder.itemView.setOnClickListener(new ClickActionListener(this, 2, permission));
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        switch (type) {
            case 0:
                // Inflating against the parent with attachToRoot false keeps the parent's layout
                // params and leaves attaching the row to RecyclerView.
                View view_r = LayoutInflater.from(((ScanRemoteDeviceActivity) host)).inflate(R.layout.discover_remote_device_item, parent, false);
                DetailViewHolder detailHolder = new DetailViewHolder(view_r);
                detailHolder.titleView = (TextView) view_r.findViewById(R.id.device_name);
                detailHolder.detailView = (TextView) view_r.findViewById(R.id.tv_device_state);
                detailHolder.subtitleView = (TextView) view_r.findViewById(R.id.device_address);
                return detailHolder;
            default:
                View view_nt = LayoutInflater.from(((RemoteControllerDetailActivity) host)).inflate(R.layout.remote_controller_item, parent, false);
                ItemViewHolder3 itemHolder = new ItemViewHolder3(view_nt);
                itemHolder.titleView = (TextView) view_nt.findViewById(R.id.remoteTitle);
                itemHolder.subtitleView = (TextView) view_nt.findViewById(R.id.remoteDesc);
                itemHolder.statusView = (TextView) view_nt.findViewById(R.id.remoteStatus);
                ImageView editIV = (ImageView) view_nt.findViewById(R.id.editIconIV);
                return itemHolder;
        }
    }
}
