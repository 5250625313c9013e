/*
 * Walks two nodes for a ListFilter and builds a fresh merged node. isAdvancing filters the
 * filter's items into buffer. emitPair dispatches each child pair and stores any result it leaves
 * as merged's child at that key. finish hands merged to setResult.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

/** walks two nodes side by side and builds a merged node for a ListFilter
*/
class ListScan extends PairWalker {
	Node merged;
	DataList buffer;
	final private ListFilter options;
	ListScan(ListFilter options, Node A, Node B) throws IOException {
		super(options);
		this.options= options;
		left= A;
		right= B;
		walk();
	}

	@Override
	boolean isAdvancing() throws IOException {
		merged= new Node(options.store, left.minKey);
		merged.dirty= true;
		iter.setListener(new ResetAndRunAction(options, merged, options.items));
		if(left.hasGreater(options.items.commonType)) {
			buffer= options.filter(iter, left, options.items);
			if(Node.flag != 0) {
				buffer= options.items;
			}
		} else {
			buffer= options.items;
		}
		// merged gets a semicolon only when right.hasGreater('8') holds, buffer is empty and both
		// bounds match.
		if(right.hasGreater('8') && buffer.isEmpty() && left.matchesBoth(right, options.start, options.end, options.flags)) {
			merged.insertSemicolon();
		}
		return true;
	}

	@Override
	boolean emitPair() throws IOException {
		if(leftCur.key == '9') {
			if(buffer.isEmpty() == false || options.keepAll) {
				// items is swapped for buffer and then restored, so the '9' pair sees the filtered
				// list while the filter keeps its own.
				DataList savedItems = options.items;
				options.items= buffer;
				options.dispatchPair(leftCur, rightCur);
				options.items= savedItems;
				if(Node.flag != 0) {
					options.dispatchPair(leftCur, rightCur);
				}
			}
		} else {
			options.dispatchPair(leftCur, rightCur);
		}
		// result is cleared after use so that a stale node is never attached under the next key.
		if(options.result != null) {
			merged.setChild(leftCur.key, options.result);
			options.result= null;
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		DataList savedItems = options.items;
		options.items= buffer;
		super.finish();
		options.items= savedItems;
		if(options.result != null) {
			merged.setChild('9', options.result);
			options.result= null;
		}
		options.setResult(merged);
	}
}
