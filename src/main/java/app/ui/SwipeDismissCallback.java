/*
 * Drives a swipe-to-dismiss drag for the behavior. The view may move only horizontally, inside a
 * range set by the swipe direction and the layout direction, and it fades with distance. On
 * release it settles either back where the drag began or one width away. originalX and
 * activePointerId are set when a view is captured and used by each later callback of that drag,
 * and the pointer id returns to -1 on release.
 */
package app.ui;

import app.util.BatteryUtil;

import app.view.ViewCompat;
import app.view.ViewDirectionHelper;
import app.view.ViewTags;

import android.view.View;
import android.view.ViewParent;

import app.foreground.ClickRepeater;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class SwipeDismissCallback extends BatteryUtil {
    public int activePointerId;
    public int originalX;
    public final SwipeDismissBehavior behavior;

    public SwipeDismissCallback(SwipeDismissBehavior swipeDismissBehavior) {
        this.behavior = swipeDismissBehavior;
        this.activePointerId = -1;
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int i) {
        WeakHashMap weakHashMap = ViewTags.tags;
        // Layout direction 1 is right-to-left, and it mirrors which side directions 0 and 1 allow.
        boolean rtl = ViewDirectionHelper.getLayoutDirection(view) == 1;
        int swipeDirection = this.behavior.swipeDirection;
        int min;
        int max;
        if (swipeDirection == 0) {
            if (rtl) {
                min = this.originalX - view.getWidth();
                max = this.originalX;
            } else {
                min = this.originalX;
                max = min + view.getWidth();
            }
        } else if (swipeDirection != 1) {
            min = this.originalX - view.getWidth();
            max = this.originalX + view.getWidth();
        } else if (!rtl) {
            min = this.originalX - view.getWidth();
            max = this.originalX;
        } else {
            min = this.originalX;
            max = min + view.getWidth();
        }
        // Example: originalX 0, width 300, direction 0 and left-to-right give the range 0..300, so
        // i of -50 clamps to 0 and 400 clamps to 300. Any direction other than 0 or 1 allows 300
        // either side.
        return Math.min(Math.max(min, i), max);
    }

    @Override
    public final int clampViewPositionVertical(View view, int i) {
        return view.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View view) {
        return view.getWidth();
    }

    @Override
    public final void onViewCaptured(View view, int i) {
        this.activePointerId = i;
        this.originalX = view.getLeft();
        ViewParent view2 = view.getParent();
        if (view2 != null) {
            SwipeDismissBehavior behavior = this.behavior;
            // The flag is raised only around the parent call, so the behavior can tell its own
            // disallow request apart from others.
            behavior.requestingDisallowInterceptTouchEvent = true;
            view2.requestDisallowInterceptTouchEvent(true);
            behavior.requestingDisallowInterceptTouchEvent = false;
        }
    }

    @Override
    public final void onViewDragStateChanged(int i) {
        this.behavior.getClass();
    }

    @Override
    public final void onViewPositionChanged(View view, int i, int i2) {
        float width = (float) view.getWidth();
        SwipeDismissBehavior behavior = this.behavior;
        float f = width * behavior.alphaStartSwipeDistance;
        float f2 = view.getWidth() * behavior.alphaEndSwipeDistance;
        float abs = (float) Math.abs(i - this.originalX);
        if (abs <= f) {
            view.setAlpha(1.0f);
        } else if (abs >= f2) {
            view.setAlpha(0.0f);
        } else {
            // Example: width 200 with start 0.1 and end 0.6 gives 20 and 120; a drag of 70 px
            // yields 1 - 50/100 = 0.5 alpha.
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((abs - f) / (f2 - f))), 1.0f));
        }
    }

    @Override
    public final void onViewReleased(View view, float f, float f2) {
        this.activePointerId = -1;
        int width = view.getWidth();
        boolean z = true;
        WeakHashMap weakHashMap;
        int left;
        if (f != 0.0f) {
            int i2;
            weakHashMap = ViewTags.tags;
            if (ViewDirectionHelper.getLayoutDirection(view) == 1) {
                i2 = 1;
            } else {
                i2 = 0;
            }
            int i3 = this.behavior.swipeDirection;
            // With a horizontal fling, direction 2 always dismisses. Direction 0 dismisses only on
            // positive velocity in left-to-right layouts and negative velocity in right-to-left
            // ones, direction 1 only the opposite way, and any other direction never.
            if (i3 != 2) {
                if (i3 == 0) {
                    if (i2 != 0 ? !(f < 0.0f) : !(f > 0.0f)) {
                        z = false;
                    }
                } else if (i3 != 1 || (i2 != 0 ? !(f > 0.0f) : !(f < 0.0f))) {
                    z = false;
                }
            }
        } else {
            int i = view.getLeft() - this.originalX;
            float f3 = (float) view.getWidth();
            this.behavior.getClass();
            // Without a fling the view must have moved at least half its width, rounded; a width
            // of 300 needs 150 px.
            int round = Math.round(f3 * 0.5f);
            if (Math.abs(i) < round) {
                z = false;
            }
        }
        if (z) {
            // A negative velocity sends a dismissed view one width left. Otherwise it goes left
            // when it sits left of originalX and right when it does not; a kept view returns to
            // originalX.
            if (f < 0.0f) {
                left = this.originalX - width;
            } else if (view.getLeft() < this.originalX) {
                left = this.originalX - width;
            } else {
                left = this.originalX + width;
            }
        } else {
            left = this.originalX;
        }
        // The settle runnable is posted only while settling still needs more frames, and it
        // carries whether the view was dismissed.
        if (this.behavior.viewDragHelper.settleCapturedViewAt(left, view.getTop())) {
            ClickRepeater settleRunnable = new ClickRepeater(this.behavior, view, z);
            weakHashMap = ViewTags.tags;
            ViewCompat.postOnAnimation(view, settleRunnable);
        }
    }

    @Override
    public final boolean tryCaptureView(View view, int i) {
        int pointerId = this.activePointerId;
        // Only one pointer owns a drag: another pointer is refused until release resets the id.
        return (pointerId == -1 || pointerId == i) && this.behavior.canSwipeDismissView(view);
    }
}
