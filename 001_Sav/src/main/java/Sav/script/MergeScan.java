/*
 * Walks a right node's children and, for each key the left also has, dispatches the pair to a
 * DefaultDispatcher. A left child whose kind becomes 0 is removed. If walk moved left below
 * current, the starting node, the path between them is pruned. walk first lines the two nodes up
 * by caseBit and depth, and finish treats the '9' child separately.
 */
package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a DefaultDispatcher
*/
class MergeScan extends PairWalker {
	Node current;
	final private DefaultDispatcher options;
	MergeScan(DefaultDispatcher options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		current= A;
		walk();
	}

	@Override
	void walk() throws IOException {
		// When the case bits differ, the side with the higher bit steps to its child at the other
		// side's minKey. A null child, or one whose ensureLoaded returns 0, ends the walk with
		// nothing done.
		if (left.caseBit < right.caseBit) {
			right= right.getChild(left.minKey);
			if(right == null || right.ensureLoaded() == 0) {
				return;
			}
		} else if(left.caseBit > right.caseBit) {
			left= left.getChild(right.minKey);
			if(left == null || left.ensureLoaded() == 0) {
				return;
			}
		} 
		// For '&' nodes the deeper side descends by the depth difference. For example, depths 2
		// and 5 move right down 3 levels.
		if(left.key == '&') {
			int a= left.depth(),
				b= right.depth();
			if(a < b) {
				right= right.descend(b - a);
				if(right == null) return;
			} else if(a > b) {
				left= left.descend(a - b);
				if(left == null)  return;
			}
		}
		iter= new ChildIterator(right, options.start);
		iter.left= left;
		if(!isAdvancing())
			return;
		while(iter.hasNext()) {
			rightCur= iter.nextNode(); 
			leftCur= left.getChild(rightCur.key);
			if(Node.flag != 0) break;
			if(leftCur != null)
				if(!emitPair()) break;
		}
		finish();
	}

	@Override
	boolean isAdvancing() throws IOException {
		if(left.hasSemicolon()) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
			 	options.handled|= left.removeSemicolon();
			}
		}
		return true;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		if(leftCur.kind == 0) {
			// cacheSlot is passed to the store's insertFreeBlock and then set to -1, so the same
			// slot is not handed in again.
			if(leftCur.cacheSlot >= 0) {
				leftCur.context.store.insertFreeBlock(leftCur.cacheSlot);
				leftCur.cacheSlot= -1;
			}
			left.remove(leftCur.key);
			if(current != left) {
				KeyPath path= left.keyPathTo(current);
				current.pruneEmptyPath(path);
			}
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		if(right.hasGreater(options.start) == false)
			return;
		if((options.end & 0x3f) == '9' && left.hasNonEmpty('9') && (options.start < '9' || right.hasNonEmpty('9') == false)) {
			leftCur= left.getChild('9');
			// start and flags are set to '9' and current for this single dispatch. They are
			// restored afterwards, so later use of options sees its own bounds.
			int oldStart= options.start,
				oldBound= options.flags;
			options.start= '9';
			options.flags= options.current;
			options.dispatchOne(leftCur);
			options.start= oldStart;
			options.flags= oldBound;
			if(leftCur.kind == 0) {
				if(leftCur.cacheSlot >= 0) {
					leftCur.context.store.insertFreeBlock(leftCur.cacheSlot);
					leftCur.cacheSlot= -1;
				}
				left.remove(leftCur.key);
			}
			if(current != left) {
				KeyPath path= left.keyPathTo(current);
				current.pruneEmptyPath(path);
			}
		}
	}
}
