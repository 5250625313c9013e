/*
 * Counts nodes for an OffsetSeek: when the node ends at the seek's start under its flags, offset
 * goes up by one, and then the children dispatch normally.
 */
package Sav.script;

import java.io.IOException;

class CounterWalker extends Walker {
	private final OffsetSeek state;
	
	CounterWalker(OffsetSeek state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		if (node.endsAt(this.state.start, this.state.flags))
			this.state.offset ++;
		return true;
	}
}
