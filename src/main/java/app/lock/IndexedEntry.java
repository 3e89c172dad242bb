package app.lock;

import android.app.Activity;

public final class IndexedEntry {
    public final int index;
    public final Activity owner;

    public IndexedEntry(Activity owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
