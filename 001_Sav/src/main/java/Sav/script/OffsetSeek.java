/*
 * Takes an offset from the source's computed weight and then counts through either one node with a
 * CounterWalker or a compatible pair with a CountScan. offset is reset to zero before either walk
 * starts.
 */
package Sav.script;

import java.io.IOException;

class OffsetSeek extends Dispatcher {
    long offset;

    // For single-cursor search.
    OffsetSeek(Node start, int startKey, int endKey) throws IOException {
        super(start, startKey, endKey);
        dispatch();
    }

    // For double cursor search.
    OffsetSeek(Node source, Node target,
               int srcKey, int startKey, int endKey) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        dispatch();
    }

    void dispatch() throws IOException {
        offset = this.source.computeWeight();
        // A zero weight leaves offset at 0 and skips both walks.
        if (offset == 0) {
            return;
        }
        if (target == null || target == source) {
            // For a single node, a start of 57 or more with flags 0 keeps the weight as the offset
            // and runs no walk.
            if (this.start >= 57 &&
                    flags == 0) {
                return;
            }
            offset = 0;
            dispatchOne(this.source);
            // A non-zero Node.flag lets a single-node call go on to the compatibility check below.
            if (Node.flag == 0)
                return;
        }
        if (source.isCompatible(target)) {
            offset = 0;
            dispatchPair(this.source, this.target);
        }
    }

    void dispatchOne(Node source) throws IOException {
        if (source.ensureLoaded() != 0) {
            new CounterWalker(this, source);
        }
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new CountScan(this, source, target);
        }
    }
}
