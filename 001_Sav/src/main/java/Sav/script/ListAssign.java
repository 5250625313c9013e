/*
 * Assigns cursor items from a list into matching child nodes of a target, collecting each match
 * into one scratch node, range. Both constructors build range from a new DataStore and wrap the
 * list in a RunAction before dispatch(). Single-node dispatch walks with a ValueWalker, and paired
 * dispatch scans with a ForwardScan. assign() takes a ChildIterator whose listener must be a
 * RunAction, fills range for each item mark that has a child, and flushes through MemoryMonitor
 * after each one.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListAssign extends Dispatcher {
    DataList items;
    Node range;
    RunAction assigner;

    // For single-cursor operation.
    ListAssign(Node start, int startKey, int endKey,
               DataList list) throws IOException {
        super(start, startKey, endKey);
        this.items = list;
        this.range = new DataStore().cursor;
        assigner = new RunAction(this, list, this.range);
        dispatch();
    }

    // For double-cursor operation.
    ListAssign(Node source, Node target,
               int srcKey, int startKey, int endKey,
               DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        this.range = new DataStore().cursor;
        assigner = new RunAction(this, list, this.range);
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new ValueWalker(this, source);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new ForwardScan(this, source, target);
        }
    }

    void assign(ChildIterator iter, Node target) throws IOException {
        // getFirst rewinds the list. A null entry means the item has no cursor, and it then
        // matches with the fixed bounds 57 and 64.
        Cursor dualCur = (Cursor) items.getFirst();
        // for each item in range list
        while (items.hasCurrent()) {
            // process all chain items in one field
            for (Chain list = items.getTypes(); list != null; list = list.next) {
                int ch = list.mark;

                // Marks with no child in target are skipped. A non-zero Node.flag after the lookup
                // ends the whole assignment at once.
                Node next = target.childIfPresent(ch);
                if (Node.flag != 0)
                    return;
                if (next == null) {
                    continue;
                }
                if (dualCur == null) {
                    range.matchesUpTo(next, 57, 64, 0);
                } else if (dualCur.isValid()) {
                    // A valid cursor first narrows next to the cursor's range. If that yields
                    // null, nothing is matched for this mark, but the flush below still runs.
                    next = next.findRange(dualCur.head, dualCur.leaf,
                            dualCur.defaultMode, 121,
                            dualCur.flags, 0, dualCur.depth, false, dualCur.autoCommit);
                    if (next != null) {
                        range.matchesUpTo(next, 57, 64, 0);
                    }
                } else {
                    // An invalid cursor still supplies its mode, flags and depth directly as the
                    // match arguments.
                    range.matchesUpTo(next, dualCur.defaultMode, dualCur.flags,
                            dualCur.depth);
                }
                // The cast requires the iterator's listener to be a RunAction; any other listener
                // type throws ClassCastException here.
                MemoryMonitor.flushMixed(iter.ticket, target, range, ((RunAction) iter.listener).items);

            }
            // The cursor advances only after every mark of the current item has been handled.
            dualCur = (Cursor) items.getNext();
            if (Node.flag != 0)
                return;
        }
    }
}
