/*
 * RecyclerView holder for one device row, with slots for its texts, separators, optional rows and
 * save and cancel buttons; the constructor sets only the item view, so every field starts null
 * until it is bound.
 */
package app.lock.callback;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DeviceItemViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView addressText;
    public TextView statusText;
    public View divider;
    public View headerView;
    public View footerView;
    public View extraRow;
    public View actionRow;
    public TextView timeText;
    public Button saveButton;
    public Button cancelButton;
    public ViewGroup container;
    public DeviceItemViewHolder(View itemView) {
        super(itemView);
    }
}
