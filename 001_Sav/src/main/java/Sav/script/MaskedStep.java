/*
 * Range search that stores a mask. When the mask's low six bits equal 57, it sets current to
 * endKey and flags to 1 before dispatching. A pair that loads runs a StopScan, and a single node
 * only sets matched.
 */
package Sav.script;

import java.io.IOException;

class MaskedStep extends Dispatcher {
    int mask;

    boolean matched;

    // For range search.
    MaskedStep(Node source, Node target, int srcKey,
               int mask, int startKey, int endKey) throws IOException {
        super(source, target, srcKey, startKey, endKey);
        this.mask = mask;
        // 0x3f keeps the low six bits, so masks 57 and 121 (64 + 57) both take this branch.
        if ((mask & 0x3f) == 57) {
            this.current = endKey;
            this.flags = 1;
        }
        dispatch();
    }

    void dispatchOne(Node source) throws IOException {
        // matched ends true only when source loads and Node.flag is zero; in every other case
        // control falls through to false.
        if (source.ensureLoaded() != 0) {
            matched = true;
            if (Node.flag == 0)
                return;
        }
        matched = false;
    }

    void dispatchPair(Node source, Node target) throws IOException {
        if (source.ensureLoaded() != 0 && target.ensureLoaded() != 0) {
            new StopScan(this, source, target);
        }
    }
}
