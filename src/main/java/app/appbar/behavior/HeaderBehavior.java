/*
 * Lays out a child through layoutChild, then stores its laid-out top and left in a lazily created
 * ViewOffsetHelper and reapplies the helper's offset, so the child stays at layout top plus offset
 * across layouts. A nonzero pendingOffset set before layout replaces that offset once and is then
 * reset to zero. getTopAndBottomOffset reads the current offset and returns 0 before the first
 * layout.
 */
package app.appbar.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import coordinator.LayoutBehavior;

public abstract class HeaderBehavior extends LayoutBehavior {
    public ViewOffsetHelper offsetHelper;
    public int pendingOffset = 0;

    public HeaderBehavior() {
    }

    public HeaderBehavior(int ignored) {
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        this.layoutChild(parent, child, layoutDirection);

        if (this.offsetHelper == null) {
            ViewOffsetHelper helper = new ViewOffsetHelper();
            helper.view = child;
            this.offsetHelper = helper;
        }
        ViewOffsetHelper offsetHelper = this.offsetHelper;
        View view = (View) offsetHelper.view;
        // Top and left must be captured after layoutChild, because applyOffsets shifts the view
        // relative to these values.
        offsetHelper.layoutTop = view.getTop();
        offsetHelper.layoutLeft = view.getLeft();
        this.offsetHelper.applyOffsets();

        if (this.pendingOffset != 0) {
            ViewOffsetHelper helper = this.offsetHelper;
            if (helper.offset != this.pendingOffset) {
                helper.offset = this.pendingOffset;
                helper.applyOffsets();
            }
            this.pendingOffset = 0;
        }

        return true;
    }

    public final int getTopAndBottomOffset() {
        ViewOffsetHelper offsetHelper = this.offsetHelper;
        return offsetHelper != null ? offsetHelper.offset : 0;
    }

    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.r(child, layoutDirection);
    }
}
