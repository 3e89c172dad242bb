/*
 * Holds one RecyclerView row for MultiTypeAdapter: it looks up the row's four text views once at
 * construction and attaches a click listener built with mode 4 and this holder.
 */
package app.lock;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.R;


public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView statusText;
    public final TextView valueText;

    public final MultiTypeAdapter adapter;

    public ItemViewHolder2(MultiTypeAdapter adapter2, View view) {
        super(view);
        this.adapter = adapter2;
        // Each lookup returns null if the inflated layout lacks that id, so the layout given to
        // this holder must contain all four ids.
        this.titleText = (TextView) view.findViewById(R.id.title_text);
        this.subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
        this.statusText = (TextView) view.findViewById(R.id.status_text);
        this.valueText = (TextView) view.findViewById(R.id.value_text);

        view.setOnClickListener(new ActivityActionListener(4, this));
    }
}
