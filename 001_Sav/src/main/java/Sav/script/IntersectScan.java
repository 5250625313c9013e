package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and sets the flags of a FlagProcessor
*/
class IntersectScan extends PairWalker {
	final private FlagProcessor options;
	IntersectScan(FlagProcessor options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		if(left.hasSemicolon()) {
			if(left.matchesBoth(right, options.start, options.bound, options.mode)) {
			 	if(options.forward) {
					options.flagged|= left.removeSemicolon();
					if(Node.guard == 0) {
						return true;
					}
				}
				options.flagged|= left.insertSemicolon();
			}
		}
		return true;
	}
}
