/*
 * Walks a node for a ListAssign. It installs the assigner as listener and assigns when the node's
 * type is above the items' common type and the node ends at the start; children then dispatch
 * normally.
 */
package Sav.script;

import java.io.IOException;

class ValueWalker extends Walker {
	private final ListAssign state;
	
	ValueWalker(ListAssign state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		this.cursor.setListener(this.state.assigner);
		if (node.hasGreater(this.state.items.commonType))
			if (node.endsAt(this.state.start, this.state.flags))
				this.state.assign(this.cursor, this.node);
		return true;
	}
}
