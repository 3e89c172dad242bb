/*
 * Measures and places a scrolling child directly below the AppBarLayout it is linked to.
 * onMeasureChild gives a match_parent or wrap_content child the parent height plus the bar's total
 * scroll range, minus the bar's measured height, except for SearchBar.ScrollingViewBehavior, which
 * instead shifts the child up by that height. layoutChild is called from
 * HeaderBehavior.onLayoutChild and puts the child under the bar's bottom. It then lifts the child
 * by computeOffset, which grows with the bar's collapse up to maxOffset. verticalOffset keeps the
 * gap between the child's top and the bar's bottom.
 */
package app.appbar.behavior;

import android.graphics.Rect;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util.BatteryUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.search.SearchBar;

import coordinator.ChildLayoutParams;
import coordinator.LayoutBehavior;

import viewcompat.GravityHelper;
import viewcompat.SystemInsets;
import viewcompat.ViewApiHelper;

public abstract class HeaderScrollingBehavior extends HeaderBehavior {
    public final Rect childRect = new Rect();
    public final Rect outRect = new Rect();
    public int maxOffset;
    public int verticalOffset = 0;

    public HeaderScrollingBehavior() {
    }

    public HeaderScrollingBehavior(int ignored) {
        super(0);
    }

    @Override
    public final boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec) {
        int childLayoutHeight = child.getLayoutParams().height;
        // Only match_parent (-1) and wrap_content (-2) heights are handled here; returning false
        // leaves a fixed height to the parent's own measuring.
        if (childLayoutHeight != -1 && childLayoutHeight != -2) {
            return false;
        }
        AppBarLayout linkedAppBarLayout = AppBarLayout.ScrollingViewBehavior.v(parent.k(child));
        if (linkedAppBarLayout == null) {
            return false;
        }

        int parentHeightSize = View.MeasureSpec.getSize(parentHeightMeasureSpec);
        // A spec size of 0 falls back to the parent's current height. Otherwise, when the bar fits
        // system windows, the top and bottom insets are added back.
        if (parentHeightSize > 0) {
            if (ViewApiHelper.getFitsSystemWindows(linkedAppBarLayout)) {
                SystemInsets insets = parent.getLastWindowInsets();
                if (insets != null) {
                    parentHeightSize += insets.getTopInset() + insets.getBottomInset();
                }
            }
        } else {
            parentHeightSize = parent.getHeight();
        }

        // Example: parent 1000, scroll range 300 and bar height 400 give 900 for an ordinary
        // child, or 1300 with translationY -400 for the search-bar behavior.
        int heightToUse = parentHeightSize + linkedAppBarLayout.getTotalScrollRange();
        int appbarLayoutMeasuredHeight = linkedAppBarLayout.getMeasuredHeight();

        if (this instanceof SearchBar.ScrollingViewBehavior) {
            child.setTranslationY(-appbarLayoutMeasuredHeight);
        } else {
            child.setTranslationY(0);
            heightToUse -= appbarLayoutMeasuredHeight;
        }

        int heightMeasureSpec;
        // A match_parent child gets exactly heightToUse, while a wrap_content child may use up to
        // it.
        if (childLayoutHeight == -1) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightToUse, 1_073_741_824);
        } else {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightToUse, Integer.MIN_VALUE);
        }

        parent.s(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec);
        return true;
    }

    @Override
    public final void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        View linkedAppBarLayout = AppBarLayout.ScrollingViewBehavior.v(parent.k(child));
        if (linkedAppBarLayout == null) {
            parent.r(child, layoutDirection);
            this.verticalOffset = 0;
        } else {
            ChildLayoutParams params = (ChildLayoutParams) child.getLayoutParams();
            int left = parent.getPaddingLeft() + params.leftMargin;
            // The frame starts at the bar's bottom, and the bottom edge is pushed down by the same
            // amount, so the child keeps the parent's full height and can scroll up under the bar.
            int top = linkedAppBarLayout.getBottom() + params.topMargin;
            int right = parent.getWidth() - parent.getPaddingRight() - params.rightMargin;
            int bottom = parent.getHeight() + linkedAppBarLayout.getBottom() - parent.getPaddingBottom() - params.bottomMargin;

            this.childRect.set(left, top, right, bottom);
            SystemInsets insets = parent.getLastWindowInsets();

            // Horizontal insets are removed only when the parent draws behind system windows and
            // the child does not.
            if (insets != null && ViewApiHelper.getFitsSystemWindows(parent) && !ViewApiHelper.getFitsSystemWindows(child)) {
                this.childRect.left += insets.getLeftInset();
                this.childRect.right -= insets.getRightInset();
            }

            Rect resolvedOutRect = this.outRect;
            int gravity = params.gravity;
            // A gravity of 0 is replaced by a fixed default before the measured child is placed
            // inside childRect.
            if (gravity == 0) gravity = 8_388_659;
            GravityHelper.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), this.childRect, resolvedOutRect, layoutDirection);

            int childVerticalOffset = this.computeOffset(linkedAppBarLayout);
            child.layout(resolvedOutRect.left, resolvedOutRect.top - childVerticalOffset, resolvedOutRect.right, resolvedOutRect.bottom - childVerticalOffset);
            // verticalOffset is taken before the computeOffset shift, so it reflects only margins
            // and gravity.
            this.verticalOffset = resolvedOutRect.top - linkedAppBarLayout.getBottom();
        }
    }

    /**
     * Returns how far the child is moved up. It is 0 when maxOffset is 0, and for a
     * non-AppBarLayout dependency it passes 0 to the bounds 0..maxOffset.
     */
    public final int computeOffset(View dependency) {
        if (this.maxOffset == 0) {
            return 0;
        }

        float fraction = 0.0F;

        if (dependency instanceof AppBarLayout) {
            AppBarLayout appBarLayout = (AppBarLayout) dependency;
            int totalScrollRange = appBarLayout.getTotalScrollRange();
            int preScrollDown = appBarLayout.getDownNestedPreScrollRange();
            LayoutBehavior behavior = ((ChildLayoutParams) appBarLayout.getLayoutParams()).behavior;

            int currentOffset = (behavior instanceof AppBarLayout.BaseBehavior) ? ((AppBarLayout.BaseBehavior) behavior).u() : 0;
            // Example: a scroll range of 300, no pre-scroll range and a current offset of -150
            // give a fraction of 0.5, so a maxOffset of 40 yields 20. An offset of 0 yields the
            // full 40, and a scrollToCollapse of 0 leaves the fraction at 0 rather than dividing
            // by it.
            if (preScrollDown == 0 || currentOffset + totalScrollRange > preScrollDown){
                int scrollToCollapse = totalScrollRange - preScrollDown;
                if (scrollToCollapse != 0) {
                    fraction = 1.0F + (float) currentOffset / scrollToCollapse;
                }
            }
        }

        return BatteryUtil.clamp((int)(fraction * this.maxOffset), 0, this.maxOffset);
    }
}
