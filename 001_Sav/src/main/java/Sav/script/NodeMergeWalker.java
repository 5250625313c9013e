/*
 * Copies matching children of a source node into a node for a DualStep. Each source child gets a
 * new child node under its key, filled by dispatchAlt. If the dispatch reports no match, the child
 * is removed and matched goes back to its value from before the child. The node gets a semicolon
 * mark when the source is a valid end for the handler's range.
 */
package Sav.script;

import java.io.IOException;

class NodeMergeWalker extends Walker {
	private final DualStep handler;
	Node source;
	Node entryRef;
	boolean savedFlag;
	
	NodeMergeWalker(DualStep handler, Node node, Node source) throws IOException {
		super(handler);
		this.handler = handler;
		this.node = node;
		this.source = source;
		run();
	}
	
	void run() throws IOException {
		// A kind-1 source whose first index equals the node's minimum key is unwrapped to that
		// child and passed to dispatchAlt instead of being walked.
		if (source.kind == 1
			&& source.firstIndex == node.minKey) {
			source = source.getChild(source.firstIndex);
			handler.dispatchAlt(this.node, source);
			return;
		}
		cursor = new ChildIterator(source, handler.start);
		cursor.left = this.node;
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
		savedFlag = handler.matched;
		handler.matched = false;
		entry = new Node(handler.store, this.node.minKey);
		this.node.setChild(entryRef.key, entry);
		handler.dispatchAlt(entry, entryRef);
		if (!handler.matched) {
			this.node.removeChild(entryRef.key);
			handler.matched = savedFlag;
		}
		
		return true;
	}
	
	void finish() throws IOException {
		if (source.validEnd(handler.start, handler.end, handler.flags))
			handler.matched |= this.node.insertSemicolon();
	}
}
