/*
 * Walks two nodes for a CountedStep and builds a merged node. Each dispatched pair may leave
 * lastNode, which becomes merged's child at that key. finish adds a semicolon and any '9'
 * branches, then collapses or weighs merged and leaves it in lastNode.
 */
package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and builds a merged node for a CountedStep
*/
class SplitScan extends PairWalker {
	Node merged;
	final private CountedStep options;
	SplitScan(CountedStep options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		merged= new Node(options.store, left.minKey);
		merged.dirty= true;
		iter.setListener(new ResetAction(options, merged));
		return true;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		// lastNode is cleared after use so that it is not attached again under a later key.
		if(options.lastNode != null) {
			merged.setChild(leftCur.key, options.lastNode);
			options.lastNode= null;
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		if(left.bothMatch(right, options.start, options.countA, options.end, options.countB, options.flags)) {
			merged.insertSemicolon();
		}
		if((options.end & 0x3f) == '9' && left.hasNonEmpty('9') && (right.hasGreater(options.start) || (options.flags == -1 && left.hasSemicolon())) && (right.hasNonEmpty('9') == false || options.flagM)) {
			leftCur= left.getChild('9');
			if(leftCur != null) {
				Node branch= new Node();
				merged.setChild('9', branch);
				// The left '9' child is matched against countA and countB. In the mirror test
				// below, the right one is matched against end and flags.
				branch.matchesUpTo(leftCur, '9', options.countA, options.countB);
			}
		}
		if((options.countA & 0x3f) == '9' && right.hasNonEmpty('9') && (left.hasSemicolon() || (options.countB == -1 && right.hasSemicolon())) && (left.hasNonEmpty('9') == false || options.flagL)) {
			rightCur= right.getChild('9');
			if(rightCur != null) {
				Node branch= new Node();
				merged.setChild('9', branch);
				branch.matchesUpTo(rightCur, '9', options.end, options.flags);
			}
		}
		MemoryMonitor.combine(iter.ticket, left, right, merged);
		// With kind 0 nothing is stored. A single child at minKey replaces merged and is detached
		// from its parent; any other node propagates its weight first.
		if(merged.kind == 0) return;
		if(merged.kind == 1 && merged.minKey == merged.firstIndex) {
			merged= merged.onlyChild;
			merged.parent= null;
		} else {
			merged.propagateWeight();
		}
		options.lastNode= merged;
	}
}
