package Sav.script;

import java.io.IOException;

// Base class for iterating over the child nodes of two tries.
abstract class PairWalker {
    TrieNode source;
    TrieNode target;

    TrieNode srcNode;
    TrieNode tgtNode;

    Walker2 iter;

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
        boolean dual = TrieNode.dualMode != 0;
        // Bring both sides to the same case level.
        if (source.caseBit < target.caseBit) {
            target = target.getChild(source.minKey);
            if (target == null || target.ensureLoaded() == 0) {
                return;
            }
        } else if (source.caseBit > target.caseBit) {
            source = source.getChild(target.minKey);
            if (source == null || source.ensureLoaded() == 0) {
                return;
            }
        }
        // For key 38 the deeper side descends by the difference; with depths 2 and 5, target
        // descends 3 levels.
        if (source.key == 38) {
            // Bring both sides to the same depth.
            int srcLen = source.depth(), tgtLen = target.depth();
            if (srcLen < tgtLen) {
                target = target.descend(tgtLen - srcLen);
                if (target == null) {
                    return;
                }
            } else if (srcLen > tgtLen) {
                source = source.descend(srcLen - tgtLen);
                if (source == null) {
                    return;
                }
            }
        }
        iter = new Walker2(source, target, owner.start);
        if (!isAdvancing()) {
            return;
        }
        // Iterating the side with fewer children keeps the number of lookups small.
        if (source.kind < target.kind) {
            while (iter.hasNext()) {
                srcNode = iter.nextNode();
                tgtNode = target.getChild(srcNode.key);
                if (dual) {
                    finish();
                    return;
                }
                // A missing partner skips the key; emitPair returning false stops the walk early.
                if (tgtNode == null || emitPair()) {
                    continue;
                }
                break;
            }
        } else {
            while (iter.hasNext()) {
                tgtNode = iter.nextNode();
                srcNode = source.getChild(tgtNode.key);
                if (dual) {
                    finish();
                    return;
                }
                if (srcNode == null || emitPair()) {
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
        owner.dispatchPair(srcNode, tgtNode);
        return true;
    }

    /**
     * When the owner's end has low six bits equal to 57 and target has keys above start, the
     * source child at 57 is dispatched on its own.
     */
    void finish() throws IOException {
        if (target.hasGreater(owner.start) &&
                (owner.end & 0x3f) == 57) {
            if (source.hasNonEmpty(57) &&
                    (owner.start < 57 ||
                            !target.hasNonEmpty(57))) {
                srcNode = source.getChild(57);
                int save = owner.start;
                // The owner's start is set to 57 just for this dispatch and restored afterwards,
                // so the walk's own start is unchanged.
                owner.start = 57;
                owner.dispatchOne(srcNode);
                owner.start = save;
            }
        }
    }

}
