/*
 * Holds a row's title and checkbox, both null until assigned. CheckBoxToggleListener reads and
 * flips checkBox.
 */
package app.lock;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class FeedbackViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public CheckBox checkBox;

    public FeedbackViewHolder(View view) {
        super(view);
    }
}
