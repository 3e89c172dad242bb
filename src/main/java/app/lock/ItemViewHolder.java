package app.lock;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of one gateway row (GatewayAdapter type 0); the adapter sets them after
 * inflating the row.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView idText;
    public TextView statusText;
    public TextView boundText;
    public LinearLayout contentLayout;
    public Button connectButton;
    public Button bindButton;
    public Button configButton;
    public Button unbindButton;
    public View divider;

    public ItemViewHolder(View view) {
        super(view);
    }
}
