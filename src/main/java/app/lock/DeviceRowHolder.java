package app.lock;

import android.view.View;
import android.widget.TextView;

import app.adapter.BaseViewHolder;

/**
 * 设备列表行视图持有者
 */
public final class DeviceRowHolder extends BaseViewHolder {

    /**
     * Views are assigned after construction; the base constructor does not set them.
     */
    public TextView nameText;
    public TextView statusText;
    public TextView addressText;
    public TextView detailText;

    public DeviceRowHolder(View view) {
        super(view);
    }
}
