package app.lock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import e0.a0_2;

/**
 * Holds the six views of one permission row, which are filled in by the adapter's view creation.
 */
public final class PermissionViewHolder extends a0_2 {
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
