/*
 * Copies the matched child ranges of a target into a parallel list that has one slot per input
 * item. copyList builds that slot list, and a MergedRunner wraps the original list together with
 * the slot list. copyItems walks items and copies in step. On first use it puts a new cursor node
 * into an empty slot and matches each target child into it. Single-node dispatch uses a
 * ReferenceWalker, and paired dispatch uses a BackwardScan.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListCopy extends Dispatcher {
    DataList items;
    DataList copies;
    MergedRunner copier;

    // For single-cursor copy.
    ListCopy(Node start, int startKey, int endKey,
             DataList list) throws IOException {
        super(start, startKey, endKey);
        this.items = list;
        this.copies = copyList(list);
        copier = new MergedRunner(this, list, copies);
        dispatch();
    }

    // For double-cursor copy.
    ListCopy(Node source, Node target,
             int srcKey, int startKey, int endKey,
             DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        this.copies = copyList(list);
        copier = new MergedRunner(this, list, copies);
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new ReferenceWalker(this, source);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new BackwardScan(this, source, target);
        }
    }

    /**
     * Returns a list as long as list, each entry carrying list's types and a null value. If
     * Node.flag is raised after an add, the original list is returned instead of the partial copy.
     */
    DataList copyList(DataList list) {
        DataList copy = new DataList();
        // One empty slot with the same types for each item.
        list.getFirst();
        while (list.hasCurrent()) {
            copy.add(list.getTypes(), null);
            if (Node.flag != 0)
                return list;
            list.getNext();
            // A flag raised by getNext ends the loop but still returns the copy built so far.
            if (Node.flag != 0)
                break;
        }
        return copy;
    }

    void copyItems(ChildIterator iter, Node target) throws IOException {
        // Reset copy list.
        copies.init();
        // for each item in range list
        Cursor dualCur = (Cursor) items.getFirst();
        // items and copies advance together, one slot per item, so the copies must stay as long as
        // items.
        while (items.hasCurrent()) {
            // current node in copy list
            Node save = (Node) copies.getNext();
            // process all chain items in one field
            for (Chain list = items.getTypes(); list != null; list = list.next) {
                int ch = list.mark;
                Node next = target.childIfPresent(ch);
                if (Node.flag != 0)
                    return;
                if (next == null) {
                    continue;
                }
                // A valid cursor that finds no range skips the mark before any slot is created. An
                // item whose marks all fail this test leaves its slot null.
                if (dualCur != null && dualCur.isValid()) {
                    next = next.findRange(dualCur.head, dualCur.leaf,
                            dualCur.defaultMode, 121, dualCur.flags,
                            0, dualCur.depth, false, dualCur.autoCommit);
                    if (next == null) {
                        // New target does not match cursor.
                        continue;
                    }
                }
                // save is created at most once per item and is reused for later marks of that
                // item, so all of one item's marks match into the same node.
                if (save == null) {
                    // Add new item at copy position.
                    save = new DataStore().cursor;
                    copies.update(save);
                }
                // A null or valid cursor matches with the fixed bounds 57 and 64. Only an invalid
                // cursor passes its own mode, flags and depth.
                if (dualCur == null) {
                    save.matchesUpTo(next, 57, 64, 0);
                } else if (!dualCur.isValid()) {
                    save.matchesUpTo(next, dualCur.defaultMode, dualCur.flags, dualCur.depth);
                } else {
                    save.matchesUpTo(next, 57, 64, 0);
                }
                // The listener must be a MergedRunner. Its item list and copies are flushed
                // together after every mark that matched.
                MemoryMonitor.flushTwoLists(iter.ticket, target,
                        ((MergedRunner) iter.listener).items, copies);
            }
            dualCur = (Cursor) items.getNext();
            if (Node.flag != 0)
                return;
        }
    }
}
