/*
 * Walks a node for a ListCopy. It installs the copier as listener and copies items when the node's
 * type is above the items' common type and the node ends at the start; children then dispatch
 * normally.
 */
package Sav.script;

import java.io.IOException;

class ReferenceWalker extends Walker {
	private final ListCopy state;
	
	ReferenceWalker(ListCopy state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		this.cursor.setListener(this.state.copier);
		if (node.hasGreater(this.state.items.commonType))
			if (node.endsAt(this.state.start, this.state.flags))
				this.state.copyItems(this.cursor, this.node);
		return true;
	}
}
