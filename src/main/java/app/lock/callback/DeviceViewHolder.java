package app.lock.callback;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.common.BaseViewHolder;

/**
 * Row holder for a device list item with a title and a checkbox.
 */
public final class DeviceViewHolder extends BaseViewHolder {
        public TextView titleText;
        public CheckBox checkBox;
        
        public DeviceViewHolder(View itemView) {
            super(itemView);
        }
}
