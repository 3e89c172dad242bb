/*
 * Holds references to the text views, action row and three buttons of one lock list row. The
 * constructor only passes the row view to RecyclerView, so every field stays null until the code
 * that creates the holder assigns it.
 */
package app.lock;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder for a lock item row.
 */
public final class LockItemViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView subtitleView;
    public TextView statusView;
    public TextView countView;
    public TextView timeView;
    public TextView noteView;
    public LinearLayout actionRow;
    public Button primaryButton;
    public Button secondaryButton;
    public Button tertiaryButton;

    public LockItemViewHolder(View itemView) {
        super(itemView);
    }
}
