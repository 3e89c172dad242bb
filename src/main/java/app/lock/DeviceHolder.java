package app.lock;

import android.view.View;
import android.widget.TextView;

import e0.a0_2;

// 设备项 ViewHolder
public final class DeviceHolder extends a0_2 {
    /**
     * Row holder for scan results (type 0). The adapter fills these fields after inflating the
     * row.
     */
    public TextView nameText;
    public TextView addressText;
    public TextView rssiText;

    public DeviceHolder(View view) {
        super(view);
    }
}
