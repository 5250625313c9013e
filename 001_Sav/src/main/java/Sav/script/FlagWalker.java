/*
 * Toggles the semicolon mark on a node that has key 57, for a PairStart. Walking forward it
 * removes the mark, otherwise it inserts one, and flagged collects whether either call reported a
 * change.
 */
package Sav.script;

import java.io.IOException;

class FlagWalker extends Walker {
	private final PairStart state;
	
	FlagWalker(PairStart state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		if (node.containsKey(57)) {
			if (this.state.forward) {
				this.state.flagged |= node.removeSemicolon();
				if (Node.flag == 0)
					return true;
			}
			this.state.flagged |= node.insertSemicolon();
		}
		return true;
	}
}
