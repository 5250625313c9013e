/*
 * Builds a filtered copy of a node for a ListFilter. accept narrows the item list for this node,
 * and emit dispatches each child, attaching any result the filter produces under the child's key
 * in a new dirty entry node. finish hands that entry node to the filter as its result.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

class ListWalker extends Walker {
	DataList filtered;
	Node entryNode;
	private final ListFilter state;
	
	ListWalker(ListFilter state, Node node) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		run();
	}
	
	void run() throws IOException {
		cursor = new ChildIterator(node, this.state.start);
		if (accept()) {
			for (;;) {
				if (!cursor.hasNext())
					break;
				entry = cursor.nextNode();
				if (emit())
					continue;
				if (Node.flag == 0)
					break;
				return;
			}
		}
		finish();
	}
		
	boolean accept() throws IOException {
		entryNode = new Node(this.state.store, node.minKey);
		entryNode.dirty = true;
		this.cursor.setListener(new ResetAndRunAction(this.state, entryNode, this.state.items));
		// The list is narrowed only when the node's type is above the items' common type;
		// otherwise the full item list is used unchanged.
		if (this.node.hasGreater(this.state.items.commonType)) {
			this.filtered = this.state.filter(this.cursor, this.node, this.state.items);
			if (Node.flag != 0)
				filtered = this.state.items;
		} else
			filtered = this.state.items;
		// When the node's type is above 56, the filtered list is empty and the node ends at the
		// start, the entry becomes only a semicolon mark. Returning false skips the children, but
		// run still calls finish.
		if (this.node.hasGreater(56))
			if (this.filtered.isEmpty()) {
				if (this.node.endsAt(this.state.start, this.state.flags)) {
					entryNode.insertSemicolon(); 
					return false;
				}
			}
		return true;
	}
	
	boolean emit() throws IOException {
		if (entry.key == 57) {
			if (!filtered.isEmpty() || this.state.keepAll) {
				// Key-57 children are dispatched only if items survived the filter or keepAll is
				// set. The narrowed list is swapped in for that single dispatch and then restored,
				// so later siblings see the original items.
				DataList saved = this.state.items;
				this.state.items = filtered;
				this.state.dispatchOne(entry);
				this.state.items = saved;
				if (Node.flag != 0)
					this.state.dispatchOne(entry);
			}
		} else
			this.state.dispatchOne(entry);
		// result is cleared after it is attached, so a child that produces nothing does not pick
		// up the previous child's result.
		if (this.state.result != null) {
			entryNode.setChild(entry.key, this.state.result);
			this.state.result = null;
		}
		return true;
	}
	
	void finish() throws IOException { this.state.setResult(entryNode); }
}
