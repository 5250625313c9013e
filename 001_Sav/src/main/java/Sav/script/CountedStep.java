/*
 * Subclass of Dispatcher that, for a single node, matches it against the cursor node of its own
 * DataStore, and for a pair where both nodes load, hands them to a SplitScan. Each constructor
 * calls dispatch() as its last step. The second constructor sets the counts and flags before that
 * call.
 */
package Sav.script;

import java.io.IOException;

class CountedStep extends Dispatcher {
    int countA;

    int countB;

    DataStore store = new DataStore();

    boolean flagL;

    boolean flagM;

    Node lastNode;

    CountedStep(Node start, int startKey, int endKey) throws IOException {
        super(start, startKey, endKey);
        dispatch();
    }

    CountedStep(Node source, Node target, int srcKey,
                int countA, int startKey, int countB, int endKey,
                boolean flagL, boolean flagM) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.countA = countA;
        this.countB = countB;
        this.flagL = flagL;
        this.flagM = flagM;
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        // lastNode is left pointing at the store's cursor, which receives the match state of
        // source.
        lastNode = this.store.cursor;
        lastNode.matchesUpTo(source, this.start, this.end, this.flags);
    }

    void dispatchPair(Node source, Node target) throws IOException {
        // Both nodes must load (ensureLoaded non-zero), or the pair is skipped without any walk.
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new SplitScan(this, source, target);
        }
    }
}
