/*
 * Holds the six views of one permission card. PermissionListAdapter sets these fields right after
 * constructing the holder, so they are null until then.
 */
package app.lock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PermissionViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView typeText;
    public TextView validityText;
    public TextView permissionText;
    public Button primaryButton;
    public Button editButton;

    public PermissionViewHolder(View itemView) {
        super(itemView);
    }
}
