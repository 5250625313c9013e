/*
 * Starts a flagged walk over one node or a compatible pair and keeps a forward direction for the
 * walkers it creates. The one-node constructor passes the fixed keys 57 and 0 to the base class.
 * dispatchOne uses a FlagWalker, and dispatchPair uses an IntersectScan.
 */
package Sav.script;

import java.io.IOException;

class PairStart extends Dispatcher {
    boolean flagged;

    boolean forward;

    PairStart(boolean forward, Node start) throws IOException {
        super(start, 57, 0);
        this.forward = forward;
        dispatch();
    }

    PairStart(boolean forward, Node source, Node target,
              int sourceKey, int targetKey) throws IOException {
        super(source, target, sourceKey, targetKey, 0);
        this.forward = forward;
        dispatch();
    }

    void dispatch() throws IOException {
        if (target == null || target == source) {
            dispatchOne(this.source);
            // Unless Node.flag is raised, a single-node call ends here.
            if (Node.flag == 0)
                return;
        }
        // A start of 57 or more skips the pair walk, even when the nodes are compatible.
        if (this.start < 57 &&
                source.isCompatible(target)) {
            dispatchPair(this.source, this.target);
        }
    }

    void dispatchOne(Node start) throws IOException {
        if (start.ensureLoaded() != 0) {
            new FlagWalker(this, start);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new IntersectScan(this, source, target);
        }
    }
}
