package app.lock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

public final class ItemViewHolder4 extends RecyclerView.ViewHolder {
    public TextView statusText;
    public TextView lastOnlineText;
    public TextView sharingStatusText;
    public MaterialButton sendCodeButton;
    public TextView nameText;
    public TextView idText;
    public ImageView statusIcon;
    public TextView lockNamesText;
    public TextView lockCountText;
    public TextView infoText;

    public ItemViewHolder4(View view) {
        super(view);
    }
}
