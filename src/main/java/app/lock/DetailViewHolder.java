/*
 * Holds three TextViews for one RecyclerView row. The constructor leaves them null, so they stay
 * null until set elsewhere.
 */
package app.lock;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DetailViewHolder extends RecyclerView.ViewHolder {
    public TextView subtitleView;
    public TextView titleView;
    public TextView detailView;

    public DetailViewHolder(View view) {
        super(view);
    }
}
