/*
 * Merges a pair for a ListRun using the inherited pair walk, with the run listener on the
 * iterator. At the end, runPair runs when the left node has a semicolon and matches the right over
 * the start-end range.
 */
package Sav.script;

import java.io.IOException;

class LeafMerge extends PairWalker {
	private final ListRun handler;
	LeafMerge(ListRun handler, Node left, Node right) throws IOException {
		super(handler);
		this.handler = handler;
		this.left = left;
		this.right = right;

		walk();
	}
	
	boolean isAdvancing() throws IOException {
		iter.setListener(this.handler.runner);
		return true;
	}
	
	void finish() throws IOException {
		if (left.hasSemicolon()
			&& left.matchesBoth(right, this.handler.start, this.handler.end,
				this.handler.flags))
			this.handler.runPair(iter, left);
		super.finish();
	}
}
