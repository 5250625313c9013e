/*
 * Walks a node's children for a ListRun with the run listener installed. After every child has
 * been dispatched, it runs the node if the node ends at the start position.
 */
package Sav.script;

import java.io.IOException;

class SkipWalker extends Walker {
	private final ListRun state;
	
	SkipWalker(ListRun state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		this.cursor.setListener(this.state.runner);
		return true;
	}
	
	void finish() throws IOException {
		if (this.node.endsAt(this.state.start, this.state.flags))
			this.state.runPair(this.cursor, this.node);
	}
}
