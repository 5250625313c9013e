/*
 * Keeps a Cursor's data in an in-memory DataStore and lets changes be accepted or dropped, using a
 * deep copy of the root node as the snapshot. lastVersion records changeCount right after the last
 * accept or drop. Because notifyChanged resets the counter, that value is 0, and only a later
 * bumpVersion moves the counter past it so the next accept or drop does any work.
 */
package Sav.script;

class VersionedState
extends Cursor {
    long lastVersion = -1L;
    Node snapshot;

    VersionedState() {
        this.store = new DataStore();
        ++this.store.mode;
    }

    void openStore() {
    }

    void commitStore() {
    }

    void flushStore() {
    }

    /**
     * Discards the snapshot and empties the root, detaching children only when the root kind is
     * positive.
     */
    boolean clearStore() {
        this.store.notifyChanged();
        this.snapshot = null;
        if (this.store.cursor.kind > 0) {
            this.store.cursor.onlyChild = null;
            this.store.cursor.children = null;
        }
        this.store.cursor.kind = 0;
        this.store.cursor.dirty = false;
        return true;
    }

    void acceptChanges() {
        if (this.lastVersion >= this.store.changeCount) return;
        this.store.notifyChanged();
        this.snapshot = (Node)this.store.cursor.copyTree(null);
        this.lastVersion = this.store.changeCount;
    }

    void dropChanges() {
        if (this.snapshot == null) {
            return;
        }
        if (this.lastVersion >= this.store.changeCount) return;
        this.store.notifyChanged();
        // The snapshot object itself becomes the live root, so later edits change it and a second
        // drop has no separate copy to return to.
        this.store.cursor = this.snapshot;
        this.lastVersion = this.store.changeCount;
    }

    void bumpVersion() {
        if (this.store.advanceCount()) {
            ++version;
            if (Node.flag == 0) return;
        }
        // Reached when advanceCount wraps; -1 makes the next accept or drop run whatever the
        // counter holds.
        this.lastVersion = -1L;
    }
}
