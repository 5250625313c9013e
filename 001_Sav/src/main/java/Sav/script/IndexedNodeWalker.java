/*
 * Copies a source node's children into a node for a ListMerge. Each source child gets a fresh
 * child node under its key, which the handler's dispatchAlt then fills. changed is saved for each
 * child and restored when that child reports no change. After the loop, a source that ends at the
 * start position is merged through mergePair.
 */
package Sav.script;

import java.io.IOException;

class IndexedNodeWalker extends Walker {
	private final ListMerge handler;
	Node source;
	Node entryRef;
	boolean savedFlag;
	
	IndexedNodeWalker(ListMerge handler, Node node, Node source) throws IOException {
		super(handler);
		this.handler = handler;
		this.node = node;
		this.source = source;
		run();
	}
	
	void run() throws IOException {
		// A kind-1 source whose first index equals the node's minimum key is unwrapped to that
		// child and passed to dispatchAlt instead of being walked.
		if (this.source.kind == 1
			&& this.source.firstIndex == this.node.minKey) {
			this.source = this.source.getChild(this.node.minKey);
			handler.dispatchAlt(this.node, this.source);
			return;
		}
		cursor = new ChildIterator(this.source, this.handler.start);
		cursor.left = this.node;
		cursor.setListener(this.handler.merger);
		while (cursor.hasNext()) {
			entryRef = cursor.nextNode();
			if (emit())
				continue;
			if (Node.flag == 0)
				break;
			return;
		}

		finish();
		return;
	}
				
	boolean emit() throws IOException {
		savedFlag = this.handler.changed;
		this.handler.changed = false;
		// Unlike IndexedNodeMerge, no existing child is looked up; a new node is always attached
		// under the source child's key.
		entry = new Node(this.handler.store, this.node.minKey);
		this.node.setChild(entryRef.key, entry);
		this.handler.dispatchAlt(entry, entryRef);
		if (!this.handler.changed)
			this.handler.changed = savedFlag;
		
		return true;
	}
	
	void finish() throws IOException {
		if (source.endsAt(this.handler.start, this.handler.flags))
			this.handler.mergePair(this.cursor, this.node);
	}
}
