package app.lock;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;

/**
 * Span sizes for a two-column grid, so a lone last item in an odd-sized list takes the whole
 * row.
 */
public final class MixedLayoutAdapter extends GridLayoutManager.SpanSizeLookup {
    public final ArrayList items;

    public MixedLayoutAdapter(ArrayList arrayList) {
        this.items = arrayList;
    }

    // With an odd count of at least three items, the last one spans both columns.
    @Override
    public final int getSpanSize(int position) {
        // A null list counts as empty, so every position gets span 1.
        int size = this.items != null ? this.items.size() : 0;
        if (size >= 3 && size % 2 == 1 && position == size - 1) {
            return 2;
        }

        return 1;
    }
}
