package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a ListAssign
*/
class ForwardScan extends PairWalker {
	final private ListAssign options;
	ForwardScan(ListAssign options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		iter.setListener(options.assigner);
		if(left.hasGreater(options.items.commonType)) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
				options.assign(iter, left);
			}
		}
		return true;
	}
}
