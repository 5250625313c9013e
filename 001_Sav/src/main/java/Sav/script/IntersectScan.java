package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and sets the flags of a PairStart
*/
class IntersectScan extends PairWalker {
	final private PairStart options;
	IntersectScan(PairStart options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		if(left.hasSemicolon()) {
			if(left.matchesBoth(right, options.start, options.flags, options.end)) {
			 	if(options.forward) {
					options.flagged|= left.removeSemicolon();
					if(Node.flag == 0) {
						return true;
					}
				}
				options.flagged|= left.insertSemicolon();
			}
		}
		return true;
	}
}
