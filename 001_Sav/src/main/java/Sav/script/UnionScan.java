package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a Scope
*/
class UnionScan extends PairWalker {
	final private Scope options;
	UnionScan(Scope options, Node A, Node B) throws IOException {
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
			if(left.matchesBoth(right, options.start, options.mode, options.bound)) {
				options.collect(iter, left);
			}
		}
		return true;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		if(leftCur.kind == 0) {
			if(leftCur.page >= 0) {
				leftCur.context.pageFile.insertFreeBlock(leftCur.page);
				leftCur.page= -1;
			}
			left.remove(leftCur.key);
		}
		return true;
	}
}
