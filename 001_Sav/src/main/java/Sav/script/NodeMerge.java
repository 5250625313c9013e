/*
 * Merges a right node into a left node for a DualStep. It follows the same descent as the indexed
 * merge, but tracks matched instead of changed. After the single-child, case-bit and key-38
 * adjustments, each right child is paired with the left child under the same key. A left child
 * created for this step is removed again if nothing matched under it. The left node gets a
 * semicolon mark when the right node is a valid end for the handler's range.
 */
package Sav.script;

import java.io.IOException;

class NodeMerge extends PairWalker {
	private final DualStep handler;
	boolean savedFlag;
	NodeMerge(DualStep handler, Node left, Node right) throws IOException {
		super(handler);
		this.handler = handler;
		this.left = left;
		this.right = right;
		walk();
	}
	
	void walk() throws IOException {
		if (right.kind == 1
			&& right.firstIndex == left.minKey) {
			right = right.getChild(right.firstIndex);
			this.handler.dispatchPair(left, right);
			return;
		}
		// When the left case bit is lower, the left node splits off its minimum key and the merge
		// carries on at this level. When it is higher, the merge moves down into the matching left
		// child, as in the indexed merge.
		if (left.caseBit < right.caseBit)
			left.splitOff(left.minKey);
		else if (left.caseBit > right.caseBit) {
			leftCur = left.getChild(right.minKey);
			if (leftCur == null) {
				leftCur = new Node(this.handler.store, left.minKey);
				left.setChild(right.minKey, leftCur);
			}
			left = leftCur;
			this.handler.dispatchPair(left, right);
			return;
		}
		// For key 38 the depths are compared. Example: left depth 2 and right depth 5 call trim(3)
		// and the walk continues; left depth 5 and right depth 2 call ensurePath(3) and
		// re-dispatch from the returned node.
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
		savedFlag = this.handler.matched;
		this.handler.matched = false;
		leftCur = left.getChild(rightCur.key);
		if (leftCur == null) {
			leftCur = new Node(this.handler.store, left.minKey);
			left.setChild(rightCur.key, leftCur);
			this.handler.dispatchPair(leftCur, rightCur);
			// If the pair did not match, the left child made for it is removed, so unmatched right
			// children leave no trace in the left node.
			if (!this.handler.matched) {
				left.removeChild(rightCur.key);
				if (Node.flag != 0)
					this.handler.dispatchPair(leftCur, rightCur);
			}
		} else
			this.handler.dispatchPair(leftCur, rightCur);

		// matched is saved and cleared for each child, so the check above sees only this child's
		// result. It is restored afterwards when this child did not match.
		if (!this.handler.matched)
			this.handler.matched = savedFlag;
		return true;
	}
	
	void finish() throws IOException {
		if (right.validEnd(handler.start, handler.end, handler.flags))
			this.handler.matched |= left.insertSemicolon();
	}
}
