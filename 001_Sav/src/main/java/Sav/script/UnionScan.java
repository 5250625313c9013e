/*
 * Walks two nodes for a ListWalk. A left node for which hasGreater holds on the items' common
 * type, and which matches both bounds, is processed. Each child pair is then dispatched, and a
 * left child whose kind drops to 0 is removed after its cacheSlot is given back.
 */
package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a ListWalk
*/
class UnionScan extends PairWalker {
	final private ListWalk options;
	UnionScan(ListWalk options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		iter.setListener(options.cursor);
		if(left.hasGreater(options.items.commonType)) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
				options.process(iter, left);
			}
		}
		return true;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		if(leftCur.kind == 0) {
			if(leftCur.cacheSlot >= 0) {
				leftCur.context.store.insertFreeBlock(leftCur.cacheSlot);
				leftCur.cacheSlot= -1;
			}
			left.remove(leftCur.key);
		}
		return true;
	}
}
