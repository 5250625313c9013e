/*
 * Probes a list of typed cursor items against a target node and returns the items that no target
 * child covers, using the same drop test as ListFilter but with an ItemRunner listener. The
 * single-node constructor does not call dispatch(); it only sets items and prober. The paired
 * constructor dispatches immediately. dispatchOne uses a RowWalker, and dispatchPair uses a
 * DataScan.
 */
package Sav.script;

import Sav.Auxiliary.Chain;
import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListProbe extends Dispatcher {
    DataList items;
    boolean flag;
    ItemRunner prober;

    // For single-cursor probe.
    ListProbe(Node start, int startKey, int endKey,
             DataList list) {
        super(start, startKey, endKey);
        this.items = list;
        this.prober = new ItemRunner(this, list);
    }

    // For double-cursor probe.
    ListProbe(Node source, Node target,
             int srcKey, int startKey, int endKey,
             DataList list) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.items = list;
        this.prober = new ItemRunner(this, list);
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new RowWalker(this, source, items);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new DataScan(this, source, target, items);
        }
    }

    /**
     * Unlike ListFilter.filter, an empty input list is not returned as is; the loop never runs,
     * and a new empty list comes back.
     */
    DataList probe(ChildIterator iter, Node target, DataList list) throws IOException {
        // Initialize result list.
        DataList updated = new DataList();
        updated.commonType = 61;
        Cursor dualCur = (Cursor) list.getFirst();
        // Loop over all items.
        while (list.hasCurrent()) {
            // A raised Node.flag drops the partial result and returns the input list.
            if (Node.flag != 0)
                return list;
            Chain type = list.getTypes(), chain;
            // Check if this item will be deleted.
            for (chain = type; chain != null; chain = chain.next) {
                int ch = chain.mark;
                // With no cursor, a child existing on any one mark is enough to drop the item.
                if (dualCur == null) {
                    // Without a cursor, any child on the mark drops the item.
                    if (target.hasChild(ch))
                        break;
                    continue;
                }
                Node next = target.childIfPresent(ch);
                if (next != null && (!dualCur.isValid() || next.containsRange(dualCur.head, dualCur.leaf,
                        dualCur.defaultMode, 64,
                        dualCur.flags, dualCur.depth))) {
                    break;
                }
            }
            // The item is kept when the marks run out without a break. For example, marks 62 then
            // 50 move commonType from 61 to 49, because 62 is above 61 and leaves it unchanged.
            if (chain == null) {
                // Mark item to be saved.
                updated.add(type, dualCur);
                // Keep the common type below every mark of the item.
                for (chain = type; chain != null; chain = chain.next) {
                    int ch = chain.mark;
                    if (updated.commonType >= ch)
                        updated.commonType = ch - 1;
                }
            }
            // The listener must be an ItemRunner. The flush runs once per item, whether or not the
            // item was kept.
            MemoryMonitor.flushList(iter.ticket, target,
                    ((ItemRunner) iter.listener).items);
            // Check next node.
            dualCur = (Cursor) list.getNext();
        }
        return updated;
    }

}
