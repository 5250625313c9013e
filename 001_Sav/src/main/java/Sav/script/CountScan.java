package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and adds the matches to the offset of a HashCalculator
*/
class CountScan extends PairWalker {
	final private HashCalculator options;
	CountScan(HashCalculator options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		if(left.hasSemicolon()) {
			if(left.matchesBoth(right, options.start, options.mode, options.bound)) {
				options.offset++;
			}
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		if((options.mode & 0x3f) != '9'){
			super.finish();
			return;
		}
		if(right.hasGreater(options.start) && left.hasNonEmpty('9') && (options.start < '9' || right.hasNonEmpty('9') == false)) {
			options.offset+= left.getChild('9').computeWeight();
		}
	}
}
