package app.lock;

import java.util.ArrayList;

/**
 * Adapter with two layout types so a lone last item in an odd-sized list can be laid out on its
 * own.
 */
public final class MixedLayoutAdapter extends androidx.fragment.app.f_2 {
    public final ArrayList items;

    public MixedLayoutAdapter(ArrayList arrayList) {
        this.items = arrayList;
    }

    // With an odd count of at least three items, the last one gets its own layout type.
    @Override
    public final int j(int position) {
        // A null list counts as empty, so every position gets type 1.
        int size = this.items != null ? this.items.size() : 0;
        if (size >= 3 && size % 2 == 1 && position == size - 1) {
            return 2;
        }

        return 1;
    }
}
