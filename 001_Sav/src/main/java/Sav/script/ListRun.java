/*
 * Inserts each item's cursor range under every mark of that item into a target node, and uses
 * found to track whether any insert changed the target. Both constructors wrap the list in a
 * ListRunner and dispatch at once. Single-node dispatch uses a SkipWalker, and paired dispatch
 * uses a LeafMerge. runPair expects a ListRunner listener.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListRun extends Dispatcher {
    DataList items;
    boolean found;
    ListRunner runner;

    // For single-cursor run
    ListRun(Node start, int startKey, int endKey,
             DataList list) throws IOException {
        super(start, startKey, endKey);
        this.items = list;
        this.runner = new ListRunner(this, list);
        dispatch();
    }

    // For double cursor run.
    ListRun(Node source, Node target,
             int srcKey, int startKey, int endKey,
             DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        this.runner = new ListRunner(this, list);
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new SkipWalker(this, source);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new LeafMerge(this, source, target);
        }
    }

    /**
     * Items with a null or invalid cursor insert nothing; for them only the position in the list
     * advances.
     */
    void runPair(ChildIterator iter, Node target) throws IOException {
        // for each item in list
        Cursor dualCur = (Cursor) items.getFirst();
        while (items.hasCurrent()) {
            // Only items with a valid cursor are inserted.
            if (dualCur != null && dualCur.isValid() || Node.flag != 0) {
                // process all chain items in one field
                for (Chain list = items.getTypes(); list != null; list = list.next) {
                    int ch = list.mark;

                    // found is OR-ed, so it stays true once any insert has reported a change.
                    found |= target.insertChildRange(ch,
                            dualCur.head, dualCur.leaf, dualCur.defaultMode,
                            dualCur.flags, dualCur.depth);
                    // The flush follows each mark's insert, and a non-zero Node.flag right after
                    // it stops the whole run.
                    MemoryMonitor.flushList(iter.ticket, target,
                            ((ListRunner) iter.listener).items);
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
