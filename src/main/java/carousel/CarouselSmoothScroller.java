/*
 * Adjusts RecyclerView smooth scrolling according to kind, overriding scroll speed, deceleration
 * time, the target vector and the action set once the target view is found. owner is cast to a
 * carousel layout manager or a snap helper to match the kind, and any kind other than 0 or 1 keeps
 * base behaviour in every method.
 */
package carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.carousel.CarouselLayoutManager;

import recycler.SmoothScrollerBase;
import recycler.SnapHelperBase;
import scrolling.ScrollAction;

// kind 0 scrolls a carousel, kind 1 settles a snap helper's fling.
public final class CarouselSmoothScroller extends SmoothScrollerBase {
    public final int kind;
    public final Object owner;

    public CarouselSmoothScroller(Object owner, Context context, int kind) {
        super(context);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public int calculateDxToMakeVisible(View view, int snapPreference) {
        switch (kind) {
            case 0:
                CarouselLayoutManager layoutManager = (CarouselLayoutManager) owner;
                layoutManager.getClass();
                throw null;

            default:
                return super.calculateDxToMakeVisible(view, snapPreference);
        }
    }

    @Override
    public float calculateSpeedPerPixel(DisplayMetrics metrics) {
        switch (kind) {
            case 1:
                // Gives 100 ms per inch: at 400 dpi each pixel takes 100 / 400 = 0.25 ms.
                return 100f / (float) metrics.densityDpi;

            default:
                return super.calculateSpeedPerPixel(metrics);
        }
    }

    @Override
    public int calculateTimeForDeceleration(int distance) {
        switch (kind) {
            case 1:
                // Caps deceleration at 100 ms, so even long settles finish quickly.
                return Math.min(100, super.calculateTimeForDeceleration(distance));

            default:
                return super.calculateTimeForDeceleration(distance);
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        switch (kind) {
            case 0:
                CarouselLayoutManager layoutManager = (CarouselLayoutManager) owner;
                layoutManager.getClass();
                return null;


            default:
                return super.computeScrollVectorForPosition(targetPosition);
        }
    }

    @Override
    public void onTargetFound(View view, ScrollAction action) {
        switch (kind) {
            case 1:
                SnapHelperBase snapHelper = (SnapHelperBase) owner;
                int[] distances = snapHelper.calculateSnapDistance(snapHelper.recyclerView.getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // The longer of the two axis distances sets the time, and dividing by 0.3356
                // stretches deceleration into a full duration, e.g. 100 ms gives ceil(297.97) =
                // 298 ms.
                int duration = (int) Math.ceil((double) calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356);
                // Only a positive duration updates the action; a zero result leaves the action
                // unchanged.
                if (duration > 0) {
                    DecelerateInterpolator interpolator = this.decelerateInterpolator;
                    action.dx = dx;
                    action.dy = dy;
                    action.duration = duration;
                    action.interpolator = interpolator;
                    action.changed = true;
                    return;
                }
                break;

            default:
                super.onTargetFound(view, action);
        }
    }
}
