/*
 * Walks a node's children for a ListWalk. accept may first run process on the node, and emit
 * dispatches each child and then detaches children of kind 0.
 */
package Sav.script;

import java.io.IOException;

class CheckedWalker extends Walker {
	private final ListWalk state;
	
	CheckedWalker(ListWalk state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		this.cursor.setListener(this.state.cursor);
		if (node.hasGreater(this.state.items.commonType))
			if (node.endsAt(this.state.start, this.state.flags))
				this.state.process(this.cursor, this.node);
		return true;
	}
	
	boolean emit() throws IOException {
		this.state.dispatchOne(entry);
		if (entry.kind == 0) {
			// This returns the child's cache slot to the store's free list. Setting the slot to -1
			// marks it released, so it is not freed a second time.
			if (entry.cacheSlot >= 0) {
				entry.context.store.insertFreeBlock(entry.cacheSlot);
				entry.cacheSlot = -1;
			}
			node.remove(entry.key);
		}
		return true;
	}
}
