/*
 * RecyclerView holder for a row with a title and a checkbox; both fields stay null until set after
 * construction.
 */
package app.lock.callback;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public CheckBox checkBox;
        
        public DeviceViewHolder(View itemView) {
            super(itemView);
        }
}
