package app.lock;

import android.view.View;
import android.widget.TextView;

/**
 * Holds the three text views of one list row.
 */
public final class ItemViewHolder3 extends e0.a0_2 {
    public TextView titleView;
    public TextView subtitleView;
    public TextView statusView;

    public ItemViewHolder3(View itemView) {
        super(itemView);
    }
}
