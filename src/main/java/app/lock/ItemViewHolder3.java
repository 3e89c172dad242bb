/*
 * RecyclerView holder with three text-view slots that the constructor leaves null; the code
 * creating it must assign them.
 */
package app.lock;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder3 extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public TextView statusView;

    public ItemViewHolder3(View itemView) {
        super(itemView);
    }
}
