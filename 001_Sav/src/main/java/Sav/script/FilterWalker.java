/*
 * Walks a node's children for a DefaultDispatcher. First it removes the node's semicolon mark when
 * the node ends at the start position, and handled records whether anything was removed; each
 * child is then dispatched, and kind-0 children are detached.
 */
package Sav.script;

import java.io.IOException;

class FilterWalker extends Walker {
	private final DefaultDispatcher state;
	
	FilterWalker(DefaultDispatcher state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	boolean accept() throws IOException {
		if (this.node.endsAt(this.state.start, this.state.flags))
			this.state.handled |= this.node.removeSemicolon();
		return true;
	}
	
	boolean emit() throws IOException {
		this.state.dispatchOne(entry);
		// After dispatch, a kind-0 child's cache slot goes back to the store's free list, and its
		// key leaves the node.
		if (entry.kind == 0) {
			if (entry.cacheSlot >= 0) {
				entry.context.store.insertFreeBlock(entry.cacheSlot);
				entry.cacheSlot = -1;
			}
			node.remove(entry.key);
		}
		return true;
	}
}
