package app.lock;

import base.ActivityHolder;

public final class IndexedEntry {
    public final int index;
    public final ActivityHolder owner;

    public IndexedEntry(ActivityHolder owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
