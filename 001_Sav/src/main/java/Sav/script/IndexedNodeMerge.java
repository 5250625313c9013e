/*
 * Merges a right node into a left node for a ListMerge. It first steps past single-child wrappers,
 * case-bit mismatches and key-38 depth differences, each time re-dispatching to the handler.
 * Otherwise each right child is paired with the left child under the same key, creating that left
 * child when absent, and the handler recurses on the pair. At the end, the pair is merged when the
 * right node ends at the start position.
 */
package Sav.script;

import java.io.IOException;

class IndexedNodeMerge extends PairWalker {
	private final ListMerge handler;
	boolean savedFlag;
	
	IndexedNodeMerge(ListMerge handler, Node left, Node right) throws IOException {
		super(handler);
		this.handler = handler;
		this.left = left;
		this.right = right;
		walk();
	}
	
	void walk() throws IOException {
		// A kind-1 right node whose first index equals the left's minimum key is unwrapped to that
		// child and re-dispatched, instead of being walked here.
		if (right.kind == 1
			&& right.firstIndex == left.minKey) {
			right = right.getChild(left.minKey);
			this.handler.dispatchPair(left, right);
			return;
		}
		if (left.caseBit < right.caseBit)
			left.splitOff(left.minKey);
		else if (left.caseBit > right.caseBit) {
			// The left side has the higher case bit, so the merge moves down into the left child
			// at the right's minimum key (creating it if missing) and re-dispatches.
			leftCur = left.getChild(right.minKey);
			if (leftCur == null) {
				leftCur = new Node(this.handler.store, left.minKey);
				left.setChild(right.minKey, leftCur);
			}
			left = leftCur;
			this.handler.dispatchPair(left, right);
			return;
		}
		if (left.key == 38) {
			int leftStep = left.depth(),
				rightStep = right.depth();
			if (leftStep < rightStep)
				left.trim(rightStep - leftStep);
			else if (leftStep > rightStep) {
				left = left.ensurePath(leftStep - rightStep);
				this.handler.dispatchPair(left, right);
				return;
			}
		}
		iter = new ChildIterator(right, this.handler.start);
		iter.left = left;
		iter.setListener(this.handler.merger);
		while (iter.hasNext()) {
			rightCur = iter.nextNode();
			if (emitPair())
				continue;
			if (Node.flag == 0)
				break;
			return;
		}

		finish();
		return;
	}
	
	boolean emitPair() throws IOException {
		// changed is cleared for each child and, if that child changed nothing, put back to its
		// earlier value. Once any child sets it, it stays true for the rest of the merge.
		savedFlag = this.handler.changed;
		this.handler.changed = false;
		leftCur = left.getChild(rightCur.key);
		if (leftCur == null) {
			leftCur = new Node(this.handler.store, left.minKey);
			left.setChild(rightCur.key, leftCur);
			// A newly created left child is filled through dispatchAlt, not dispatchPair, because
			// there is nothing on the left to merge with yet.
			this.handler.dispatchAlt(leftCur, rightCur);
			if (Node.flag != 0)
				this.handler.dispatchPair(leftCur, rightCur);
		} else
			this.handler.dispatchPair(leftCur, rightCur);
		if (!this.handler.changed)
			this.handler.changed = savedFlag;
		return true;
	}
	
	void finish() throws IOException {
		if (right.endsAt(this.handler.start, this.handler.flags))
			this.handler.mergePair(iter, left);
	}
}
