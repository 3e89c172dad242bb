/*
 * Keeps a set of selected row positions, stored in the adapter's extra field, in step with one
 * row's checkbox. Any listener built on the same adapter writes to that same set. Action 0 flips
 * the checkbox and records the new state. Any other action records the state the checkbox already
 * shows. Because the store is a Set, adding a position twice or removing an absent one changes
 * nothing.
 */
package app.lock;

import android.view.View;

import java.util.Set;

public final class CheckBoxToggleListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 toggles the box itself, and any other value only reads it.
     */
    public final int action;
    public final MultiTypeAdapter adapter;
    public final FeedbackViewHolder viewHolder;
    public final int position;

    public CheckBoxToggleListener(MultiTypeAdapter multiTypeAdapter, FeedbackViewHolder feedbackViewHolder, int i, int i2) {
        this.action = i2;
        this.adapter = multiTypeAdapter;
        this.viewHolder = feedbackViewHolder;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Set set;
        switch (this.action) {
            case 0:
                // Click on the row: toggle the box, then record the new state
                set = (Set) this.adapter.extra;
                // The adapter's extra must hold a Set, or the cast above throws
                // ClassCastException.
                boolean wasChecked = this.viewHolder.checkBox.isChecked();
                this.viewHolder.checkBox.setChecked(!wasChecked);
                int i = this.position;
                // wasChecked is the state before the flip. False means the box is now checked, so
                // the position is added.
                if (!wasChecked) {
                    set.add(Integer.valueOf(i));
                } else {
                    set.remove(Integer.valueOf(i));
                }
                break;
            default:
                // No flip on this path. The box's current state is taken as final and mirrored
                // into the set.
                set = (Set) this.adapter.extra;
                boolean isChecked = this.viewHolder.checkBox.isChecked();
                int i2 = this.position;
                if (isChecked) {
                    set.add(Integer.valueOf(i2));
                } else {
                    set.remove(Integer.valueOf(i2));
                }
                break;
        }
    }
}
