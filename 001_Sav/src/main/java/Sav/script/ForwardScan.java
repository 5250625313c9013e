package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and passes the matching children to a RangeCollector
*/
class ForwardScan extends PairWalker {
	final private RangeCollector options;
	ForwardScan(RangeCollector options, Node A, Node B) throws IOException {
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
			if(left.matchesBoth(right, options.start, options.mode, options.bound)) {
				options.collect(iter, left);
			}
		}
		return true;
	}
}
