/*
 * Filters a list of typed cursor items against a target node, keeping only the items that no child
 * of the target covers. filter() builds the reduced list and keeps its commonType below every kept
 * mark. setResult() collapses a root that has a single child and stores it in result. Single-node
 * dispatch uses a ListWalker, and paired dispatch uses a ListScan.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListFilter extends Dispatcher {
    DataList items;

    DataStore store = new DataStore();

    /**
     * Set only by the constructors that take keepAll; the others leave it false.
     */
    boolean keepAll;

    /**
     * result stays null until setResult receives a root whose kind is non-zero.
     */
    Node result;

    // For single-cursor filter.
    ListFilter(Node source, int sourceKey, int endKey,
               DataList list) throws IOException {
        super(source, sourceKey, endKey);
        this.items = list;
        dispatch();
    }

    // For double-cursor filter.
    ListFilter(Node source, Node target,
               int srcKey, int startKey, int endKey,
               DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        dispatch();
    }

    ListFilter(Node source, int sourceKey, int endKey,
               DataList list, boolean keepAll) throws IOException {
        super(source, sourceKey, endKey);
        this.keepAll = keepAll;
        this.items = list;
        dispatch();
    }

    ListFilter(Node source, Node target,
               int srcKey, int startKey, int endKey,
               DataList list, boolean keepAll) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.keepAll = keepAll;
        this.items = list;
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new ListWalker(this, source);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new ListScan(this, source, target);
        }
    }

    /**
     * Returns list unchanged when it is empty, or when Node.flag is raised during the loop.
     * Otherwise it returns a new list that holds only the kept items, each with its cursor.
     */
    DataList filter(ChildIterator iter, Node target, DataList list) throws IOException {
        // Some trivial cases.
        if (list.isEmpty()) {
            return list;
        }
        // Initialize result list.
        DataList reduced = new DataList();
        // commonType starts at 61 and only decreases. With kept marks 59 and then 40, it goes 61
        // to 58 to 39.
        reduced.commonType = 61;
        Cursor dualCur = (Cursor) list.getFirst();
        // Loop over all items.
        while (list.hasCurrent()) {
            if (Node.flag != 0)
                return list;
            Chain type = list.getTypes(), chain;
            // Check if this item will be deleted.
            for (chain = type; chain != null; chain = chain.next) {
                int ch = chain.mark;
                if (dualCur == null) {
                    // Without a cursor, any child on the mark drops the item.
                    if (target.hasChild(ch))
                        break;
                    continue;
                }
                // With a cursor, the item is dropped when the child exists and either the cursor
                // is invalid or the child contains the cursor's range.
                Node next = target.childIfPresent(ch);
                if (next != null && (!dualCur.isValid() || next.containsRange(dualCur.head, dualCur.leaf,
                        dualCur.defaultMode, 64,
                        dualCur.flags, dualCur.depth))) {
                    break;
                }
            }
            // chain is null only when the mark loop ran to its end without a break, that is, when
            // no mark dropped the item.
            if (chain == null) {
                // Mark item to be saved.
                reduced.add(type, dualCur);
                // Keep the common type below every mark of the item.
                for (chain = type; chain != null; chain = chain.next) {
                    int ch = chain.mark;
                    if (reduced.commonType >= ch)
                        reduced.commonType = ch - 1;
                }
            }
            // The listener must be a ResetAndRunAction. The flush runs once per item, whether the
            // item was kept or dropped.
            MemoryMonitor.flushList(iter.ticket, target,
                    ((ResetAndRunAction) iter.listener).items);
            // Check next node.
            dualCur = (Cursor) list.getNext();
        }
        return reduced;
    }

    /**
     * A root of kind 0 leaves result unchanged. A kind-1 root whose minKey equals firstIndex is
     * replaced by its only child, which is detached and given key 59. That child gets its weight
     * and dirty mark only when Node.flag is non-zero, while any other root always gets them.
     */
    void setResult(Node newRoot) throws IOException {
        if (newRoot.kind == 0) {
            // No result.
            return;
        }
        if (newRoot.kind == 1 &&
                newRoot.minKey == newRoot.firstIndex) {
            // Promote the only child to the root.
            newRoot = newRoot.onlyChild;
            newRoot.parent = null;
            newRoot.key = 59;
            if (Node.flag != 0) {
                newRoot.propagateWeight();
                newRoot.dirty = true;
            }
        } else {
            newRoot.propagateWeight();
            newRoot.dirty = true;
        }
        this.result = newRoot;
    }
}
