package app.lock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import list.BaseViewHolder;

public final class ItemViewHolder4 extends BaseViewHolder {
    public TextView statusText;
    public TextView detailText;
    public TextView extraText;
    public MaterialButton sendCodeButton;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView iconView;
    public TextView valueText;
    public TextView countText;
    public TextView hintText;

    public ItemViewHolder4(View view) {
        super(view);
    }
}
