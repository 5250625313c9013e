/*
 * Merges the cursor items of a list into child ranges of a target node, OR-ing into changed
 * whenever an insert alters it. The constructor merges source with target and dispatches the pair
 * itself, which is what dispatch() also does. Pair routing clears changed for an unloaded target,
 * walks an unloaded source with an IndexedNodeWalker, and otherwise runs an IndexedNodeMerge.
 * mergePair expects a ChainRunner listener.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListMerge extends Dispatcher {
    DataList items;

    boolean changed;

    ChainRunner merger;

    DataStore store;

    // For merge operation.
    ListMerge(Node source, Node target, int startKey, int endKey, DataList list)
            throws IOException {
        // startKey fills the base class's srcKey slot, and the fixed 64 fills its startKey slot.
        super(source, target, startKey, 64, endKey);
        this.store = source.context;
        this.items = list;
        this.merger = new ChainRunner(this, list);
        // Merge nodes as needed.
        source.mergeWith(target);
        dispatchPair(source, target);
    }

    void dispatch() throws IOException {
        // Merge nodes as needed.
        source.mergeWith(target);
        dispatchPair(source, target);
    }

    void dispatchOne(Node source) throws IOException {
        return;
    }

    void dispatchAlt(Node source, Node target) throws IOException {
        if (target.ensureLoaded() == 0) {
            this.changed = false;
            if (Node.flag == 0)
                return;
        }
        new IndexedNodeWalker(this, source, target);
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (target.ensureLoaded() == 0) {
            this.changed = false;
            if (Node.flag == 0)
                return;
        }
        if (source.ensureLoaded() == 0) {
            new IndexedNodeWalker(this, source, target);
            if (Node.flag == 0)
                return;
        }
        new IndexedNodeMerge(this, source, target);
    }

    /**
     * changed is accumulated with |=, so a later insert that changes nothing never clears an
     * earlier change.
     */
    void mergePair(ChildIterator iter, Node target) throws IOException {
        // The end mark (;) is put into target before any item is inserted.
        changed |= target.insertSemicolon();
        // for each item in range list
        Cursor dualCur = (Cursor) items.getFirst();
        while (items.hasCurrent()) {
            // A null cursor ends the whole merge. Unless Node.flag breaks the mark scan, list ends
            // as null, so a new Node is inserted at 59 and given its own end mark. The method then
            // returns without visiting later items.
            if (dualCur == null) {
                // Insert a semicolon in target.
                Node next = null;
                Chain list;
                for (list = items.getTypes(); list != null; list = list.next) {
                    int ch = list.mark;
                    next = target.childIfPresent(ch);
                    if (Node.flag != 0)
                        break;
                }
                if (list == null)
                    next = new Node();
                changed |= target.insertNode(59, next);
                next.insertSemicolon();
                return;
            }
            // Others.
            if (dualCur.isValid() || Node.flag != 0) {
                // process all chain items in one field
                for (Chain list = items.getTypes(); list != null; list = list.next) {
                    int ch = list.mark;
                    changed |= target.insertChildRange(ch,
                            dualCur.head, dualCur.leaf, dualCur.defaultMode,
                            dualCur.flags, dualCur.depth);
                    MemoryMonitor.flushList(iter.ticket, target,
                            ((ChainRunner) iter.listener).items);
                    if (Node.flag != 0)
                        return;
                }
            }
            dualCur = (Cursor) items.getNext();
            if (Node.flag != 0)
                return;
        }
    }
}
