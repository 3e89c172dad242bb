package app.appbar.behavior;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import recycler.ItemLayoutManager;

import java.util.Arrays;

/**
 * The fields serve two uses. For view offsets, view is a View and offset is its top offset. For
 * prefetching, view holds an int[] of pairs and offset counts the pairs.
 */
public final class ViewOffsetHelper {
    public int layoutTop;
    public int layoutLeft;
    public Object  view;
    public int offset;

    /**
     * Records a layout position and its pixel distance for prefetching.
     *
     * @param position Target layout position (>= 0).
     * @param pixelDistance Scroll distance in pixels (>= 0).
     * @throws IllegalArgumentException If arguments are negative.
     */
    public void recordPosition(final int position, final int pixelDistance) {
        if (position < 0) {
            throw new IllegalArgumentException("Layout positions must be non-negative");
        }
        if (pixelDistance < 0) {
            throw new IllegalArgumentException("Pixel distance must be non-negative");
        }

        // Each entry takes two slots, position then distance; the third entry goes in slots 4 and
        // 5.
        final int storageIndex = offset * 2;
        int[] storage = (int[]) view;

        if (storage == null) {
            // Starts with room for two pairs, filled with -1.
            storage = new int[4];
            view = storage;
            Arrays.fill(storage, -1);
        } else if (storageIndex >= storage.length) {
            // Doubles the size: a 4-slot array holding 2 pairs grows to 8.
            final int[] expanded = new int[offset * 4];
            System.arraycopy(storage, 0, expanded, 0, storage.length);
            storage = expanded;
            view = storage;
        }

        storage[storageIndex] = position;
        storage[storageIndex + 1] = pixelDistance;
        offset++;
    }

    /**
     * Synchronizes view's vertical and horizontal offsets.
     */
    public void applyOffsets() {
        final int targetTop = offset;
        final View targetView = (View) view;

        // Vertical alignment computation
        int verticalOffset = targetTop - (targetView.getTop() - layoutTop);
        targetView.offsetTopAndBottom(verticalOffset);

        // Horizontal alignment computation
        int horizontalOffset = 0 - (targetView.getLeft() - layoutLeft);
        targetView.offsetLeftAndRight(horizontalOffset);
    }

    /**
     * Collects prefetch positions from the given view when its layout manager allows item prefetching.
     *
     * @param parentRecyclerView container hosting prefetch updates.
     * @param isTrailingWindow true to collect the initial prefetch positions, false for the adjacent ones.
     */
    public void updatePrefetchRegistry(RecyclerView parentRecyclerView, boolean isTrailingWindow) {
        // Clears the count and the slots to -1 but keeps the array for reuse.
        offset = 0;
        if (view != null) {
            Arrays.fill((int[]) view, -1);
        }

        ItemLayoutManager animator = parentRecyclerView.n;
        if (parentRecyclerView.m == null || animator == null || !animator.itemPrefetchEnabled) {
            return;
        }

        if (isTrailingWindow) {
            if (!parentRecyclerView.e.l()) {
                animator.collectInitialPrefetchPositions(parentRecyclerView.m.a(), this);
            }
        } else if (!parentRecyclerView.N()) {
            animator.collectAdjacentPrefetchPositions(layoutTop, layoutLeft, parentRecyclerView.h0, this);
        }

        // Records the largest pair count seen and which path produced it; the follow-up call runs
        // only when that maximum rises.
        if (offset > animator.prefetchMaxCountObserved) {
            animator.prefetchMaxCountObserved = offset;
            animator.prefetchMaxObservedInitial = isTrailingWindow;
            parentRecyclerView.c.m();
        }
    }
}
