package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a ListCopy
*/
class BackwardScan extends PairWalker {
	final private ListCopy options;
	BackwardScan(ListCopy options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		iter.setListener(options.copier);
		if(left.hasGreater(options.items.commonType)) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
				options.copyItems(iter, left);
			}
		}
		return true;
	}
}
