package app.device3;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 设备卡片视图持有者
 * 
 */
public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    /**
     * These views are not bound in the constructor; whoever creates the holder assigns them before
     * use.
     */
    public TextView statusText;
    public ImageButton connectButton;
    public ImageButton cloudButton;
    public ImageButton settingsButton;
    public TextView nameText;
    public TextView addressText;

    public DeviceViewHolder(View itemView) {
        super(itemView);
    }

    /** The card's position in the adapter at the time of the call, or -1 while it is not bound. */
    public int getItemPosition() {
        return getBindingAdapterPosition();
    }
}
