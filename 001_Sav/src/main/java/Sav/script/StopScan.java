/*
 * Walks two nodes for a MaskedStep and stops once matched is set. That happens either through the
 * bounds test on a left node that has a semicolon or through a dispatched pair; from then on both
 * hooks return false.
 */
package Sav.script;

import java.io.IOException;

/** walks two nodes side by side until a MaskedStep has found a match
*/
class StopScan extends PairWalker {
	final private MaskedStep options;
	StopScan(MaskedStep options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		if(left.hasSemicolon()) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
				options.matched= true;
			}
		}
		return options.matched == false;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		if(options.matched) return false;
		return true;
	}
}
