/*
 * Works on pairs only: dispatch() merges source with target and then routes the pair by how it
 * loads. If target does not load, matched is cleared. If source does not load, a NodeMergeWalker
 * runs. Otherwise a NodeMerge runs. dispatchOne is empty.
 */
package Sav.script;

import java.io.IOException;

class DualStep extends Dispatcher {
    boolean matched;

    DataStore store;

    DualStep(Node source, Node target, int srcKey, int startKey, int endKey) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        // store refers to the source node's context and is not a new DataStore.
        this.store = source.context;
        dispatch();
    }

    void dispatch() throws IOException {
        // Merge nodes as needed.
        source.mergeWith(target);
        dispatchPair(source, target);
    }

    void dispatchOne(Node source) throws IOException {
    }

    void dispatchAlt(Node source, Node target) throws IOException {
        if (target.ensureLoaded() == 0) {
            this.matched = false;
            // While Node.flag is non-zero, an unloaded target does not end the call; routing goes
            // on to the source checks.
            if (Node.flag == 0)
                return;
        }
        new NodeMergeWalker(this, source, target);
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (target.ensureLoaded() == 0) {
            this.matched = false;
            if (Node.flag == 0)
                return;
        }
        if (source.ensureLoaded() == 0) {
            new NodeMergeWalker(this, source, target);
            // With Node.flag set, the NodeMerge below runs even after the walker.
            if (Node.flag == 0)
                return;
        }
        new NodeMerge(this, source, target);
    }
}
