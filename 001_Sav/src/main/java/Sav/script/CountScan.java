package Sav.script;

import java.io.IOException;

/** walks two nodes side by side and adds the matches to the offset of a OffsetSeek
*/
class CountScan extends PairWalker {
	final private OffsetSeek options;
	CountScan(OffsetSeek options, Node A, Node B) throws IOException {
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
				options.offset++;
			}
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		if((options.end & 0x3f) != '9'){
			super.finish();
			return;
		}
		if(right.hasGreater(options.start) && left.hasNonEmpty('9') && (options.start < '9' || right.hasNonEmpty('9') == false)) {
			options.offset+= left.getChild('9').computeWeight();
		}
	}
}
