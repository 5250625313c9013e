/*
 * Updates a target node from a list of typed cursor items. Items without a cursor remove the child
 * on each of their marks, and items with a cursor update that child's range. changed records
 * whether any step altered the target. A CollectAction wraps the list for flushes. Single-node
 * dispatch uses a CheckedWalker, and paired dispatch uses a UnionScan.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListWalk extends Dispatcher {
    DataList items;

    boolean changed;

    /**
     * Holds the CollectAction that wraps items; it is not a Cursor.
     */
    CollectAction cursor;

    // For single cursor run
    ListWalk(Node start, int startKey, int endKey,
             DataList list) throws IOException {
        super(start, startKey, endKey);
        this.items = list;
        cursor = new CollectAction(this, list);
        dispatch();
    }

    // For double cursor run.
    ListWalk(Node source, Node target,
             int srcKey, int startKey, int endKey,
             DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        cursor = new CollectAction(this, list);
        dispatch();
    }

    void dispatchOne(Node node) throws IOException {
        if (node.ensureLoaded() != 0) {
            new CheckedWalker(this, node);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new UnionScan(this, source, target);
        }
    }

    /**
     * Stops at the first point where Node.flag is set, or where the target's kind drops to 0 after
     * a change.
     */
    void process(ChildIterator iter, Node target) throws IOException {
        Cursor dualCur = (Cursor) items.getFirst();
        // Loop over all items.
        while (items.hasCurrent()) {
            // Loop over the item's types.
            for (Chain list = items.getTypes(); list != null; list = list.next) {
                int ch = list.mark;
                if (Node.flag != 0)
                    return;
                if (dualCur == null) {
                    changed |= target.removeChildAt(ch);
                    if (Node.flag != 0)
                        changed |= target.updateChildRange(ch,
                                dualCur.head,
                                dualCur.leaf,
                                dualCur.defaultMode,
                                dualCur.flags,
                                dualCur.depth);
                } else {
                    // A cursor item, valid or not, updates the child range using the cursor's own
                    // head, leaf, mode, flags and depth.
                    changed |= target.updateChildRange(ch,
                            dualCur.head,
                            dualCur.leaf,
                            dualCur.defaultMode,
                            dualCur.flags,
                            dualCur.depth);
                }
                // Once a removal or update leaves target with kind 0, the remaining marks and
                // items are skipped without a flush.
                if (target.kind == 0) {
                    // No need to dispatch empty target node.
                    return;
                }
                // The listener must be a CollectAction, whose item list is flushed after each
                // mark.
                MemoryMonitor.flushList(iter.ticket, target, ((CollectAction) iter.listener).items);
            }
            dualCur = (Cursor) items.getNext();
            if (Node.flag != 0)
                return;
        }
    }
}
