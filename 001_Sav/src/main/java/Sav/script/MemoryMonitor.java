package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;

import java.io.IOException;

/**
 * Guards long walks against running out of memory: a ticket holds the heap in use when the walk
 * began; once the free heap falls under IntCodec.limit the trees the walk holds are committed,
 * which writes their nodes to their pages and lets them be loaded again when needed.
 */
class MemoryMonitor {

    /**
     * Counts only the heap the JVM has taken so far, allocated minus free.
     */
    static long used() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    static Long1 snapshotMemory() {
        return new Long1(used());
    }

    // True when the free heap is short
    static boolean checkMemory(Long1 ticket) {
        // The headroom is measured against maxMemory, so heap the JVM has not yet claimed counts
        // as free.
        return Runtime.getRuntime().maxMemory() - used() < IntCodec.limit;
    }

    // Collects the garbage of the walk once it has grown past IntCodec.threshold
    static void collectGarbage(Long1 ticket) {
        // A collection is requested only after growth past the threshold. The ticket is reset
        // either way, so growth is measured from the last check.
        if (used() - ticket.value > IntCodec.threshold)
            System.gc();
        ticket.value = used();
    }

    static void commit(Node node) throws IOException {
        if (node != null)
            node.commit();
    }

    static void commit(Cursor cursor) throws IOException {
        if (cursor != null)
            commit(cursor.current);
    }

    // Commits the nodes of a list, or the roots of the cursors of a list; the walk that holds the
    // list keeps its place in it
    static void commit(DataList list) throws IOException {
        Object[] items = list.toArray();
        for (int i = 0; i < items.length; i++) {
            // Items that are neither Node nor Cursor, and null items, are skipped.
            if (items[i] instanceof Node)
                commit((Node) items[i]);
            else if (items[i] instanceof Cursor)
                commit((Cursor) items[i]);
        }
    }

    static void releaseOne(Long1 ticket, Cursor cursor) throws IOException {
        releaseOne(ticket, cursor, null);
    }

    /**
     * These overloads all end in releaseFour. Missing cursors go in as null, which commit skips.
     */
    static void releaseOne(Long1 ticket, Cursor cursor, Cursor other) throws IOException {
        releaseThree(ticket, cursor, other, null);
    }

    static void releaseThree(Long1 ticket, Cursor cursor, Cursor second, Cursor third)
            throws IOException {
        releaseFour(ticket, cursor, second, third, null);
    }

    static void releaseFour(Long1 ticket, Cursor cursor, Cursor second, Cursor third, Cursor fourth)
            throws IOException {
        // While the free heap stays above the limit nothing is committed or collected.
        if (!checkMemory(ticket))
            return;
        commit(cursor);
        commit(second);
        commit(third);
        commit(fourth);
        collectGarbage(ticket);
    }

    static void releaseList(Long1 ticket, Cursor cursor, DataList list) throws IOException {
        releaseMixed(ticket, cursor, null, list);
    }

    static void releaseMixed(Long1 ticket, Cursor cursor, Cursor other, DataList list)
            throws IOException {
        if (!checkMemory(ticket))
            return;
        commit(cursor);
        commit(other);
        commit(list);
        collectGarbage(ticket);
    }

    static void flushList(Long1 ticket, Node node, DataList list) throws IOException {
        flushMixed(ticket, node, null, list);
    }

    static void flushMixed(Long1 ticket, Node node, Node other, DataList list) throws IOException {
        // The second node is wrapped in a one-item list so it is committed after the first list. A
        // null node adds no list.
        flushTwoLists(ticket, node, list, other == null ? null : new DataList().add(other));
    }

    static void flushTwoLists(Long1 ticket, Node node, DataList list, DataList other)
            throws IOException {
        if (!checkMemory(ticket))
            return;
        commit(node);
        commit(list);
        if (other != null)
            commit(other);
        collectGarbage(ticket);
    }

    /**
     * The two halves are committed, then the merged node, but only when memory is short.
     */
    static void combine(Long1 ticket, Node left, Node right, Node merged) throws IOException {
        flushMixed(ticket, left, right, new DataList().add(merged));
    }
}
