/*
 * Row holder for one scanned device. Its three text fields start null until the adapter that
 * inflates the row fills them in.
 */
package app.lock;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// 设备项 ViewHolder
public final class DeviceHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView addressText;
    public TextView rssiText;

    public DeviceHolder(View view) {
        super(view);
    }
}
