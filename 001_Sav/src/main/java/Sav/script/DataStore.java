/*
 * Keeps the root node of a paged file together with the file itself, and tells observers when that
 * tree changes. Notification is one-shot: notifyChanged removes every observer afterwards and
 * restarts changeCount at zero, so observers must register again after each change, and counts
 * only measure changes since the last notification. Commit and rollback notify only when the node
 * reports a change, and clear only when the file was actually deleted.
 */
package Sav.script;

import Sav.Auxiliary.Int1;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

class DataStore extends Observable {
    Node cursor;
    PageFile store;
    long changeCount = 0L;
    int mode = 0;

    DataStore() {
        this.store = new PageFile(this);
        this.cursor = new Node(this);
    }

    /**
     * When the page file has no random-access handle, nothing is loaded and the cursor stays a
     * fresh node. Otherwise page 0 becomes the root's data, the compact integer read at offset 0
     * gives dataOffset, and the holder gives dataLength.
     */
    DataStore(String path, boolean readable) throws IOException {
        this.store = new PageFile(this, path, readable);
        this.cursor = new Node(this);
        if (this.store.randomAccess == null) {
            return;
        }
        this.cursor.kind = -1;
        this.cursor.data = this.store.readPage(0);
        Int1 countHolder = new Int1(0);
        this.cursor.dataOffset = IntCodec.readCompactInt(this.cursor.data, 0, countHolder);
        this.cursor.dataLength = countHolder.value;
        this.cursor.cacheSlot = 0;
    }

    void notifyChanged() {
        this.setChanged();
        this.notifyObservers();
        this.deleteObservers();
        this.changeCount = 0L;
    }

    /**
     * Returns false only when the counter wraps past Long.MAX_VALUE to a non-positive value;
     * notifyChanged then resets it to zero.
     */
    boolean advanceCount() {
        if (++this.changeCount > 0L) return true;
        this.notifyChanged();
        return false;
    }

    void open() throws IOException {
        this.store.open();
        this.cursor.ensureLoaded();
    }

    void setWritable(boolean writable) throws IOException {
        this.store.setWritable(writable);
        this.cursor.ensureLoaded();
    }

    void close() throws IOException {
        // A root of kind 0 deletes the store instead of saving it.
        if (this.cursor.kind == 0) {
            this.clear();
            return;
        }
        this.cursor.save();
        this.store.close();
        // A root with a cache slot keeps only that slot number, encoded into a fresh 4-byte
        // buffer, and cacheSlot drops to -1 so a second close skips this step.
        if (this.cursor.cacheSlot < 0) return;
        this.cursor.reset();
        this.cursor.data = new byte[4];
        this.cursor.dataOffset = 0;
        this.cursor.dataLength = IntCodec.writeInt(this.cursor.cacheSlot, this.cursor.data, 0);
        this.cursor.cacheSlot = -1;
        this.notifyChanged();
    }

    boolean clear() throws IOException {
        if (!this.store.delete()) return false;
        this.cursor.clearNode();
        this.notifyChanged();
        return true;
    }

    void save() throws IOException {
        this.cursor.save();
    }

    void commit() throws IOException {
        if (!this.cursor.commit()) return;
        this.notifyChanged();
    }

    void rollback() throws IOException {
        if (!this.cursor.restoreFromCache()) return;
        this.notifyChanged();
    }

    File getFile() {
        return this.store.getFile();
    }

    String getLabel() {
        return this.store.getPath();
    }

    String getSource() {
        return this.store.getAbsolutePath();
    }
}
