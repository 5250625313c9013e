package Sav.script;

import java.io.IOException;

// Base class for iterating over the child nodes of two tries.
abstract class PairWalker {
    Node left;
    Node right;

    Node leftCur;
    Node rightCur;

    ChildIterator iter;

    private final Dispatcher owner;

    /**
     * The owner receives every pair found and the final single dispatch.
     */
    PairWalker(Dispatcher parent) {
        owner = parent;
    }

    /**
     * Lines up the two nodes, then walks the children of the one with fewer children and looks
     * each key up on the other side.
     */
    void walk() throws IOException {
        // Bring both sides to the same case level.
        if (left.caseBit < right.caseBit) {
            right = right.getChild(left.minKey);
            if (right == null || right.ensureLoaded() == 0) {
                return;
            }
        } else if (left.caseBit > right.caseBit) {
            left = left.getChild(right.minKey);
            if (left == null || left.ensureLoaded() == 0) {
                return;
            }
        }
        // For key 38 the deeper side descends by the difference; with depths 2 and 5, right
        // descends 3 levels.
        if (left.key == 38) {
            // Bring both sides to the same depth.
            int srcLen = left.depth(), tgtLen = right.depth();
            if (srcLen < tgtLen) {
                right = right.descend(tgtLen - srcLen);
                if (right == null) {
                    return;
                }
            } else if (srcLen > tgtLen) {
                left = left.descend(srcLen - tgtLen);
                if (left == null) {
                    return;
                }
            }
        }
        iter = new ChildIterator(left, right, owner.start);
        if (!isAdvancing()) {
            return;
        }
        // Iterating the side with fewer children keeps the number of lookups small.
        if (left.kind < right.kind) {
            while (iter.hasNext()) {
                leftCur = iter.nextNode();
                rightCur = right.getChild(leftCur.key);
                if (Node.flag != 0) {
                    finish();
                    return;
                }
                // A missing partner skips the key; emitPair returning false stops the walk early.
                if (rightCur == null || emitPair()) {
                    continue;
                }
                break;
            }
        } else {
            while (iter.hasNext()) {
                rightCur = iter.nextNode();
                leftCur = left.getChild(rightCur.key);
                if (Node.flag != 0) {
                    finish();
                    return;
                }
                if (leftCur == null || emitPair()) {
                    continue;
                }
                break;
            }
        }
        finish();
    }

    boolean isAdvancing() throws IOException {
        return true;
    }

    boolean emitPair() throws IOException {
        owner.dispatchPair(leftCur, rightCur);
        return true;
    }

    /**
     * When the owner's end has low six bits equal to 57 and right has keys above start, the
     * left child at 57 is dispatched on its own.
     */
    void finish() throws IOException {
        if (right.hasGreater(owner.start) &&
                (owner.end & 0x3f) == 57) {
            if (left.hasNonEmpty(57) &&
                    (owner.start < 57 ||
                            !right.hasNonEmpty(57))) {
                leftCur = left.getChild(57);
                int save = owner.start;
                // The owner's start is set to 57 just for this dispatch and restored afterwards,
                // so the walk's own start is unchanged.
                owner.start = 57;
                owner.dispatchOne(leftCur);
                owner.start = save;
            }
        }
    }

}
