/*
 * View holder for one device-list row; its four text-view fields are not set in the constructor
 * and stay null until assigned elsewhere.
 */
package app.lock;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 设备列表行视图持有者
 */
public final class DeviceRowHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView statusText;
    public TextView addressText;
    public TextView detailText;

    public DeviceRowHolder(View view) {
        super(view);
    }
}
