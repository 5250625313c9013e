/*
 * Walks two nodes for a ListProbe and narrows a data list as matches are probed. The probe's
 * shared flag is set once that list runs empty; from then on both hooks return false and finish
 * skips the base step.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

/** walks two nodes side by side until the remaining list of a ListProbe is empty
*/
class DataScan extends PairWalker {
	DataList rest;
	final private ListProbe options;
	DataScan(ListProbe options, Node A, Node B, DataList list) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		rest= list;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		iter.setListener(options.prober);
		if(left.hasGreater(rest.commonType)) {
			if(left.matchesBoth(right, options.start, options.end, options.flags)) {
				// rest is replaced by whatever probe hands back, so each later match sees only the
				// entries still left.
				rest= options.probe(iter, left, rest);
				if(rest.isEmpty()) {
					options.flag= true;
				}
			}
		}
		return options.flag == false;
	}

	@Override
	boolean emitPair() throws IOException {
		options.dispatchPair(leftCur, rightCur);
		return options.flag == false;
	}

	@Override
	void finish() throws IOException {
		if(options.flag == false)
			super.finish();
	}
}
